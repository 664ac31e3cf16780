/*
 * Action holding DimChange entries, at most one per axis. Its type is DimChange2 if any entry's
 * dimension is not in positive direction or is changed separately, otherwise DimChange.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Axis;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public final class DimChangeAction extends Action
{
    public DimChangeAction(final String id, final List<ObjectDefinition> objects,
                           final List<DimChange> dimChanges)
        throws NullArgumentException, IllegalArgumentException
    {
        super(id, objects);
        m_dimChanges = checkDimChanges(dimChanges);
        // Computed from the argument only after checkDimChanges has accepted it, so dimChanges is
        // non-null here.
        m_actionType = determineActionType(dimChanges);
    }
    
    @Override
    public ActionType getType()
    {
        return m_actionType;
    }
    
    /**
     * Returns true, flagging the inherited object list to be ignored for this action.
     */
    @Override
    public boolean ignoreActionObjects()
    {
        return true;
    }
    
    public List<DimChange> getDimChanges()
    {
        return m_dimChanges;
    }
    
    private static ImmutableList<DimChange> checkDimChanges(final List<DimChange> dimChanges)
        throws NullArgumentException, IllegalArgumentException
    {
        final ImmutableList<DimChange> list = Utilities.checkArgument(dimChanges, "dimChanges");
        
        // check for duplicates
        final EnumSet<Axis> set = EnumSet.noneOf(Axis.class);
        
        for (final DimChange change : list)
        {
            final Axis axis = change.getDimension().getAxis();
            
            // Two entries whose dimensions share an axis throw IllegalArgumentException naming
            // that axis; an empty list passes.
            if (!set.add(axis))
            {
                throw new IllegalArgumentException(
                    String.format(Locale.ROOT, "multiple dim-changes for %s-axis", axis));
            }
        }
        
        return list;
    }
    
    private static ActionType determineActionType(final List<DimChange> dimChanges)
    {
        for (final DimChange dimChange : dimChanges)
        {
            // The first entry that is not positive-direction or is changed separately decides
            // DimChange2; an empty list, or only positive and jointly changed entries, gives
            // DimChange.
            if (!dimChange.getDimension().isPositiveDirection() || dimChange.isChangedSeparately())
                return ActionType.DimChange2;
        }
        
        return ActionType.DimChange;
    }
    
    private final ImmutableList<DimChange> m_dimChanges;
    private final ActionType m_actionType;
}
