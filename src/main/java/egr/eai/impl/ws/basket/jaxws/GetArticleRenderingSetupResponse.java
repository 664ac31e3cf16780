/*
 * Binds the getArticleRenderingSetupResponse element, whose single return child carries a
 * RenderingSetup object from the product package.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.product.ars.RenderingSetup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleRenderingSetupResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getArticleRenderingSetupResponse", namespace = "http://basket.ws.eai.egr/")
public class GetArticleRenderingSetupResponse {
    /**
     * RenderingSetup must itself be bindable by JAXB for this response to marshal. A null value
     * leaves the return element out.
     */
    @XmlElement(name = "return", namespace = "")
    private RenderingSetup _return;
    
    public RenderingSetup getReturn() { return _return;  }    
    public void setReturn(RenderingSetup _return) { this._return = _return; }
}
