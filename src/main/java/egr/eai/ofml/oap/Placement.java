/*
 * Stateless abstract base type; only subclasses can create instances.
 */
package egr.eai.ofml.oap;

public abstract class Placement
{
    protected Placement()
    {
    }
}
