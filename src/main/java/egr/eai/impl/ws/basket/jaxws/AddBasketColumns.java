package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code addBasketColumns}.
 */
@XmlRootElement(name = "addBasketColumns", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBasketColumns", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "columns"
})
public class AddBasketColumns {

    // Element names are fixed by these annotations, but propOrder lists the Java field names, so
    // renaming a field without updating propOrder stops the JAXB context from being built. The
    // empty namespace leaves the child elements unqualified, unlike the root element.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // There is no wrapper element, so each column arrives as its own columns element. If none are
    // sent, the field stays null.
    @XmlElement(name = "columns", namespace = "")
    private List<WSBasketColumn> columns;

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
     * Gets the value of the columns property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<WSBasketColumn> getColumns() {
        return this.columns;
    }

    /**
     * Legt den Wert der columns-Eigenschaft fest.
     *
     * @param columns allowed object is {@link List }.
     */
    public void setColumns(List<WSBasketColumn> columns) {
        this.columns = columns;
    }

}
