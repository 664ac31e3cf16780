/*
 * Request wrapper holding a session id, optional view and item ids, and two flags; JAXB marshals
 * them in propOrder sequence as unqualified children, and the matching response carries a list of
 * WSTxtMngRow.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code TmGetText(...)}.
 */
@XmlRootElement(name = "tmGetText", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmGetText", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewId",
    "itemId",
    "allLanguages",
    "enableLangTags"
})
public class TmGetText {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "viewId", namespace = "")
    private String viewId;
    @XmlElement(name = "itemId", namespace = "")
    private String itemId;
    // A primitive, so it is always written, defaulting to false, and reads back false when the
    // element is absent.
    @XmlElement(name = "allLanguages", namespace = "", required = true)
    private boolean allLanguages;
    // A Boolean wrapper, unlike allLanguages, so it has three states: null omits the element,
    // while true or false are sent explicitly.
    @XmlElement(name = "enableLangTags", namespace = "")
    private Boolean enableLangTags;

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

    public boolean isAllLanguages() {
        return this.allLanguages;
    }

    public void setAllLanguages(final boolean value) {
        this.allLanguages = value;
    }

    // Can return null, and unboxing the result into a boolean without a check throws
    // NullPointerException.
    public Boolean getEnableLangTags() {
        return this.enableLangTags;
    }

    public void setEnableLangTags(final Boolean value) {
        this.enableLangTags = value;
    }
}
