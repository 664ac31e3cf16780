/*
 * Declares a client-side node of a basket view tree, addressed by VItemId. getFather and
 * getChildren move through the tree, and getHiddenChildren gives the children that are not shown.
 * getBasketItemIds returns a collection, so one node can stand for several B-Items, yet
 * getBasketItem returns just one.
 */
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.PMLText;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Interface of basket items that is used by clients.
 */
public interface IBasketViewItem {
    VItemId getItemId();
    IBasketViewItem getFather();
    List<? extends IBasketViewItem> getChildren();
    List<? extends IBasketViewItem> getHiddenChildren();
    boolean shouldBeHidden();
    ItemType getItemType() throws InconsistentStateException;
    PositionNumber getPositionNumber();
    PMLText getLabel(LanguageList language) throws InconsistentStateException;
    Element getAppData(String name, boolean create);
    void setField(ColumnId columnId, String data, boolean appendMode)
            throws ArgumentException, ReadOnlyException, OperationNotSupportedException,
                   InconsistentStateException;
    String getField(ColumnId columnId, Flags<GetFieldFlag> flags)
            throws ArgumentException, InconsistentStateException;
    Collection<BItemId> getBasketItemIds();
    IBasketItem getBasketItem() throws InconsistentStateException;
    boolean isSetArticlePart() throws InconsistentStateException;
    /**
     * Returns a VItemId, whereas IBasketItem returns a BItemId, and that interface lets it be
     * called only when isSetArticlePart is true.
     */
    VItemId getSetArticleId() throws InconsistentStateException;
    IBasketView getBasketView();
}
