/*
 * Holds exactly one of two ways to pick a sort group, an item type or an item id, chosen by which
 * constructor is called. Callers check hasItemType or hasItemId before calling the matching
 * getter, which throws IllegalStateException when that side is absent. Equality and hashing cover
 * both fields, so selectors built from equal values can stand in for each other as map keys.
 */
package egr.eai.basket;

import egr.generic.NullArgumentException;

import java.util.Objects;

/**
*Purpose: selects a certain sort group on the basis of the sort group type
*or a concrete sort group id
*/
public final
class SortGroupSelector
{
    //
    //members
    //
    private final ItemType m_itemType;
    /**
     * Exactly one of m_itemType and m_itemId is non-null: each constructor sets its own argument
     * and nulls the other field, and the has/get pairs depend on this.
     */
    private final BItemId m_itemId;
    
    //
    //construction
    //
    public
    SortGroupSelector(ItemType t)
    {
        if (t == null) throw new NullArgumentException("itemType");
        m_itemType = t;
        m_itemId = null;
    }//new
    
    public
    SortGroupSelector(BItemId id)
    {
        if (id == null) throw new NullArgumentException("itemId");
        m_itemType = null;
        m_itemId = id;
    }//new

    //
    //public methods
    //
    @Override public boolean
    equals(Object o)
    {
        // A type-based selector never equals an id-based one, because one side's null field meets
        // the other's non-null value in Objects.equals.
        if (!(o instanceof SortGroupSelector))
        {
            return false;
        }
        else
        {
            SortGroupSelector other = (SortGroupSelector)o;
            return
            (Objects.equals(m_itemType, other.m_itemType)) &&
            (Objects.equals(m_itemId, other.m_itemId));
        }//if
    }//equals
    
    @Override public int
    hashCode()
    {
        int h = 3;
        // A null field hashes to 0, so an id-only selector gets h = 89*(89*3+0)+idHash =
        // 23763+idHash.
        h = 89 * h + Objects.hashCode(m_itemType);
        h = 89 * h + Objects.hashCode(m_itemId);
        return h;
    }//hashCode
    
    public boolean
    hasItemType()
    {
        return m_itemType != null;
    }//hasItemType
    
    public ItemType
    getItemType()
    {
        if (m_itemType == null) throw new IllegalStateException("no item type");
        return m_itemType;
    }//getItemType

    public boolean
    hasItemId()
    {
        return m_itemId != null;
    }//hasItemId
    
    public BItemId
    getItemId()
    {
        if (m_itemId == null) throw new IllegalStateException("no item id");
        return m_itemId;
    }//getItemId
    
}//class SortGroupSelector
