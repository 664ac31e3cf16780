/*
 * Request wrapper carrying a session id, optional view and item ids, a text id and a visibility
 * flag, which JAXB marshals in propOrder sequence as unqualified children.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code TmSetTextVisibility(...)}.
 */
@XmlRootElement(name = "tmSetTextVisibility", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmSetTextVisibility", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewId",
    "itemId",
    "textId",
    "visible"
})
public class TmSetTextVisibility {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Optional, unlike sessionId, textId and visible; a null value omits the viewId element, and a
    // null itemId is omitted the same way.
    @XmlElement(name = "viewId", namespace = "")
    private String viewId;
    @XmlElement(name = "itemId", namespace = "")
    private String itemId;
    @XmlElement(name = "textId", namespace = "", required = true)
    private String textId;
    // A primitive boolean, so it is always sent, and an instance whose setter is never called
    // sends false.
    @XmlElement(name = "visible", namespace = "", required = true)
    private boolean visible;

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

    public String getTextId() {
        return this.textId;
    }

    public void setTextId(final String value) {
        this.textId = value;
    }

    // Uses the is prefix because the field is a primitive boolean; JAXB does not use the accessors
    // here because of field access.
    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(final boolean value) {
        this.visible = value;
    }
}
