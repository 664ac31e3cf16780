/*
 * Binds the setCalculationRule request element to a bean holding a session identifier, optional
 * item identifiers, a ppName, a condition type, a counter, a CalculationRule and optional
 * CondGroupSelectionOptions. FIELD access makes JAXB populate these private fields directly, so
 * the accessors only expose them to Java callers. The two imported types are converted through
 * their own JAXB bindings.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.impl.ws.basket.CondGroupSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setCalculationRule", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCalculationRule", namespace = "http://basket.ws.eai.egr/",
        propOrder = {
            "sessionId",
            "itemIds",
            "ppName",
            "condType",
            "counter",
            "calcRule",
            "options"
        })
public class SetCalculationRule {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each identifier arrives as its own repeated itemIds element with no wrapper; the element is
    // optional, so a request may list none.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // A primitive int cannot be null. When the optional counter element is absent, the field keeps
    // its default of 0, so an omitted counter reads the same as an explicit 0.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    @XmlElement(name = "calcRule", namespace = "", required = true)
    private CalculationRule calcRule;
    // Optional; when the options element is absent, the field keeps its initial null.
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

    public CalculationRule getCalcRule() {
        return calcRule;
    }

    public void setCalcRule(CalculationRule calcRule) {
        this.calcRule = calcRule;
    }

    public CondGroupSelectionOptions getOptions() {
        return options;
    }

    public void setOptions(CondGroupSelectionOptions options) {
        this.options = options;
    }



}
