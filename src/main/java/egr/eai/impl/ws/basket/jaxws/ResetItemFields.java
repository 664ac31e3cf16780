package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder gives the wire sequence sessionId, itemIds, columnId, data, options. Its entries are
 * field names and must follow any rename.
 */
@XmlRootElement(name = "resetItemFields", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetItemFields", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "columnId",
    "data",
    "options"
})
public class ResetItemFields {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Repeated element per id. If none are sent, this may be left null.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // A single column per request, unlike the list of item ids, and marked required in the schema.
    @XmlElement(name = "columnId", namespace = "", required = true)
    private String columnId;
    // Optional plain string, so an omitted data element leaves null, not an empty string.
    @XmlElement(name = "data", namespace = "")
    private String data;
    // Uses ItemSelectionOptions and may be null when omitted.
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
    public String getColumnId() {
        return this.columnId;
    }

    /**
     * 
     * @param columnId
     *     the value for the columnId property
     */
    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getData() {
        return this.data;
    }

    /**
     * 
     * @param data
     *     the value for the data property
     */
    public void setData(String data) {
        // Stored as given, with no trimming or conversion here.
        this.data = data;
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
