package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Parameters match removeCondition, including ItemSelectionOptions. propOrder fixes element order
 * and names fields, so it must track renames.
 */
@XmlRootElement(name = "resetQuantityRelation", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetQuantityRelation", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "options"
})
public class ResetQuantityRelation {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // One repeated itemIds element per id. If none arrive, the list may stay null.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // ppName and condType are required in the generated schema.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // The int counter falls back to 0 when the element is missing, so 0 and absence are the same
    // to the service.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // This takes ItemSelectionOptions, not the CondGroupSelectionOptions taken by the reset rule
    // and amount requests. It is optional and may be null.
    @XmlElement(name = "options", namespace = "")
    private ItemSelectionOptions options;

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
        // Stores the list reference itself, so edits the caller makes later still reach the wire.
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
     *     returns ItemSelectionOptions
     */
    public ItemSelectionOptions getOptions() {
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(ItemSelectionOptions options) {
        this.options = options;
    }

}
