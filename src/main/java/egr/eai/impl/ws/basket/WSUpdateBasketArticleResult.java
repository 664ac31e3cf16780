/*
 * Wraps one entry of a per-item update map as a JAXB "UpdateBasketArticleResult", sending the
 * basket item id in string form and its OFML update state, both as required attributes.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.OFMLUpdateState;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UpdateBasketArticleResult")
public final class WSUpdateBasketArticleResult {

    @XmlAttribute(required = true)
    public final String itemId;

    @XmlAttribute(required = true)
    public final OFMLUpdateState updateState;

    WSUpdateBasketArticleResult(Map.Entry<BItemId, OFMLUpdateState> entry) {
        this.itemId = entry.getKey().toString();
        this.updateState = entry.getValue();
    }
}
