/*
 * Response wrapper holding the WSTxtMngRow list returned for a TmGetText request, read and written
 * by JAXB through the field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSTxtMngRow;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code TmGetText(...)} call.
 */
@XmlRootElement(name = "tmGetTextResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetTextResponse", namespace = "http://basket.ws.eai.egr/")
public class TmGetTextResponse {

    /**
     * One unqualified return element per row; the field has no initializer, so a new instance
     * holds null rather than an empty list until set.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSTxtMngRow> _return;

    public List<WSTxtMngRow> getReturn() {
        return this._return;
    }

    public void setReturn(final List<WSTxtMngRow> _return) {
        this._return = _return;
    }
}
