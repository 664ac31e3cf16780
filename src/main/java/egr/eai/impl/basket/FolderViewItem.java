/*
 * A basket view entry that stands for a folder item in the basket. It stores only the basket item
 * id, and every name, long text and subtotal call is passed to the referenced item, so the view
 * keeps no folder data of its own. getBasketItem() raises InconsistentStateException when the
 * referenced item is not a folder, and when saving the entry writes a "folder" element around its
 * attributes and children.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.VItemId;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.List;

final class FolderViewItem extends BasketRefViewItem implements IFolderViewItem {

    private static final ImmutableList<String> OBJ_TYPES = Immutable.asList(new String[]{"FolderViewItem",
            "BasketViewItem"});

    static FolderViewItem newInstance(BasketView view, ViewInsertPosition position, BItemId basketItemId)
            throws InconsistentStateException {

        FolderViewItem item = new FolderViewItem(view, basketItemId);
        item.initialize(position);
        return item;
    }

    /**
     * A null sibling gives a null insert position for initialize().
     */
    static FolderViewItem newInstance(VItemId id, BasketView view, BasketViewItem sibling, BItemId basketItemId)
            throws InconsistentStateException {

        FolderViewItem item = new FolderViewItem(id, view, basketItemId);
        item.initialize(sibling != null ? new ViewInsertPosition(sibling, null) : null);
        return item;
    }

    FolderViewItem(BasketView view, BItemId basketItemId) {
        super(view, basketItemId);
    }

    FolderViewItem(VItemId id, BasketView view, BItemId basketItemId) {
        super(id, view, basketItemId);
    }

    @Override
    public ItemType getItemType() throws InconsistentStateException {
        ItemType itemType = getBasketItem().getItemType();
        // A set article is shown as a plain folder; the assertion holds that this only happens in
        // a view that breaks up set articles.
        if (itemType == ItemType.SetArticle) {
            assert getBasketView().getSetArticleMode() == SetArticleMode.BreakUp;
            itemType = ItemType.BasketFolder;
        }
        return itemType;
    }

    @Override
    public IFolderItem getBasketItem() throws InconsistentStateException {
        try {
            return (IFolderItem) super.getBasketItem();
        } catch (ClassCastException exc) {
            // A referenced item of the wrong type is reported as an inconsistent basket rather
            // than as a ClassCastException.
            throw new InconsistentStateException(exc, "referenced basket item does not implement IFolderItem");
        }
    }

    @Override
    public List<String> getObjectTypes() {
        return OBJ_TYPES;
    }

    public void setName(LanguageTag language, PMLText name, boolean append) throws InconsistentStateException {
        getBasketItem().setName(language, name, append);
    }

    public PMLText getName(LanguageList languages) throws InconsistentStateException {
        return getBasketItem().getName(languages);
    }

    public PMLTextMap getName() throws InconsistentStateException {
        return getBasketItem().getName();
    }

    public void setLongText(LanguageTag language, PMLText longText, boolean write) throws InconsistentStateException {
        getBasketItem().setLongText(language, longText, write);
    }

    public PMLText getLongText(LanguageList languages) throws InconsistentStateException {
        return getBasketItem().getLongText(languages);
    }

    public PMLTextMap getLongText() throws InconsistentStateException {
        return getBasketItem().getLongText();
    }

    public void setShowSubTotal(boolean showSubTotal, boolean checkAtpActionsEnabled) throws InconsistentStateException {
        getBasketItem().setShowSubTotal(showSubTotal, checkAtpActionsEnabled);
    }

    public boolean getShowSubTotal() throws InconsistentStateException {
        return getBasketItem().getShowSubTotal();
    }

    public Money getSubTotal() throws DatabaseException, DataProcessingException, InconsistentStateException {
        return getBasketItem().getSubTotal();
    }

    @Override
    boolean isFolderItem() {
        return true;
    }

    @Override
    void save(BasketViewSaveContext context) throws IOException {
        // The children are saved inside the folder element, after its attributes, so the view's
        // nesting is kept in the output.
        context.startElement("folder", ElementFormat.MultiLine);
        saveAttributes(context);
        saveChildren(context);
        context.endElement();
    }
}
