package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order sessionId, manuId, seriesId, baseArtNr, varCode, options. All five
 * strings before options are marked required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lookupArticle", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "manuId", "seriesId", "baseArtNr", "varCode", "options" })
@XmlRootElement(name = "lookupArticle", namespace = "http://catalog.ws.eai.egr/")
public class LookupArticle {
    // The required flags on these string fields shape only the generated schema. Nothing in this
    // class rejects null or empty values, so each can be null after unmarshalling a message that
    // lacks it.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "manuId", namespace = "", required = true)
    private String manuId;
    @XmlElement(name = "seriesId", namespace = "", required = true)
    private String seriesId;
    @XmlElement(name = "baseArtNr", namespace = "", required = true)
    private String baseArtNr;
    @XmlElement(name = "varCode", namespace = "", required = true)
    private String varCode;
    // The only optional element. A null value omits it.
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
     * Gets the value of the manuId property.
     * 
     */
    public String getManuId() {
        return manuId;
    }

    /**
     * Sets the value of the manuId property.
     * 
     */
    public void setManuId(String value) {
        this.manuId = value;
    }

    /**
     * Gets the value of the seriesId property.
     * 
     */
    public String getSeriesId() {
        return seriesId;
    }

    /**
     * Sets the value of the seriesId property.
     * 
     */
    public void setSeriesId(String value) {
        this.seriesId = value;
    }

    /**
     * Gets the value of the baseArtNr property.
     * 
     */
    public String getBaseArtNr() {
        return baseArtNr;
    }

    /**
     * Sets the value of the baseArtNr property.
     * 
     */
    public void setBaseArtNr(String value) {
        this.baseArtNr = value;
    }

    /**
     * Gets the value of the varCode property.
     * 
     */
    public String getVarCode() {
        return varCode;
    }

    /**
     * Sets the value of the varCode property.
     * 
     */
    public void setVarCode(String value) {
        this.varCode = value;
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
