/*
 * Placement that records a reference object and an OFML attachment point name; the constructor
 * stores both as given without null checks, so either getter may return null.
 */
package egr.eai.ofml.oap;

/**
 * Initial placement based on data saved in the OFML data structure.
 *
 */
public final class DataDefinedPlacement extends Placement
{
    public DataDefinedPlacement(final ObjectDefinition refObject, final String attachPoint)
    {
        m_refObject = refObject;
        m_attachPoint = attachPoint;
    }
    
    public ObjectDefinition getReferenceObject()
    {
        return m_refObject;
    }
    
    public String getOFMLAttachmentPoint()
    {
        return m_attachPoint;
    }
    
    private final ObjectDefinition m_refObject;
    private final String m_attachPoint;
}
