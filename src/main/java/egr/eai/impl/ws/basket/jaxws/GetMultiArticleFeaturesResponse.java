package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSArticleFeatures;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding one WSArticleFeatures per returned entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getMultiArticleFeaturesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getMultiArticleFeaturesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetMultiArticleFeaturesResponse {

    /**
     * The field is _return since return is a keyword, and the explicit name keeps the element
     * "return", unqualified. No propOrder is needed for one field.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSArticleFeatures> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<WSArticleFeatures> getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setReturn(List<WSArticleFeatures> value) {
        this._return = value;
    }

}
