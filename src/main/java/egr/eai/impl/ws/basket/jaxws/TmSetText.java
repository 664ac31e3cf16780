/*
 * Request wrapper carrying a WSDisplayText together with the session id, optional view and item
 * ids, a text id and a lang string. JAXB writes the six fields in propOrder sequence as
 * unqualified children of the namespaced root element.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSDisplayText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code TmSetText(...)}.
 */
@XmlRootElement(name = "tmSetText", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmSetText", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewId",
    "itemId",
    "textId",
    "lang",
    "text"
})
public class TmSetText {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // viewId and itemId sit between sessionId and textId in propOrder, so moving them changes the
    // element order on the wire.
    @XmlElement(name = "viewId", namespace = "")
    private String viewId;
    @XmlElement(name = "itemId", namespace = "")
    private String itemId;
    // textId, lang and text are marked required alongside sessionId, while viewId and itemId may
    // be left null and are then omitted.
    @XmlElement(name = "textId", namespace = "", required = true)
    private String textId;
    @XmlElement(name = "lang", namespace = "", required = true)
    private String lang;
    // Marshalled as a nested text element using the WSDisplayText mapping; it is the last child in
    // propOrder.
    @XmlElement(name = "text", namespace = "", required = true)
    private WSDisplayText text;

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

    public String getLang() {
        return this.lang;
    }

    public void setLang(final String value) {
        this.lang = value;
    }

    public WSDisplayText getText() {
        return this.text;
    }

    public void setText(final WSDisplayText value) {
        this.text = value;
    }
}
