/*
 * Empty abstract base for the geometry held by an AttachArea.
 */
package egr.eai.ofml.oap;

public abstract class Geometry
{
    protected Geometry()
    {
    }
}
