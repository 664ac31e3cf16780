/*
 * Describes a manufacturer for XML output with a required id attribute, plain string identifiers
 * and many localized texts. Each localized text is a list wrapped in its own element, with entries
 * named text. The fields are public and are filled by callers; setManufacturerName fills the name
 * from a translation map through WSDisplayText. getSortedList turns a collection into a list
 * ordered by manufacturer id.
 */
package egr.eai.impl.ws.basket;

import egr.eai.util.TranslationMap;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ManufacturerInfo", propOrder ={
    "concernId",
    "supplierId",
    "priceProfileRegionId",
    "manufacturerName",
    "seriesInfos",
    "distributorName",
    "copyright",
    "addressName",
    "addressStreet",
    "addressCity",
    "addressState",
    "addressPOBox",
    "addressZIP",
    "addressCountry",
    "addressEMail",
    "addressPhone",
    "addressFAX",
    "addressWWW",
    "externalCatalogURL",
    "externalCatalogName"
})
public final class WSManufacturerInfo
{
    // No-arg constructor for JAXB; it sets the id to an empty string so the required attribute
    // does not start out null.
    public WSManufacturerInfo()
    {
        manufacturerId = "";
    }

    WSManufacturerInfo(String id)
    {
        // The non-null id is checked only when assertions are enabled, yet getSortedList calls
        // compareTo on it.
        assert id != null;
        manufacturerId = id;
    }

    @XmlAttribute(required = true) public String manufacturerId;
    @XmlElement public String concernId;
    @XmlElement public String supplierId;
    @XmlElement public String priceProfileRegionId;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> manufacturerName;
    // Unlike the text lists, this wrapper name is given explicitly and its entries are named
    // seriesInfo.
    @XmlElementWrapper(name = "seriesInfos") @XmlElement(name = "seriesInfo") public List<WSSeriesInfo> seriesInfos;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> distributorName;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> copyright;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressName;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressStreet;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressCity;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressState;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressPOBox;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressZIP;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressCountry;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressEMail;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressPhone;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressFAX;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> addressWWW;
    @XmlElement public String externalCatalogURL;
    @XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> externalCatalogName;

    void setManufacturerName(TranslationMap map, LanguageList languages)
    {
        // The lambda takes the texts that WSDisplayText.setDisplayText produces for the given
        // languages and stores them as the manufacturer name. Whether and when it is invoked
        // depends on setDisplayText.
        WSDisplayText.setDisplayText(map, languages, texts -> manufacturerName = texts);
    }

    static List<WSManufacturerInfo> getSortedList(Collection<WSManufacturerInfo> coll)
    {
        WSManufacturerInfo[] arr = coll.toArray(new WSManufacturerInfo[coll.size()]);
        // Uses plain String order, which is case-sensitive: for example, "B" sorts before "a". A
        // null id makes compareTo throw NullPointerException.
        Arrays.sort(arr, (mi1, mi2) -> mi1.manufacturerId.compareTo(mi2.manufacturerId));
        return Immutable.wrap(arr);
    }
}
