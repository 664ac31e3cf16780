/*
 * Carries the result of the split-up call as a list of strings. Because of field access, JAXB
 * reads and writes the field directly, so the accessors serve only Java callers.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code SplitUpCompositeArticles(...)} call.
 */
@XmlRootElement(name = "splitUpCompositeArticlesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitUpCompositeArticlesResponse", namespace = "http://basket.ws.eai.egr/")
public class SplitUpCompositeArticlesResponse {

    /**
     * Each string becomes its own unqualified return element with no wrapper element, and a null
     * list writes none.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    public List<String> getReturn() {
        return this._return;
    }

    public void setReturn(List<String> _return) {
        this._return = _return;
    }
}
