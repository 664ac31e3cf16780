/*
 * Names the command kinds stored in each Odb3DCmdRecord, split by blank lines into four groups.
 */
package egr.eai.gf.sg;

public enum Odb3DCommand
{
    SetPosition,
    SetRotation,
    SetBuiltinMaterial,
    SetClassMaterials,
    SetAttributes,
    SetLayer,
    Top,

    Block,
    Cylinder,
    Ellipsoid,
    Frame,
    ImpPolygon,
    Polygon,
    Sphere,

    Hole,
    Rotation,
    Sweep,
    Surface,

    OdbRef,
    ClassRef,
}
