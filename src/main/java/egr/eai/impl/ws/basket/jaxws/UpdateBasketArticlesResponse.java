/*
 * Response wrapper carrying the WSUpdateBasketArticleResult list, bound by JAXB on the field under
 * the root element in the basket namespace.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSUpdateBasketArticleResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code UpdateBasketArticles(...)} call.
 */
@XmlRootElement(name = "updateBasketArticlesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateBasketArticlesResponse", namespace = "http://basket.ws.eai.egr/")
public class UpdateBasketArticlesResponse {

    /**
     * Named _return because return is a Java keyword; each result becomes one unqualified return
     * element, and a new instance holds null until the list is set.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSUpdateBasketArticleResult> _return;

    public List<WSUpdateBasketArticleResult> getReturn() {
        return this._return;
    }

    public void setReturn(final List<WSUpdateBasketArticleResult> _return) {
        this._return = _return;
    }
}
