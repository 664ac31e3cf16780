package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.CondGroupSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same element layout as resetConditionAmount. propOrder fixes the sequence and lists field names,
 * so a field rename must be repeated here.
 */
@XmlRootElement(name = "resetCalculationRule", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetCalculationRule", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "options"
})
public class ResetCalculationRule {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // One repeated itemIds element per id. If no elements arrive, this list can stay null.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // ppName and condType are schema-mandatory, while itemIds and options are optional.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // Primitive int defaults to 0 when the counter element is absent, so a caller cannot tell
    // omitted from 0.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // Takes CondGroupSelectionOptions, not the ItemSelectionOptions used by removeCondition and
    // resetQuantityRelation. It is optional, so it may be null.
    @XmlElement(name = "options", namespace = "")
    private CondGroupSelectionOptions options;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns List<String>
     */
    public List<String> getItemIds() {
        return this.itemIds;
    }

    /**
     * 
     * @param itemIds
     *     the value for the itemIds property
     */
    public void setItemIds(List<String> itemIds) {
        // Stores the caller's list reference, not a copy.
        this.itemIds = itemIds;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getPpName() {
        return this.ppName;
    }

    /**
     * 
     * @param ppName
     *     the value for the ppName property
     */
    public void setPpName(String ppName) {
        this.ppName = ppName;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getCondType() {
        return this.condType;
    }

    /**
     * 
     * @param condType
     *     the value for the condType property
     */
    public void setCondType(String condType) {
        this.condType = condType;
    }

    /**
     * 
     * @return
     *     returns int
     */
    public int getCounter() {
        return this.counter;
    }

    /**
     * 
     * @param counter
     *     the value for the counter property
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * 
     * @return
     *     returns CondGroupSelectionOptions
     */
    public CondGroupSelectionOptions getOptions() {
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(CondGroupSelectionOptions options) {
        this.options = options;
    }

}
