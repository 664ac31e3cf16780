package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code breakUpSetArticle}.
 */
@XmlRootElement(name = "breakUpSetArticle", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "breakUpSetArticle", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "setArtId"
})
public class BreakUpSetArticle {

    // The empty namespace leaves both elements unqualified, and propOrder puts sessionId before
    // setArtId.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // required only marks setArtId as mandatory in the generated schema. JAXB does not enforce it
    // when unmarshalling without validation, so the field can be null.
    @XmlElement(name = "setArtId", namespace = "", required = true)
    private String setArtId;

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
     * Liefert den Wert der setArtId-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getSetArtId() {
        return setArtId;
    }

    /**
     * Legt den Wert der setArtId-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setSetArtId(String value) {
        this.setArtId = value;
    }

}
