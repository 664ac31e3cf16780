package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.CondGroupSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same layout as resetCalculationRule. propOrder fixes element order and lists field names, so
 * keep it aligned with any field rename.
 */
@XmlRootElement(name = "resetConditionAmount", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetConditionAmount", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "options"
})
public class ResetConditionAmount {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Sent as repeated itemIds elements. When none arrive, the list can remain null, so check it
    // before iterating.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // Marked required, like sessionId and condType, so the generated schema gives it minOccurs 1.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // An omitted counter unmarshals as 0, the int default, so omitted and 0 cannot be told apart.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // Uses CondGroupSelectionOptions, unlike the ItemSelectionOptions of removeCondition; swapping
    // the type changes the schema.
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
        // Keeps the given list reference, so later edits to it are seen here.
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
