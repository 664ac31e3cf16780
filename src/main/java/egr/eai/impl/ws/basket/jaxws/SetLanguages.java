package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.SetLanguagesMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setLanguages: session id, then the language list, then mode, in that order
 * on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setLanguages", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "languages",
    "mode"
})
@XmlRootElement(name = "setLanguages", namespace = "http://basket.ws.eai.egr/")
public class SetLanguages {

    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Each entry becomes one repeated languages element; sending none leaves the field null.
    @XmlElement(namespace = "")
    private List<String> languages;
    // mode is optional and stays null when left out; its accepted values come from
    // SetLanguagesMode.
    @XmlElement(namespace = "")
    private SetLanguagesMode mode;

    /**
     * Gets the value of the sessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the languages property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getLanguages() {
        return languages;
    }

    /**
     * Sets the value of the languages property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setLanguages(List<String> value) {
        this.languages = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link SetLanguagesMode }
     *     
     */
    public SetLanguagesMode getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetLanguagesMode }
     *     
     */
    public void setMode(SetLanguagesMode value) {
        this.mode = value;
    }

}
