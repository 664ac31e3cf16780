/*
 * Binds the getArticleDataResponse element, whose single return child carries one WSArticleData
 * object.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSArticleData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleDataResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getArticleDataResponse", namespace = "http://basket.ws.eai.egr/")
public class GetArticleDataResponse {
    /**
     * Unlike the list responses, this is a single element. A null value is left out on
     * marshalling, even though required=true marks it mandatory in a generated schema.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private WSArticleData _return;
    
    public WSArticleData getReturn() { return _return; }    
    public void setReturn(WSArticleData value) { this._return = value; }
}
