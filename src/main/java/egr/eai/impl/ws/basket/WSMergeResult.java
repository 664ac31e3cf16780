/*
 * Reports a basket merge as four lists of item id strings (added, removed, moved and updated),
 * each read from the change listener that recorded the merge.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.generic.Immutable;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MergeResult")
public final class WSMergeResult
{
    @XmlElement public List<String> addedItems;
    @XmlElement public List<String> removedItems;
    @XmlElement public List<String> movedItems;
    @XmlElement public List<String> updatedItems;

    WSMergeResult(DefaultBasketChangeListener listener)
    {
        addedItems = toStringList(listener.getAddedItems());
        removedItems = toStringList(listener.getRemovedItems());
        movedItems = toStringList(listener.getMovedItems());
        updatedItems = toStringList(listener.getUpdatedItems());
    }

    /**
     * Converts each BItemId to its toString form through Immutable.map.
     */
    private static List<String> toStringList(Collection<BItemId> ids)
    {
        return Immutable.map(ids, BItemId::toString);
    }
}
