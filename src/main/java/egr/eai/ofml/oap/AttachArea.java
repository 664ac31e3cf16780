/*
 * Attachment area with an id, a geometry, an optional cursor position and the ids of linked areas.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.generic.ImmutableList;

import java.util.List;

public final class AttachArea
{
    /**
     * id, geometry and linkedAreas must be non-null; cursorPos alone may be null, so
     * getCursorPosition can return null.
     */
    public AttachArea(final String id, final Geometry geometry, final Vector3 cursorPos,
                      final List<String> linkedAreas)
    {
        m_id = Utilities.checkArgument(id, "id");
        m_geometry = Utilities.checkArgument(geometry, "geometry");
        m_cursorPos = cursorPos;  // optional
        m_linkedAreas = Utilities.checkArgument(linkedAreas, "linkedAreas");
    }
    
    public String getId()
    {
        return m_id;
    }
    
    public Geometry getGeometry()
    {
        return m_geometry;
    }
    
    public Vector3 getCursorPosition()
    {
        return m_cursorPos;
    }
    
    public List<String> getLinkedAreas()
    {
        return m_linkedAreas;
    }
    
    private final String m_id;
    private final Geometry m_geometry;
    private final Vector3 m_cursorPos;
    private final ImmutableList<String> m_linkedAreas;
}
