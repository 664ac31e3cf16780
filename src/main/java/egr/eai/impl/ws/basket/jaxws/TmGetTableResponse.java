/*
 * Response wrapper carrying a single WSTxtMngTable under an unqualified return element, with JAXB
 * binding the field directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSTxtMngTable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code TmGetTable(...)} call.
 */
@XmlRootElement(name = "tmGetTableResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetTableResponse", namespace = "http://basket.ws.eai.egr/")
public class TmGetTableResponse {

    /**
     * Named _return because return is a Java keyword; a null value writes no return element, and a
     * new instance holds null until set.
     */
    @XmlElement(name = "return", namespace = "")
    private WSTxtMngTable _return;

    public WSTxtMngTable getReturn() {
        return this._return;
    }

    public void setReturn(final WSTxtMngTable _return) {
        this._return = _return;
    }
}
