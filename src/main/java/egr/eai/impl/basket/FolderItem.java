/*
 * Shared base for basket folder items. It keeps the show-subtotal flag and lets it be set
 * directly, through the property interface ("FolderItem:." / "@ShowSubTotal") or from basket XML,
 * and it writes the flag back when saving. Names, and so labels, come from subclasses; the
 * subtotal comes from the inherited total calculation.
 */
package egr.eai.impl.basket;

import egr.eai.basket.IFolderItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.product.PropertyStoreException;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.util.Funcs;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.ObjectHolder;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

abstract class FolderItem extends BasketItem implements IFolderItem {
    /**
     * Only decides whether a subtotal is shown; the amount itself is always computed in
     * getSubTotal.
     */
    private boolean m_showSubTotal;

    protected FolderItem(Basket basket) {
        super(basket);
    }

    protected FolderItem(BasketXMLReader reader) throws XMLSchemaException {
        super(reader);
    }

    @Override
    public PMLText getLabel(LanguageList languages) {
        return getName(languages);
    }

    @Override
    public PMLTextMap getLabel() {
        return getName();
    }

    @Override
    public List<String> getObjectTypes() {
        return Immutable.wrap(s_objectTypes);
    }

    @Override
    public abstract void setName(LanguageTag language, PMLText name, boolean append);

    public abstract void setName(PMLTextMap pmlTextMap, boolean append) throws ArgumentException;

    @Override
    public abstract PMLText getName(LanguageList languages);

    @Override
    public abstract PMLTextMap getName();

    @Override
    public void setShowSubTotal(boolean showSubTotal, boolean checkAtpActionsEnabled) {
        // When the check is requested and the value would change, a cancelled action leaves the
        // flag as it was. Listeners are still notified, the same as on the normal path, which also
        // notifies when the value is unchanged.
        if (checkAtpActionsEnabled && m_showSubTotal != showSubTotal &&
                Funcs.eActionCanceled(getSession(), this, "basket::FolderItem::SetShowSubTotal",
                        null, m_showSubTotal, showSubTotal)) {
            notifyUpdateItem(Flags.empty());
            return;
        }
        m_showSubTotal = showSubTotal;
        notifyUpdateItem(Flags.empty());
    }

    @Override
    public boolean getShowSubTotal() {
        return m_showSubTotal;
    }

    @Override
    public Money getSubTotal() throws DatabaseException, DataProcessingException, InconsistentStateException {
        // Both totals start at Money.NULL and are filled by updateTotals; only the total that
        // leaves out deleted items is returned.
        ObjectHolder totalWithDeleted = new ObjectHolder(Money.NULL);
        ObjectHolder totalWithoutDeleted = new ObjectHolder(Money.NULL);
        updateTotals(totalWithDeleted, totalWithoutDeleted);
        return (Money) totalWithoutDeleted.value;
    }

    @Override
    void readElement(BasketXMLReader reader, String elemName) throws XMLStreamException, XMLSchemaException {
        switch (elemName) {
            case "subTotal":
                readSubTotal(reader);
                break;
            default:
                super.readElement(reader, elemName);
        }
    }

    protected void saveFolderData(BasketSaveContext context) throws IOException {
        // Only folders with a parent write a subTotal element, so the top folder never saves its
        // flag.
        if (getFather() != null) {
            context.startElement("subTotal", ElementFormat.SingleLine);
            // The flag is saved as 1 or 0; readSubTotal reads it back as a boolean attribute.
            context.attribute("show", m_showSubTotal ? 1 : 0);
            context.endElement();
        }
    }

    @Override
    public String fetchValue(String objectType, String propertyName) throws ArgumentException {
        String value;
        switch (objectType) {
            case "FolderItem:.":
                switch (propertyName) {
                    case "@ShowSubTotal":
                        value = m_showSubTotal ? "@true" : "@false";
                        break;
                    default:
                        throw new ArgumentException("propKey", "unknown property: %s", propertyName);
                }
                break;
            default:
                value = super.fetchValue(objectType, propertyName);
        }
        return value;
    }

    @Override
    public void storeValue(String objectType, String propertyName, String value, boolean checkAtpActionsEnabled)
            throws ArgumentException, PropertyStoreException {
        switch (objectType) {
            case "FolderItem:.":
                switch (propertyName) {
                    case "@ShowSubTotal":
                        boolean showSubTotal;
                        // Only the exact strings "@true" and "@false" are accepted, the same ones
                        // fetchValue returns; anything else throws ArgumentException.
                        switch (value) {
                            case "@true": showSubTotal = true; break;
                            case "@false": showSubTotal = false; break;
                            default: throw new ArgumentException("value", "invalid boolean value: %s", value);
                        }
                        // The checkAtpActionsEnabled flag is passed on, so a store through the
                        // property interface runs the action check when it is requested.
                        setShowSubTotal(showSubTotal, checkAtpActionsEnabled);
                        break;
                    default:
                        throw new ArgumentException("propKey", "unknown property: %s", propertyName);
                }
                break;
            default:
                super.storeValue(objectType, propertyName, value, checkAtpActionsEnabled);
        }
    }

    private void readSubTotal(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {

        XMLStreamReader streamReader = reader.getStreamReader();
        // read boolean value.
        m_showSubTotal = XML.getBooleanAttribute(streamReader, "show");
        // After the attribute is read, the reader is moved past the whole element, so parsing
        // resumes at the next sibling.
        XML.skipElement(streamReader);
    }

    private static final ImmutableList<String> s_objectTypes =
            Immutable.wrap(new String[]{"FolderItem", "BasketItem"});
}
