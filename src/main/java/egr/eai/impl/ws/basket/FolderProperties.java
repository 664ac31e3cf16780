/*
 * Web service data for a basket folder's name texts and subtotal flag, mapped to XML by JAXB. For
 * output, setName fills it from a folder item or folder view item, and the options' text mode
 * decides whether the plain name or the two display text lists are set. For input, validate checks
 * the text lists and setOnItem writes every field that is not null to a folder item.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IFolderItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.epr.LanguageTag;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FolderProperties", propOrder = {
    "name",
    "displayName",
    "longDisplayText",
    "showSubTotal"
})
public final class FolderProperties {
    @XmlElement
    public String name;

    // The wrapper puts the list inside one displayName element with one text child per entry.
    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> displayName;

    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> longDisplayText;

    // A Boolean rather than boolean, so an absent element stays null and setOnItem leaves the
    // folder's setting unchanged.
    @XmlElement
    public Boolean showSubTotal;

    //------------------------------------------------------------------------------------------------------------------
    void validate() throws ArgumentException {
        WSDisplayText.checkNullable("displayName", displayName);
        WSDisplayText.checkNullable("longDisplayText", longDisplayText);
    }

    void setName(IFolderItem folderItem, GetItemPropertiesOptions options) {
        // Legacy sets only name, as plain text in the requested languages. Simple wraps the texts
        // for those languages. Any other mode converts the full multilingual texts. Fields for the
        // other modes are left as they were.
        switch (options.getTextMode()) {
        case Legacy:
            name = folderItem.getName(options.pdLangs).toPlainString();
            break;
        case Simple:
            displayName = WSDisplayText.wrap(folderItem.getName(options.pdLangs), options);
            longDisplayText = WSDisplayText.wrap(folderItem.getLongText(options.pdLangs), options);
            break;
        default:
            displayName = WSDisplayText.convert(folderItem.getName(), options);
            longDisplayText = WSDisplayText.convert(folderItem.getLongText(), options);
        }
    }

    // Uses the same mapping as the overload above but reads from a folder view item, whose
    // accessors can throw InconsistentStateException.
    void setName(IFolderViewItem folderItem, GetItemPropertiesOptions options)
        throws InconsistentStateException {

        switch (options.getTextMode()) {
        case Legacy:
            name = folderItem.getName(options.pdLangs).toPlainString();
            break;
        case Simple:
            displayName = WSDisplayText.wrap(folderItem.getName(options.pdLangs), options);
            longDisplayText = WSDisplayText.wrap(folderItem.getLongText(options.pdLangs), options);
            break;
        default:
            displayName = WSDisplayText.convert(folderItem.getName(), options);
            longDisplayText = WSDisplayText.convert(folderItem.getLongText(), options);
        }
    }

    void setOnItem(IFolderItem folderItem) throws ArgumentException {
        if (name != null) {
            // The plain name is stored under the undetermined language tag.
            folderItem.setName(LanguageTag.UNDETERMINED, PlainText.of(name), true);
        }

        if (displayName != null) {
            final String pname = "displayName";
            final PMLTextMap ptm = WSDisplayText.convert(pname, displayName);
            try {
                // A map with exactly one language goes to the single-language setter. Any other
                // size, including zero, goes to the map setter.
                if(ptm.size() != 1) {
                    folderItem.setName(ptm, true);
                }
                else {
                    final Map.Entry<LanguageTag, PMLText> names = ptm.firstEntry();
                    folderItem.setName(names.getKey(), names.getValue(), true);
                }
            }
            catch (ArgumentException ex) {
                // Tags the exception with the request field name so the caller can report which
                // input was rejected.
                ex.setParamName(pname);
                throw ex;
            }
        }

        if (longDisplayText != null) {
            final String pname = "longDisplayText";
            final PMLTextMap ptm = WSDisplayText.convert(pname, longDisplayText);
            try {
                if (ptm.size() != 1) {
                    folderItem.setLongText(ptm, true);
                }
                else {
                    final Map.Entry<LanguageTag, PMLText> longText = ptm.firstEntry();
                    folderItem.setLongText(longText.getKey(), longText.getValue(), true);
                }
            }
            catch (ArgumentException ex) {
                ex.setParamName(pname);
                throw ex;
            }
        }

        // Fields are applied one after another with no rollback: if longDisplayText fails, the
        // name and display name set earlier stay set.
        if (showSubTotal != null) {
            folderItem.setShowSubTotal(showSubTotal, true);
        }
    }
}
