/*
 * Binds the setBasketColumnProperties request element. It pairs a required session identifier with
 * a list of WSBasketColumn entries, and JAXB converts each entry through that type's own binding.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setBasketColumnProperties", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setBasketColumnProperties", namespace = "http://basket.ws.eai.egr/", propOrder = {"sessionId", "columns"})
public class SetBasketColumnProperties {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // With no wrapper annotation, each list entry is a separate repeated columns element directly
    // under the root. The element is optional, so a request may carry no columns at all.
    @XmlElement(name = "columns", namespace = "")
    private List<WSBasketColumn> columns;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<WSBasketColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<WSBasketColumn> columns) {
        this.columns = columns;
    }
}
