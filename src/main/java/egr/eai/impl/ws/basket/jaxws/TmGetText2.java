/*
 * Request wrapper that takes several item ids at once together with a TMGetTextOptions object,
 * unlike TmGetText, which carries a single view and item pair. The matching response is a list of
 * WSTxtMngItem.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.TMGetTextOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code TmGetText2(...)}.
 */
@XmlRootElement(name = "tmGetText2", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetText2", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "options"
})
public class TmGetText2 {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each id is written as its own itemIds element with no wrapper, and a null or empty list
    // writes none.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // Marshalled as a nested options element whose content comes from the TMGetTextOptions
    // mapping; left null, it is omitted.
    @XmlElement(name = "options", namespace = "")
    private TMGetTextOptions options;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String value) {
        this.sessionId = value;
    }

    public List<String> getItemIds() {
        return this.itemIds;
    }

    public void setItemIds(final List<String> value) {
        this.itemIds = value;
    }

    public TMGetTextOptions getOptions() {
        return this.options;
    }

    public void setOptions(final TMGetTextOptions value) {
        this.options = value;
    }
}
