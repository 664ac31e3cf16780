/*
 * Action of type ActionChoice that offers a titled list of ActionListItem entries, shown either as
 * a list or as tiles, and flags its inherited object list to be ignored.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public final class ActionChoiceAction extends Action
{
    public ActionChoiceAction(final String id, final List<ObjectDefinition> objects,
                              final String title, final ViewType viewType, final TileSize tileSize,
                              final List<ActionListItem> actions) throws NullArgumentException
    {
        super(id, objects);
        
        m_title = Utilities.checkArgument(title, "title");
        
        m_viewType = Utilities.checkArgument(viewType, "viewType");
        // Relies on viewType having been checked on the line before, since checkTileSize switches
        // on it and a null enum in a switch fails.
        m_tileSize = checkTileSize(viewType, tileSize);
        
        m_actions = Utilities.checkArgument(actions, "actions");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.ActionChoice;
    }
    
    /**
     * Returns true, so the object list passed to the base constructor is flagged to be ignored for
     * this action.
     */
    @Override
    public boolean ignoreActionObjects()
    {
        return true;
    }
    
    public String getTitle()
    {
        return m_title;
    }
    
    public ViewType getViewType()
    {
        return m_viewType;
    }
    
    public TileSize getTileSize()
    {
        return m_tileSize;
    }
    
    public List<ActionListItem> getActions()
    {
        return m_actions;
    }
    
    /**
     * For List view any given tile size is dropped and stored as null; for Tile view it must be
     * non-null. Any other ViewType constant reaches the AssertionError, so a new view type needs
     * its own case here.
     */
    private static TileSize checkTileSize(final ViewType viewType, final TileSize tileSize)
        throws NullArgumentException
    {
        switch (viewType)
        {
        case List:
            return null;
            
        case Tile:
            return Utilities.checkArgument(tileSize, "tileSize");
            
        default:
            throw new AssertionError(viewType);
        }
    }
    
    private final String m_title;
    private final ViewType m_viewType;
    private final TileSize m_tileSize;
    private final ImmutableList<ActionListItem> m_actions;
}
