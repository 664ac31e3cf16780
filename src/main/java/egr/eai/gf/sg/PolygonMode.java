/*
 * Enumerates the two polygon modes, Smooth and Linear.
 */
package egr.eai.gf.sg;

public enum PolygonMode
{
    Smooth,
    Linear,
}
