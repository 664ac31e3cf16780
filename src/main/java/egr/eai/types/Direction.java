/*
 * Enumerates six directions with the same names as the one-way Dimension constants.
 */
package egr.eai.types;

public enum Direction
{
    PX,
    PY,
    PZ,
    NX,
    NY,
    NZ,
}
