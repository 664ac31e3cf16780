package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.TopCatalogItems;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result is a single TopCatalogItems element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchResourceResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "searchResourceResponse", namespace = "http://catalog.ws.eai.egr/")
public class SearchResourceResponse {
    /**
     * Not marked required, so callers must allow for a null result when the element is absent.
     */
    @XmlElement(name = "return", namespace = "")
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
