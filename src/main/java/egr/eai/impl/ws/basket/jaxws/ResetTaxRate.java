/*
 * Binds the resetTaxRate request element, which carries four string identifiers: a session plus a
 * scheme, type and category. FIELD access makes JAXB read and write the private fields directly,
 * so the getters and setters serve only Java callers, and logic added to them would not run during
 * unmarshalling.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetTaxRate", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetTaxRate", namespace = "http://basket.ws.eai.egr/",
        propOrder = {
            "sessionId",
            "schemeId",
            "typeId",
            "categoryId"
        })
public class ResetTaxRate {

    // All four children are unqualified and flagged required, which shapes the schema rather than
    // adding checks in this class.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "schemeId", namespace = "", required = true)
    private String schemeId;
    @XmlElement(name = "typeId", namespace = "", required = true)
    private String typeId;
    @XmlElement(name = "categoryId", namespace = "", required = true)
    private String categoryId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

}
