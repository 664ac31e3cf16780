/*
 * Request wrapper for mergeBasketArticles, carrying a session id, a list of item ids and optional
 * ItemSelectionOptions, written in that order by propOrder. JAXB binds the fields directly, and
 * the reply returns as MergeBasketArticlesResponse holding a WSMergeResult.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "mergeBasketArticles", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeBasketArticles", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "options" })
public class MergeBasketArticles {

    // Required by the schema. Like the other requests shown, the session id leads the element
    // sequence.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // Each id is written as its own repeated unqualified <itemIds> element. The element is
    // optional, so an empty or missing list produces no elements, and the field may be null after
    // unmarshalling.
    @XmlElement(name = "itemIds", namespace = "")
    private java.util.List<java.lang.String> itemIds;
    // Optional element. When it is omitted, options stays null.
    @XmlElement(name = "options", namespace = "")
    private ItemSelectionOptions options;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(java.lang.String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns List<String>
     */
    public java.util.List<java.lang.String> getItemIds() {
        // Returns the stored list reference itself, so changes made through it show up in what is
        // marshalled.
        return this.itemIds;
    }

    /**
     * 
     * @param itemIds
     *     the value for the itemIds property
     */
    public void setItemIds(java.util.List<java.lang.String> itemIds) {
        // Stores the given list without copying it. Later changes by the caller alter this
        // request.
        this.itemIds = itemIds;
    }

    /**
     * 
     * @return
     *     returns ItemSelectionOptions
     */
    public ItemSelectionOptions getOptions() {
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(ItemSelectionOptions options) {
        this.options = options;
    }

}
