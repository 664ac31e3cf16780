package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;
import egr.eai.impl.ws.catalog.WSSearchResourceParameterSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order sessionId, search, options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchResource", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "search", "options" })
@XmlRootElement(name = "searchResource", namespace = "http://catalog.ws.eai.egr/")
public class SearchResource {
    // required only shapes the generated schema; an absent sessionId unmarshals as null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Required nested parameter set, sent as one element.
    @XmlElement(name = "search", namespace = "", required = true)
    private WSSearchResourceParameterSet search;
    // Optional. A null value omits the element.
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
     * Gets the value of the search property.
     * 
     * @return possible object is {@link WSSearchResourceParameterSet }
     * 
     */
    public WSSearchResourceParameterSet getSearch() {
        return search;
    }

    /**
     * Sets the value of the search property.
     * 
     * @param value allowed object is {@link WSSearchResourceParameterSet }
     * 
     */
    public void setSearch(WSSearchResourceParameterSet value) {
        this.search = value;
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
