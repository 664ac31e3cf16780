/*
 * Immutable general info: a flag for whether OFML is needed, the minimum and maximum bounds, and
 * an optional preview string.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;

public final class GeneralInfo
{
    /**
     * Both bounds are required, while preview is stored unchecked and may be null. No relation
     * between the two bounds is checked.
     */
    public GeneralInfo(final boolean needsOFML, final Vector3 boundMin, final Vector3 boundMax,
                       final String preview)
    {
        m_needsOFML = needsOFML;
        m_boundMin = Utilities.checkArgument(boundMin, "boundMin");
        m_boundMax = Utilities.checkArgument(boundMax, "boundMax");
        m_preview = preview;
    }
    
    public boolean isNeedingOFML()
    {
        return m_needsOFML;
    }
    
    public Vector3 getBoundMin()
    {
        return m_boundMin;
    }
    
    public Vector3 getBoundMax()
    {
        return m_boundMax;
    }
    
    public String getPreview()
    {
        return m_preview;
    }
    
    private final boolean m_needsOFML;
    private final Vector3 m_boundMin;
    private final Vector3 m_boundMax;
    private final String m_preview;
}
