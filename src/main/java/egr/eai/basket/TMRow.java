/*
 * Describes one immutable row of a text list: its text type, its text id, display names picked per
 * language list, and its read-only and default-visibility flags. asWritableRow derives a writable
 * copy instead of changing the row. equals and hashCode cover all five fields, so rows can serve
 * as set or map keys.
 */
package egr.eai.basket;

import egr.eai.util.TrStrSet;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

/**
*Purpose: defines a single row of the text list
*/
public final
class TMRow
{
    //
    //members
    //
    private final TMTextType m_type;
    private final String m_id;
    private final TrStrSet m_displName;
    private final boolean m_rdOnly;
    private final boolean m_defVisible;
    
    //
    //construction
    //
    public
    TMRow(TMTextType type, String id, TrStrSet displName, boolean rdOnly, boolean defVisible)
    {
        // Rejecting null for all three references lets equals and hashCode dereference them
        // without further checks.
        if (type == null) throw new NullArgumentException("type");
        if (id == null) throw new NullArgumentException("id");
        if (displName == null) throw new NullArgumentException("displName");
        
        m_type = type;
        m_id = id;
        m_displName = displName;
        m_rdOnly = rdOnly;
        m_defVisible = defVisible;
    }//new

    //
    //public methods
    //
    @Override public boolean
    equals(Object o)
    {
        if (!(o instanceof TMRow))
        {
            return false;
        }
        else
        {
            TMRow other = (TMRow)o;
            // The read-only flag takes part in equality, so a read-only row and its asWritableRow
            // copy are not equal.
            return m_type.equals(other.m_type) && m_id.equals(other.m_id) && m_displName.equals(other.m_displName) && (m_rdOnly == other.m_rdOnly) && (m_defVisible == other.m_defVisible);
        }//if
    }//equals
    
    @Override public int
    hashCode()
    {
        int h = 5;
        // Each field is folded in with factor 23 in the same order as equals compares them,
        // keeping hashCode consistent with equals.
        h = 23 * h + m_type.hashCode();
        h = 23 * h + m_id.hashCode();
        h = 23 * h + m_displName.hashCode();
        h = 23 * h + Boolean.hashCode(m_rdOnly);
        h = 23 * h + Boolean.hashCode(m_defVisible);
        return h;
    }//hashCode
    
    public TMTextType
    getTextType()
    {
        return m_type;
    }//getTextType
    
    public String
    getTextId()
    {
        return m_id;
    }//getTextId
    
    public String
    getDisplayName(LanguageList langs)
    {
        // Choosing a name for the given languages is left entirely to TrStrSet.get.
        return m_displName.get(langs);
    }//getDisplayName
    
    public boolean
    isReadOnly()
    {
        return m_rdOnly;
    }//isReadOnly
    
    public boolean
    isDefaultVisible()
    {
        return m_defVisible;
    }//isDefaultVisible
    
    public TMRow
    asWritableRow()
    {
        // An already writable row returns itself, so callers may get back the same instance.
        // Otherwise a new row is built that differs only in the cleared read-only flag.
        if (m_rdOnly)
            return new TMRow(m_type, m_id, m_displName, false, m_defVisible);
        else
            return this;
    }//asWritableRow

}//class TMRow
