package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
*Purpose: flag type that indicates, what kind of data was changed on a view
*/
public enum
ViewUpdateFlag implements Flag<ViewUpdateFlag>
{
    /**
     * No constants are declared. Any constant added gets bit 1 << ordinal, so its position fixes
     * its value and at most 32 fit.
     */
    ;
    
    //
    //flag members
    //
    private
    ViewUpdateFlag()
    {
        m_value = 1 << ordinal();
        m_flags = new Flags<ViewUpdateFlag>(this);
    }//new
    
    //
    //Flag interface
    //
    @Override public int
    value()
    {
        return m_value;
    }//value
    
    @Override public Flags<ViewUpdateFlag>
    flags()
    {
        return m_flags;
    }//flags

    //
    //members
    //
    private final int m_value;
    private final Flags<ViewUpdateFlag> m_flags;
    
}//enum ViewUpdateFlag
