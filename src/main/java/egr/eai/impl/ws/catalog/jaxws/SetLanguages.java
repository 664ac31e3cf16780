package egr.eai.impl.ws.catalog.jaxws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are ordered sessionId, then languages, per propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setLanguages", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "languages" })
@XmlRootElement(name = "setLanguages", namespace = "http://catalog.ws.eai.egr/")
public class SetLanguages {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each language becomes its own "languages" element in list order. A null or empty list sends
    // none, and an absent element unmarshals as null, not as an empty list.
    @XmlElement(name = "languages", namespace = "")
    private List<String> languages;

    /**
     * Gets the value of the sessionId property.
     * 
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the languages property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getLanguages().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getLanguages() {
        if (languages == null) {
            languages = new ArrayList<String>();
        }
        return languages;
    }

    // Stores the caller's list without copying it.
    public void setLanguages(List<String> list) {
        this.languages = list;
    }

}
