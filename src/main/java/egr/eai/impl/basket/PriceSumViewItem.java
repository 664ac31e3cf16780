/*
 * Represents a subtotal row in a basket view: its item type is PriceSum, its label is the
 * translated text "Subtotal: ", and it carries no position number. newInstance builds the item and
 * places it right after a given predecessor. save writes it as a multi-line "priceSum" element,
 * with its attributes followed by its children.
 */
package egr.eai.impl.basket;

import egr.eai.basket.IPriceSumViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.VItemId;
import egr.eai.types.PMLText;
import egr.eai.types.PlainText;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.xml.ElementFormat;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.List;

final class PriceSumViewItem extends BasketViewItem implements IPriceSumViewItem {

    /**
     * Type names reported by getObjectTypes, listing this class before its base class.
     */
    private static final ImmutableList<String> OBJ_TYPES = Immutable.asList(new String[] {
            "PriceSumViewItem", // #$NON-NLS$
            "BasketViewItem" // #$NON-NLS$
    });

    PriceSumViewItem(BasketView view) {
        super(view);
    }

    PriceSumViewItem(VItemId viewItemId, BasketView view) {
        super(viewItemId, view);
    }

    /**
     * Creates the item with the given id and initializes it at the insert position built from the
     * predecessor and null; initialize can throw InconsistentStateException.
     */
    static PriceSumViewItem newInstance(VItemId viewItemId, BasketView view, BasketViewItem predecessor)
            throws InconsistentStateException {

        PriceSumViewItem item = new PriceSumViewItem(viewItemId, view);
        item.initialize(new ViewInsertPosition(predecessor, null));
        return item;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.PriceSum;
    }

    /**
     * The lang argument is not used; Translator resolves the text with this class as the lookup
     * scope.
     */
    @Override
    public PMLText getLabel(LanguageList lang) {
        return PlainText.of(i18n("Subtotal: ").toString());
    }

    @Override
    public List<String> getObjectTypes() {
        return OBJ_TYPES;
    }

    /**
     * Attributes and children must be written after startElement and before endElement, so that
     * both end up inside the priceSum element.
     */
    @Override
    void save(BasketViewSaveContext ctx) throws IOException {
        ctx.startElement("priceSum", ElementFormat.MultiLine); // #$NON-NLS$
        saveAttributes(ctx);
        saveChildren(ctx);
        ctx.endElement();
    }

    /**
     * A subtotal row is not numbered like an article row.
     */
    @Override
    boolean hasPositionNumber() {
        return false;
    }

    private static MsgStr i18n(String key) {
        return Translator.i18n(PriceSumViewItem.class, key);
    }
}
