package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;
import egr.eai.impl.ws.catalog.WSSearchParameterSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the element order: sessionId, search, options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchCatalogItems", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "search", "options" })
@XmlRootElement(name = "searchCatalogItems", namespace = "http://catalog.ws.eai.egr/")
public class SearchCatalogItems {
    // Marked required in the schema only; absence unmarshals as null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Required nested parameter set. Nothing here checks it for null before marshalling.
    @XmlElement(name = "search", namespace = "", required = true)
    private WSSearchParameterSet search;
    // Optional. A null value means the element is omitted.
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
     * @return possible object is {@link WSSearchParameterSet }
     * 
     */
    public WSSearchParameterSet getSearch() {
        return search;
    }

    /**
     * Sets the value of the search property.
     * 
     * @param value allowed object is {@link WSSearchParameterSet }
     * 
     */
    public void setSearch(WSSearchParameterSet value) {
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
