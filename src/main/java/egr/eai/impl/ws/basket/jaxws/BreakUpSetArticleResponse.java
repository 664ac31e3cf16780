package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code breakUpSetArticle}.
 */
@XmlRootElement(name = "breakUpSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "breakUpSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
public class BreakUpSetArticleResponse {

    /**
     * The underscore is there because return is a Java keyword. required marks the element as
     * mandatory in the schema, but a missing element still unmarshals to null.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private String _return;

    /**
     * Liefert den Wert der return-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getReturn() {
        return _return;
    }

    /**
     * Legt den Wert der return-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setReturn(String value) {
        this._return = value;
    }

}
