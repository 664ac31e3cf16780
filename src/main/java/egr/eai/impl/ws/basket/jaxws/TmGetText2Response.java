/*
 * Response wrapper holding a list of WSTxtMngItem, bound by JAXB on the field and placed under the
 * root element in the basket namespace.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSTxtMngItem;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code TmGetText2(...)} call.
 */
@XmlRootElement(name = "tmGetText2Response", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetText2Response", namespace = "http://basket.ws.eai.egr/")
public class TmGetText2Response {

    /**
     * Each list entry becomes one unqualified return element; the getter hands back this same
     * list, so changes to it alter the response.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSTxtMngItem> _return;

    public List<WSTxtMngItem> getReturn() {
        return this._return;
    }

    public void setReturn(final List<WSTxtMngItem> _return) {
        this._return = _return;
    }
}
