package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetItemFieldsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder fixes the wire order and must match the field names exactly, or JAXB
 * refuses to build its context.
 */
@XmlRootElement(name = "getItemFields", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemFields", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "columnIds",
    "options"
})
public class GetItemFields {

  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  // Each id is a separate itemIds element with no enclosing element. An absent list unmarshals as
  // null, not empty.
  @XmlElement(name = "itemIds", namespace = "")
  private List<String> itemIds;
  
  @XmlElement(name = "columnIds", namespace = "")
  private List<String> columnIds;
  
  @XmlElement(name = "options", namespace = "")
  private GetItemFieldsOptions options;
  
  /**
   *
   * @return
   *     returns String
   */
  public String getSessionId() {
    return sessionId;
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
    return itemIds;
  }

  /**
   *
   * @param itemIds
   *     the value for the itemIds property
   */
  public void setItemIds(List<String> itemIds) {
    // Keeps the caller's list itself rather than a copy, so later changes to it are marshalled
    // too.
    this.itemIds = itemIds;
  }

  /**
   *
   * @return
   *     returns List<String>
   */
  public List<String> getColumnIds() {
    return columnIds;
  }

  /**
   *
   * @param columnIds
   *     the value for the columnIds property
   */
  public void setColumnIds(List<String> columnIds) {
    this.columnIds = columnIds;
  }

  /**
   *
   * @return
   *     returns GetItemFieldsOptions
   */
  public GetItemFieldsOptions getOptions() {
    return options;
  }

  /**
   *
   * @param options
   *     the value for the options property
   */
  public void setOptions(GetItemFieldsOptions options) {
    this.options = options;
  }

}
