package egr.eai.basket;

import java.util.Set;

/**
 * A passive data container for a logically compacted set of per-position inactive states and names.
 */
public interface IInactivePositionState
{
    boolean isUniversal();

    /** Returns the pricing procedure names. */
    Set<String> getPricingProcedureNames();

    /**
     * This method is marked deprecated, so new code should not call it.
     */
    @Deprecated
    boolean mayBeInactive();

    boolean isAlwaysActive();
    boolean isAlwaysInactive();

    /**
     * Returns whether this state leads to inactive status on a position  that got active by the
     * specified procedure.
     */
    boolean isInactivePosition(String procedureName);
    /**
     * Asked per procedure, like isInactivePosition; the name is the procedure that made the
     * position active.
     */
    boolean isOptionalPosition(String procedureName);

    /** Returns a copy of this state, except that only matches that match a procedure name in the
     *  given set are kept. */
    IInactivePositionState normalize(Set<String> procedureNames);
}
