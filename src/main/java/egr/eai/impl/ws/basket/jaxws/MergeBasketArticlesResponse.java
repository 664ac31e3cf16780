/*
 * Reply wrapper for mergeBasketArticles, holding a single WSMergeResult under an unqualified
 * <return> element, bound by field access.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSMergeResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "mergeBasketArticlesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeBasketArticlesResponse", namespace = "http://basket.ws.eai.egr/")
public class MergeBasketArticlesResponse {

    /**
     * Unlike the string replies, this element is not marked required, so the schema allows it to
     * be absent and the field may be null.
     */
    @XmlElement(name = "return", namespace = "")
    private WSMergeResult _return;

    /**
     * 
     * @return
     *     returns WSMergeResult
     */
    public WSMergeResult getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(WSMergeResult _return) {
        this._return = _return;
    }

}
