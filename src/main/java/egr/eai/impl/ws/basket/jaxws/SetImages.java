package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSImageInfo;
import egr.eai.impl.ws.basket.WSSetImagesOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setImages. Field access binds the fields themselves, so field names are
 * element names, and every name in propOrder must match a field or the JAXB context fails to
 * build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setImages", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "imageInfos",
    "options"
})
@XmlRootElement(name = "setImages", namespace = "http://basket.ws.eai.egr/")
public class SetImages {

    // Only sessionId is marked required in the schema; imageInfos and options may be left out.
    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Each list entry becomes one repeated imageInfos element with no wrapper. If none arrive, the
    // field stays null rather than an empty list.
    @XmlElement(namespace = "")
    private List<WSImageInfo> imageInfos;
    @XmlElement(namespace = "")
    private WSSetImagesOptions options;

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
     * Gets the value of the imageInfos property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<WSImageInfo> getImageInfos() {
        // Returns the held list itself, so changes through it change this request.
        return imageInfos;
    }

    /**
     * Sets the value of the imageInfos property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setImageInfos(List<WSImageInfo> value) {
        this.imageInfos = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link WSSetImagesOptions }
     *     
     */
    public WSSetImagesOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link WSSetImagesOptions }
     *     
     */
    public void setOptions(WSSetImagesOptions value) {
        this.options = value;
    }

}
