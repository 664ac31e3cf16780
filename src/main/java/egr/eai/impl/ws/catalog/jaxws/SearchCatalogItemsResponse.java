package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.TopCatalogItems;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The wrapper element is qualified, while the "return" child is unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchCatalogItemsResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "searchCatalogItemsResponse", namespace = "http://catalog.ws.eai.egr/")
public class SearchCatalogItemsResponse {
    /**
     * Unlike the other search responses, "return" is marked required. This only shapes the schema;
     * a missing element still gives null.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private TopCatalogItems _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link TopCatalogItems }
     * 
     */
    public TopCatalogItems getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value allowed object is {@link TopCatalogItems }
     * 
     */
    public void setReturn(TopCatalogItems value) {
        this._return = value;
    }

}
