/*
 * Binds the getArticleRenderingSetup element, a flat request of string fields plus a list of view
 * ids. JAXB reads and writes the private fields directly, and the setters and getters are for Java
 * callers only. The seven children follow propOrder exactly, so adding a field also means adding
 * its name there.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every bound field. Leaving a new field out of the list, or listing a name
 * with no matching field, makes JAXB reject the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleRenderingSetup", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "catalogId",
    "manuId",
    "seriesId",
    "baseArtNr",
    "ofmlVarCode",
    "viewId"
})
@XmlRootElement(name = "getArticleRenderingSetup", namespace = "http://basket.ws.eai.egr/")
public class GetArticleRenderingSetup {
    // The first five elements are marked required, and ofmlVarCode and viewId are optional. The
    // required flag only affects a generated schema, so missing values still unmarshal to null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "catalogId", namespace = "", required = true)
    private String catalogId;
    @XmlElement(name = "manuId", namespace = "", required = true)
    private String manuId;
    @XmlElement(name = "seriesId", namespace = "", required = true)
    private String seriesId;
    @XmlElement(name = "baseArtNr", namespace = "", required = true)
    private String baseArtNr;
    // Optional string. When the element is absent it stays null, which is distinct from an empty
    // element that unmarshals to an empty string.
    @XmlElement(name = "ofmlVarCode", namespace = "")
    private String ofmlVarCode;
    // Repeated element without a wrapper, so two view ids become two sibling viewId elements. A
    // null list writes none.
    @XmlElement(name = "viewId", namespace = "")
    private List<String> viewId;
    
    public String getSessionId() {   return sessionId;  }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId;  }

    public String getCatalogId() { return catalogId; }    
    public void setCatalogId(String catalogId) { this.catalogId = catalogId; }

    public String getManuId() { return manuId; }   
    public void setManuId(String manuId) { this.manuId = manuId; }
    
    public String getSeriesId() { return seriesId; }    
    public void setSeriesId(String seriesId) {  this.seriesId = seriesId; }

    public String getBaseArtNr() { return baseArtNr; }    
    public void setBaseArtNr(String baseArtNr) {  this.baseArtNr = baseArtNr; }

    public String getOfmlVarCode() {  return ofmlVarCode; }    
    public void setOfmlVarCode(String ofmlVarCode) {  this.ofmlVarCode = ofmlVarCode; }

    public List<String> getViewId() {  return viewId; }    
    // Keeps the caller's list reference, so the list is shared rather than copied.
    public void setViewId(List<String> viewId) {  this.viewId = viewId; }
}
