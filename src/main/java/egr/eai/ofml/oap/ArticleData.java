/*
 * Immutable bundle of per-article data: general info, property-change action ids, active and
 * passive attachment areas, and interactor names.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;

import java.util.List;

public final class ArticleData
{
    /**
     * Every argument is required; each list goes through Utilities.checkArgument, whose
     * ImmutableList result is stored and returned by the matching getter.
     */
    public ArticleData(final GeneralInfo generalInfo, final List<String> propChangeActions,
                       final List<AttachArea> activeAttAreas,
                       final List<AttachArea> passiveAttAreas, final List<String> interactors)
    {
        // generalInfo is checked before the lists, so with several null arguments the failure
        // concerns generalInfo.
        m_generalInfo = Utilities.checkArgument(generalInfo, "generalInfo");
        
        m_propChangeActions = Utilities.checkArgument(propChangeActions, "propChangeActions");
        
        m_activeAttAreas = Utilities.checkArgument(activeAttAreas, "activeAttAreas");
        m_passiveAttAreas = Utilities.checkArgument(passiveAttAreas, "passiveAttAreas");
        
        m_interactors = Utilities.checkArgument(interactors, "interactors");
    }
    
    public GeneralInfo getGeneralInfo()
    {
        return m_generalInfo;
    }
    
    public List<String> getPropChangeActions()
    {
        return m_propChangeActions;
    }
    
    public List<AttachArea> getActiveAttachAreas()
    {
        return m_activeAttAreas;
    }
    
    public List<AttachArea> getPassiveAttachAreas()
    {
        return m_passiveAttAreas;
    }
    
    public List<String> getInteractors()
    {
        return m_interactors;
    }
    
    private final GeneralInfo m_generalInfo;
    private final ImmutableList<String> m_propChangeActions;
    private final ImmutableList<AttachArea> m_activeAttAreas;
    private final ImmutableList<AttachArea> m_passiveAttAreas;
    private final ImmutableList<String> m_interactors;
}
