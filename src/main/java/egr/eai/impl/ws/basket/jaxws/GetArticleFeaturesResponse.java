/*
 * Binds the getArticleFeaturesResponse element, whose payload is a list of WSArticleFeature
 * objects held in one field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSArticleFeature;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleFeaturesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getArticleFeaturesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetArticleFeaturesResponse {
    /**
     * Each feature is written as a separate unqualified return element. A null list produces an
     * empty response element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSArticleFeature> _return;
    
    public List<WSArticleFeature> getReturn() { return _return; }    
    public void setReturn(List<WSArticleFeature> value) {  this._return = value; }
}
