package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements go out in the order sessionId, path, options, as set by propOrder through the field
 * names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listCatalogItems", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "path", "options" })
@XmlRootElement(name = "listCatalogItems", namespace = "http://catalog.ws.eai.egr/")
public class ListCatalogItems {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each path entry becomes its own "path" element, and list order is kept in both directions. A
    // null or empty list sends no path element, and an absent path unmarshals as null.
    @XmlElement(name = "path", namespace = "")
    private List<String> path;
    // Optional lookup settings. A null value omits the element.
    @XmlElement(name = "options", namespace = "")
    private WSLookupOptions options;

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
     * Gets the value of the path property.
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
     * getPath().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getPath() {
        return path;
    }

    // Stores the reference, so the caller must not reuse the list for another request.
    public void setPath(List<String> list) {
        this.path = list;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return possible object is {@link WSLookupOptions }
     * 
     */
    public WSLookupOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value allowed object is {@link WSLookupOptions }
     * 
     */
    public void setOptions(WSLookupOptions value) {
        this.options = value;
    }

}
