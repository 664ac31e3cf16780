package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketViewConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code addBasketView}.
 */
@XmlRootElement(name = "addBasketView", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBasketView", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "template"
})
public class AddBasketView {

    // required only marks the element as mandatory in the generated schema. Without schema
    // validation, JAXB still unmarshals a message that lacks it, so sessionId can be null. On the
    // wire, sessionId comes before template, as propOrder fixes it.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // The same holds for template: a missing element leaves it null instead of failing.
    @XmlElement(name = "template", namespace = "", required = true)
    private WSBasketViewConfig template;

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
     * Liefert den Wert der template-Eigenschaft.
     *
     * @return possible object is {@link WSBasketViewConfig }
     */
    public WSBasketViewConfig getTemplate() {
        return template;
    }

    /**
     * Legt den Wert der template-Eigenschaft fest.
     *
     * @param value allowed object is {@link WSBasketViewConfig }
     */
    public void setTemplate(WSBasketViewConfig value) {
        this.template = value;
    }

}
