package egr.eai.ofml.oap;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 * Initial placement based on attachment areas of the referenced object
 * and the object currently being placed.
 *
 */
public final class AttachAreasPlacement extends Placement
{
    /**
     * The reference object and the new object's area ID must not be null. The reference area ID
     * list may be empty, but none of its elements may be null.
     */
    public AttachAreasPlacement(final ObjectDefinition refObject,
                                final List<String> refObjAttAreaIds, final String newObjAttAreaId)
    {
        if (refObject == null)
            throw new NullArgumentException("refObject");
        
        // The elements are checked one by one before Immutable.copy, so a single null ID rejects
        // the whole list.
        if (refObjAttAreaIds == null
            || refObjAttAreaIds.stream().anyMatch(id -> id == null))
            throw new NullArgumentException("refObjAttAreaIds");
        
        if (newObjAttAreaId == null)
            throw new NullArgumentException("newObjAttAreaId");
        
        m_refObject = refObject;
        m_refObjAttAreaIds = Immutable.copy(refObjAttAreaIds);
        m_newObjAttAreaId = newObjAttAreaId;
    }
    
    /**
     * Returns the object relative to which the placement is given.
     *
     * @return the object whose attach areas were used to determine
     * the initial placement.
     */
    public ObjectDefinition getReferenceObject()
    {
        return m_refObject;
    }
    
    public List<String> getRefObjectAttachAreaIds()
    {
        return m_refObjAttAreaIds;
    }
    
    public String getNewObjectAttachAreaId()
    {
        return m_newObjAttAreaId;
    }
    
    private final ObjectDefinition m_refObject;
    private final ImmutableList<String> m_refObjAttAreaIds;
    private final String m_newObjAttAreaId;
}
