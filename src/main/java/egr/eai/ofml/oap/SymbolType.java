/*
 * Symbol types an Interactor can use. In the first group, from PropChange to Info, all are
 * deprecated except RotatePY and RotateNY. In the second group, from Other on, only MovePlane,
 * MoveAxis and MoveDir are deprecated. JAXB maps each constant by its name, so renaming one
 * changes its mapped value.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="OAPSymbolType")
public enum SymbolType
{
    @Deprecated PropChange,
    @Deprecated PropEdit,
    @Deprecated CreateChild,
    @Deprecated CreateChildren,
    @Deprecated CreateSibling,
    @Deprecated CreateSiblings,
    @Deprecated DeleteObj,
    @Deprecated Transform,
    @Deprecated Translate,
    @Deprecated Rotate,
    @Deprecated RotatePX,
    @Deprecated RotateNX,
    @Deprecated RotateX180,
    RotatePY,
    RotateNY,
    @Deprecated RotateY180,
    @Deprecated RotatePZ,
    @Deprecated RotateNZ,
    @Deprecated RotateZ180,
    @Deprecated Logics,
    @Deprecated CheckRules,
    @Deprecated Info,
    
    Other,
    Add,
    Delete,
    Edit,
    Flip,
    @Deprecated MovePlane,
    @Deprecated MoveAxis,
    @Deprecated MoveDir,
    RotateNY90,
    RotatePY90,
    Material,
    ChangeDimHorizontal,
    ChangeDim2Left,
    ChangeDim2Right,
    ChangeDimVertical,
    ChangeDimDown,
    ChangeDimUp,
    PosHorizontal, 
    Pos2Left, 
    Pos2Right,
    PosVertical, 
    PosDown, 
    PosUp,
    OnOff,
    StartDimChange,
    Video,
    Attention,
    Electrification,
    Lighting,
    Duplicate,
    FinishMode,
    VisibilityOff,
    VisibilityOn,
    EditComposite,
}
