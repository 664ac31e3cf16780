/*
 * A JAXB-bound leaf field that names one column of one basket item and carries that column's data
 * as text. The two package constructors build it for output from a basket item or a view item,
 * copying each id's string form. For input, JAXB fills the string attributes and check() then
 * parses them into the typed ids kept in the package fields, so check() must run before _itemId or
 * _columnId are read.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.generic.Strings;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
* <code>ItemField</code> represents a leaf item field, thereby identifying an
* item column for the specified basket item.
*/
@XmlType(name = "ItemField")
public final class ItemField
{
    @XmlAttribute(required = true)
    public String itemId;

    @XmlAttribute(required = true)
    public String columnId;

    @XmlElement(required = true)
    public String data;

    BItemId _itemId;
    ColumnId _columnId;
    IBasketItem _item;
    
    public ItemField()
    {
    }

    ItemField(IBasketItem item, ColumnId id, String data)
    {
        this.itemId = item.getItemId().toString();
        this.columnId = id.toString();
        this.data = data;
    }

    ItemField(IBasketViewItem item, ColumnId id, String data)
    {
        this.itemId = item.getItemId().toString();
        this.columnId = id.toString();
        this.data = data;
    }

    /**
     * Parses the unmarshalled itemId and columnId strings into _itemId and _columnId, passing each
     * through Strings.gEnsureNonNull first; parse problems surface as the declared
     * IllegalArgumentException.
     */
    void check() throws IllegalArgumentException
    {
        _itemId = BItemId.fromString(Strings.gEnsureNonNull(this.itemId));
        _columnId = ColumnId.fromString(Strings.gEnsureNonNull(this.columnId));
    }
}
