/*
 * Binds the setExchangeRates request element. It holds a required session identifier, a list of
 * WSExchangeRate entries converted through that type's binding, and an optional reference currency
 * string, emitted in that order. FIELD access means JAXB fills the private fields directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSExchangeRate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setExchangeRates", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setExchangeRates", namespace = "http://basket.ws.eai.egr/",
        propOrder = {
            "sessionId",
            "exchangeRates",
            "referenceCurrency"
        })
public class SetExchangeRates {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Unwrapped and repeated: each rate is its own exchangeRates element under the root, and the
    // element is optional, so zero rates may be sent.
    @XmlElement(name = "exchangeRates", namespace = "")
    private List<WSExchangeRate> exchangeRates;
    // Optional and placed last by propOrder; an omitted referenceCurrency leaves the field null,
    // which callers must handle.
    @XmlElement(name = "referenceCurrency", namespace = "")
    private String referenceCurrency;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<WSExchangeRate> getExchangeRates() {
        return exchangeRates;
    }

    public void setExchangeRates(List<WSExchangeRate> exchangeRates) {
        this.exchangeRates = exchangeRates;
    }

    public String getReferenceCurrency() {
        return referenceCurrency;
    }

    public void setReferenceCurrency(String referenceCurrency) {
        this.referenceCurrency = referenceCurrency;
    }

}
