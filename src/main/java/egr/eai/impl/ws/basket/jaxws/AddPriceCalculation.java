package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code addPriceCalculation}.
 */
@XmlRootElement(name = "addPriceCalculation", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addPriceCalculation", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "ppName",
    "makeDefault"
})
public class AddPriceCalculation {

    // Field access binds these fields directly, and propOrder lists them by field name, so a
    // renamed field must be renamed there too.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // required only shapes the generated schema. A message without ppName still unmarshals,
    // leaving the field null.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    // A boxed Boolean rather than boolean, so an absent makeDefault stays null and can be told
    // apart from an explicit false.
    @XmlElement(name = "makeDefault", namespace = "")
    private Boolean makeDefault;

    /**
     * Liefert den Wert der sessionId-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Legt den Wert der sessionId-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Liefert den Wert der ppName-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getPpName() {
        return ppName;
    }

    /**
     * Legt den Wert der ppName-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setPpName(String value) {
        this.ppName = value;
    }

    /**
     * Liefert den Wert der makeDefault-Eigenschaft.
     *
     * @return possible object is
     *         {@link Boolean }
     *
     */
    public Boolean getMakeDefault() {
        // Returns null when the flag was not sent.
        return makeDefault;
    }

    /**
     * Legt den Wert der makeDefault-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link Boolean }
     *
     */
    public void setMakeDefault(Boolean value) {
        this.makeDefault = value;
    }

}
