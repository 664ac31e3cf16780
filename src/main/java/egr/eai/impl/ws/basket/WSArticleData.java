/*
 * Article data exchanged as XML: identifiers, texts, description mode, properties, catalog images,
 * purchase and sales prices with their components, and pre-configuration data. Element order is
 * fixed by propOrder. Required elements start as empty strings or the default description mode, so
 * they are non-null unless reassigned, while the optional ones start null.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.PreConfigurationData;
import egr.eai.ofml.xoi.ArticleDescriptionMode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleData",
        propOrder = { "baseArticleNumber", "catalogIcon", "catalogImage",
                      "currency", "descriptionMode", "featureText", "longText",
                      "manufacturerId", "pdPurchasePrice",
                      "pdPurchasePriceComponents", "pdSalesPrice",
                      "pdSalesPriceComponents", "properties",
                      "propertyClasses", "seriesId", "shortText",
                      "variantCode", "propertyTitle", "preConfigurationData" })
public final class WSArticleData
{
    @XmlElement(required = true)
    public String manufacturerId = "";

    @XmlElement(required = true)
    public String seriesId = "";

    @XmlElement(required = true)
    public String baseArticleNumber = "";

    @XmlElement(required = true)
    public String variantCode = "";

    @XmlElement(required = true)
    public String shortText = "";

    @XmlElement(required = true)
    public String longText = "";

    @XmlElement(required = true)
    public String featureText = "";

    @XmlElement(required = true)
    public ArticleDescriptionMode descriptionMode = ArticleDescriptionMode.DEFAULT;

    @XmlElement public String propertyTitle;
    @XmlElement public List<PropertyClass> propertyClasses;
    @XmlElement public List<Property> properties;
    @XmlElement public String catalogImage;
    @XmlElement public String catalogIcon;
    @XmlElement public String currency;
    // purchaseCurrency and salesCurrency are XML attributes rather than elements, so like the
    // price-date fields below they are absent from propOrder.
    @XmlAttribute public String purchaseCurrency;
    @XmlAttribute public String salesCurrency;
    @XmlElement public BigDecimal pdPurchasePrice;
    @XmlElement public BigDecimal pdSalesPrice;
    @XmlElement public List<WSPriceComponent> pdPurchasePriceComponents;
    @XmlElement public List<WSPriceComponent> pdSalesPriceComponents;

    // Being primitive, these flags are false unless set and can never be null.
    @XmlAttribute public boolean priceDateSupported;
    @XmlAttribute public boolean priceDateEditable;

    // Bound to the XML schema date type, so only the calendar date is exchanged.
    @XmlAttribute @XmlSchemaType(name = "date")
    public LocalDate priceDate;

    @XmlElement
    public PreConfigurationData preConfigurationData;
}
