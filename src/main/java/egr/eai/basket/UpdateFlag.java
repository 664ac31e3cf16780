package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
*Purpose: flag type that indicates, what kind of data was changed on an item
*/
public enum
UpdateFlag implements Flag<UpdateFlag>
{
    
    AltStateChange, //related alternative state data or valid states changed
    PartStatus, //part business-related status changed
    PartVisibility, //part visibility state changed
    OFMLUpdateState, //OFML update state changed
    UpdatePrice, //price changed
    UpdateCalculation, //calculation changed
    NonArticleVisibility //visibility of non-article child group or section changed 
    ;
    
    //
    //flag members
    //
    private
    UpdateFlag()
    {
        // Each constant gets its own bit from its ordinal, e.g. UpdatePrice (ordinal 4) is 16.
        // Reordering changes the values, and an int holds at most 32 flags.
        m_value = 1 << ordinal();
        m_flags = new Flags<UpdateFlag>(this);
    }//new
    
    //
    //Flag interface
    //
    @Override public int
    value()
    {
        return m_value;
    }//value
    
    @Override public Flags<UpdateFlag>
    flags()
    {
        return m_flags;
    }//flags

    //
    //public methods
    //
    
    /**
    *Delivers true if the given changes refer to a section hierarchy on 
    *which the update should bubble up to parent elements.
    */
    public static boolean
    isParentUpdateRequired(Flags<UpdateFlag> changes)
    {
        // Only the three flags in ParentUpdate_Mask are tested; the status, visibility and OFML
        // flags alone never require a parent update.
        return changes.test(ParentUpdate_Mask);
    }//isParentUpdateRequired
    
    /**
    *Delivers true if the given changes are related to some change state.
    */
    public static boolean
    isChangeStateAffected(Flags<UpdateFlag> changes)
    {
        // False only when the changes are exactly OFMLUpdateState alone; any other combination
        // counts.
        return !changes.equals(OFMLUpdateState.flags());
    }//isChangeStateAffected
    
    //
    //members
    //
    private final int m_value;
    private final Flags<UpdateFlag> m_flags;

    private static final Flags<UpdateFlag> ParentUpdate_Mask = new Flags<UpdateFlag> (
        AltStateChange,
        UpdatePrice,
        UpdateCalculation);
    
}//enum UpdateFlag
