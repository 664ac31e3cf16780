package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder fixes the XML sequence from sessionId to options, and its entries
 * name fields, so renames must be repeated here.
 */
@XmlRootElement(name = "removeCondition", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeCondition", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "options"
})
public class RemoveCondition {

    // Child elements use the empty namespace, unlike the root element, so they are unqualified on
    // the wire.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // ppName and condType are mandatory in the generated schema, while itemIds and options are
    // optional.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // Primitive int, so an absent counter element leaves 0, which cannot be told apart from an
    // explicit 0.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // This takes ItemSelectionOptions, while the reset rule and amount requests take
    // CondGroupSelectionOptions; the two types are not interchangeable.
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
