/*
 * Binds the setConditionAmount request element. It carries the same session, item identifier,
 * ppName, condition type, counter and options fields as SetCalculationRule, with a decimal amount
 * and a currency string in place of a rule. JAXB fills the private fields directly because of
 * FIELD access, and the getters and setters only pass the values through.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.CondGroupSelectionOptions;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setConditionAmount", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setConditionAmount", namespace = "http://basket.ws.eai.egr/",
        propOrder = {
            "sessionId",
            "itemIds",
            "ppName",
            "condType",
            "counter",
            "amount",
            "currency",
            "options"
        })
public class SetConditionAmount {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Repeated, unwrapped itemIds elements, one per identifier; optional, so the list may carry
    // none.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // As a primitive int, counter becomes 0 when its optional element is omitted, which cannot be
    // told apart from a sent 0.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // BigDecimal maps to xs:decimal, so the amount keeps its exact decimal digits instead of
    // passing through binary floating point: 19.99 stays 19.99 rather than a nearby double.
    @XmlElement(name = "amount", namespace = "", required = true)
    private BigDecimal amount;
    // A plain string that is required in the schema; this class does not check it against the
    // amount or any list of currencies.
    @XmlElement(name = "currency", namespace = "", required = true)
    private String currency;
    // Optional; an absent options element leaves the field null.
    @XmlElement(name = "options", namespace = "")
    private CondGroupSelectionOptions options;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    public String getPpName() {
        return ppName;
    }

    public void setPpName(String ppName) {
        this.ppName = ppName;
    }

    public String getCondType() {
        return condType;
    }

    public void setCondType(String condType) {
        this.condType = condType;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public CondGroupSelectionOptions getOptions() {
        return options;
    }

    public void setOptions(CondGroupSelectionOptions options) {
        this.options = options;
    }

}
