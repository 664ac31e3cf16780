/*
 * Immutable description of an interactor: its id, whether planning mode is needed, its symbol
 * type, size and display entries, and an ordered list of action ids split into direct and regular
 * actions. The main constructor builds it from raw data with no direct action results attached.
 * The second constructor then makes a new instance that takes over every field of an existing one
 * and adds ActionResult objects for its direct actions. Every field is final, so attaching results
 * always means creating a new Interactor rather than changing one.
 */
package egr.eai.ofml.oap;

import egr.eai.product.oap.ActionResult;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

public final class Interactor
{
    public Interactor(String id, boolean needsPlanMode, SymbolType symbolType, SymbolSize symbolSize,
        List<SymbolDisplay> symbols, List<String> actionIds, Integer directActionCount)
    {
        m_id = Utilities.checkArgument(id, "id");
        m_needsPlanMode = needsPlanMode;
        m_symbolType = Utilities.checkArgument(symbolType, "symbolType");
        m_symbolSize = Utilities.checkArgument(symbolSize, "symbolSize");
        m_symbols = Utilities.checkArgument(symbols, "symbols");
        
        List<String> list = Utilities.checkArgument(actionIds, "actionIds");
        // The count arrives as an Integer and is checked before it is used as an int. It must lie
        // between 0 and the number of action ids, inclusive.
        int count = Utilities.checkArgument(directActionCount, "directActionCount");
        if(count < 0)
            throw new IllegalArgumentException("direct action count must be non-negative");
        if(count > list.size())
            throw new IllegalArgumentException("direct action count cannot be greater than number of actions");
        
        // the first entries are the direct actions, the rest are regular actions
        m_directActionIds = Immutable.copy(list.subList(0, count));
        m_actionIds = Immutable.copy(list.subList(count, list.size()));
        // Within this class, results are attached only by the second constructor.
        m_directActions = Immutable.emptyList();
    }
    
    /**
     * Each given result must name one of ia's direct action ids, otherwise an
     * IllegalArgumentException is thrown before any field is set. A result is not required for
     * every direct id, and duplicates are not rejected. ia's own direct action results are
     * replaced, not merged.
     */
    public Interactor(Interactor ia, List<ActionResult> directActions)
    {
        ImmutableList<String> ids = ia.m_directActionIds;
        if(directActions.stream().anyMatch(a -> !ids.contains(a.getActionId())))
            throw new IllegalArgumentException("direct action not found");
        
        m_id = ia.m_id;
        m_needsPlanMode = ia.m_needsPlanMode;
        m_symbolType = ia.m_symbolType;
        m_symbolSize = ia.m_symbolSize;
        m_symbols = ia.m_symbols;
        m_directActionIds = ids;
        m_actionIds = ia.m_actionIds;
        m_directActions = Immutable.copy(directActions);
    }
    
    public String getId()
    {
        return m_id;
    }
    
    public boolean getNeedsPlanningMode()
    {
        return m_needsPlanMode;
    }
    
    public SymbolType getSymbolType()
    {
        return m_symbolType;
    }
    
    public SymbolSize getSymbolSize()
    {
        return m_symbolSize;
    }
    
    public List<SymbolDisplay> getSymbols()
    {
        return m_symbols;
    }
    
    public List<String> getDirectActionIds()
    {
        return m_directActionIds;
    }
    
    public List<String> getActionIds()
    {
        return m_actionIds;
    }
    
    public List<ActionResult> getDirectActions()
    {
        return m_directActions;
    }
    
    private final String m_id;
    private final boolean m_needsPlanMode;
    private final SymbolType m_symbolType;
    private final SymbolSize m_symbolSize;
    private final ImmutableList<SymbolDisplay> m_symbols;
    private final ImmutableList<String> m_directActionIds;
    private final ImmutableList<String> m_actionIds;
    private final ImmutableList<ActionResult> m_directActions;
}
