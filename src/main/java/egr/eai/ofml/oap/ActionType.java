/*
 * OFML action kinds reported by Action.getType; DimChangeAction chooses DimChange or DimChange2
 * when it is constructed.
 */
package egr.eai.ofml.oap;

/**
 * OFML action type names.
 *
 */
public enum ActionType
{
    PropChange,
    PropEdit,
    CreateObj,
    DeleteObj,
    Translation,
    Rotation,
    MethodCall,
    Message,
    ActionChoice,
    SelectObj,
    DimChange,
    DimChange2,
    PropEdit2,
    ShowMedia,
}
