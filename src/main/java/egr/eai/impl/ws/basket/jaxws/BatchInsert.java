package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBatchInsertOptions;
import egr.eai.impl.ws.basket.WSInsertTask;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code batchInsert}.
 */
@XmlRootElement(name = "batchInsert", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "batchInsert", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "tasks",
    "options"
})
public class BatchInsert {

    // Elements appear as sessionId, tasks, options, per propOrder. required on sessionId only
    // shapes the generated schema, so a request without it unmarshals with a null sessionId.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // tasks repeats without a wrapper, so three tasks arrive as three tasks elements, in document
    // order. If no tasks element is sent, the field is null, not empty.
    @XmlElement(name = "tasks", namespace = "")
    private List<WSInsertTask> tasks;
    // options may be omitted and then stays null.
    @XmlElement(name = "options", namespace = "")
    private WSBatchInsertOptions options;

    /**
     * Liefert den Wert der sessionId-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Legt den Wert der sessionId-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the tasks property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<WSInsertTask> getTasks() {
        // The live field is returned, so edits to it change the marshalled request.
        return this.tasks;
    }

    /**
     * Legt den Wert der tasks-Eigenschaft fest.
     *
     * @param value allowed object is {@link List }.
     */
    public void setTasks(List<WSInsertTask> value) {
        this.tasks = value;
    }

    /**
     * Liefert den Wert der options-Eigenschaft.
     *
     * @return possible object is {@link WSBatchInsertOptions }
     */
    public WSBatchInsertOptions getOptions() {
        return options;
    }

    /**
     * Legt den Wert der options-Eigenschaft fest.
     *
     * @param value allowed object is {@link WSBatchInsertOptions }
     */
    public void setOptions(WSBatchInsertOptions value) {
        this.options = value;
    }

}
