/*
 * Shared base class for item-related operation options, unmarshalled from optional XML attributes.
 * Each Boolean attribute may be absent, and the package accessors treat null the same as false.
 * toOperationMode turns an options object into operation-mode flags: wholeComposite maps to
 * MainArticles and subItems to SubPositions, while parentItems and viewId play no part in that
 * conversion.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.OperationMode;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
* <code>ItemSelectionOptions</code> is a base class for item-related
* <em>operation options</em>.
*/
@XmlType(name = "ItemSelectionOptions")
@XmlSeeAlso({
        // Listing the subclasses here lets JAXB bind them wherever this base type is declared.
        DeleteItemsOptions.class,
        GetAllItemsOptions.class,
        GetImagesOptions.class,
        GetItemFieldsOptions.class,
        GetItemPropertiesOptions.class,
        GetManufacturerInfoOptions.class,
        GetMultiArticleFeaturesOptions.class,
        CondGroupSelectionOptions.class,
        UpdateBasketArticlesOptions.class})
public class ItemSelectionOptions
{
    @XmlAttribute
    public Boolean wholeComposite;

    @XmlAttribute
    public Boolean subItems;

    @XmlAttribute
    public Boolean parentItems;
    
    @XmlAttribute
    public String viewId;
    
    boolean wholeComposite()
    {
        return Boolean.TRUE.equals(this.wholeComposite);
    }
    
    boolean subItems()
    {
        return Boolean.TRUE.equals(this.subItems);
    }
    
    boolean parentItems()
    {
        return Boolean.TRUE.equals(this.parentItems);
    }
    
    // A null options object yields empty flags. Example: wholeComposite=true and subItems=null
    // give only MainArticles.
    static Flags<OperationMode> toOperationMode(ItemSelectionOptions options)
    {
        Flags<OperationMode> opMode = Flags.empty();
        if (options != null)
        {
            if (options.wholeComposite())
                opMode = opMode.set(OperationMode.MainArticles);
            
            if (options.subItems())
                opMode = opMode.set(OperationMode.SubPositions);
        }
        return opMode;
    }
}
