/*
 * Request wrapper holding a session id plus optional view and item ids, which JAXB writes as
 * unqualified children in the sequence given by propOrder.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code TmGetTable(...)}.
 */
@XmlRootElement(name = "tmGetTable", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetTable", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewId",
    "itemId"
})
public class TmGetTable {

    // This is the only required field. It is listed first in propOrder and so precedes viewId and
    // itemId in the XML.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Optional: left null, it is omitted from the marshalled request, and itemId behaves the same
    // way.
    @XmlElement(name = "viewId", namespace = "")
    private String viewId;
    @XmlElement(name = "itemId", namespace = "")
    private String itemId;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String value) {
        this.sessionId = value;
    }

    public String getViewId() {
        return this.viewId;
    }

    public void setViewId(final String value) {
        this.viewId = value;
    }

    public String getItemId() {
        return this.itemId;
    }

    public void setItemId(final String value) {
        this.itemId = value;
    }
}
