package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;
import egr.eai.impl.ws.catalog.WSSearchArticleParameterSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Order on the wire is sessionId, search, options, fixed by propOrder through the field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchArticle", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "search", "options" })
@XmlRootElement(name = "searchArticle", namespace = "http://catalog.ws.eai.egr/")
public class SearchArticle {
    // required affects the schema only; a missing element still yields null here.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Required complex element. Unlike the list fields, the whole parameter set is one nested
    // element.
    @XmlElement(name = "search", namespace = "", required = true)
    private WSSearchArticleParameterSet search;
    // Optional. A null value leaves the element out.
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
     * @return possible object is {@link WSSearchArticleParameterSet }
     * 
     */
    public WSSearchArticleParameterSet getSearch() {
        return search;
    }

    /**
     * Sets the value of the search property.
     * 
     * @param value allowed object is {@link WSSearchArticleParameterSet }
     * 
     */
    public void setSearch(WSSearchArticleParameterSet value) {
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
