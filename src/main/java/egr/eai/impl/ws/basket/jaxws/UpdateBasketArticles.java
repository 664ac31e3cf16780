/*
 * Request wrapper pairing a session id with two id lists and an UpdateBasketArticlesOptions
 * object, which JAXB marshals in propOrder sequence as unqualified children. The matching response
 * is a list of WSUpdateBasketArticleResult.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.UpdateBasketArticlesOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code UpdateBasketArticles(...)}.
 */
@XmlRootElement(name = "updateBasketArticles", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateBasketArticles", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "catalogIds",
    "options"
})
public class UpdateBasketArticles {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each id becomes one itemIds element with no wrapper, and nothing in this class ties the
    // length of this list to catalogIds.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // Repeated catalogIds elements follow all itemIds elements, because propOrder places them
    // after.
    @XmlElement(name = "catalogIds", namespace = "")
    private List<String> catalogIds;
    // Optional nested options element, omitted when null; its content comes from the
    // UpdateBasketArticlesOptions mapping.
    @XmlElement(name = "options", namespace = "")
    private UpdateBasketArticlesOptions options;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String value) {
        this.sessionId = value;
    }

    // Returns the stored list itself, so adding to it changes what will be marshalled.
    public List<String> getItemIds() {
        return this.itemIds;
    }

    public void setItemIds(final List<String> value) {
        this.itemIds = value;
    }

    public List<String> getCatalogIds() {
        return this.catalogIds;
    }

    public void setCatalogIds(final List<String> value) {
        this.catalogIds = value;
    }

    public UpdateBasketArticlesOptions getOptions() {
        return this.options;
    }

    public void setOptions(final UpdateBasketArticlesOptions value) {
        this.options = value;
    }
}
