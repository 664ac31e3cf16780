package egr.eai.basket;

import egr.eai.util.TrStrSet;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

/**
*Purpose: defines a single column of the text list
*/
public final
class TMColumn
{
    //
    //members
    //
    private final TMColumnId m_id;
    /**
     * Both fields are set once in the constructor and are never null.
     */
    private final TrStrSet m_displName;
    
    //
    //construction
    //
    public
    TMColumn(TMColumnId colId, TrStrSet displayNames)
    {
        if (colId == null) throw new NullArgumentException("colId");
        if (displayNames == null) throw new NullArgumentException("displName");
        
        m_id = colId;
        m_displName = displayNames;
    }//new

    //
    //public methods
    //
    public TMColumnId
    getColumnId()
    {
        return m_id;
    }//getColumnId
    
    public String
    getDisplayName(LanguageList langs)
    {
        // TrStrSet decides which translation is returned for the given language list.
        return m_displName.get(langs);
    }//getDisplayName
    
}//class TMColumn
