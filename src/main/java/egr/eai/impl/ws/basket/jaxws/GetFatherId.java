package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder fixes sessionId, itemId, viewId as the wire order and must match the
 * field names exactly.
 */
@XmlRootElement(name = "getFatherId", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFatherId", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "viewId"
})
public class GetFatherId {

  // Required only in the schema. Without validation, a missing value still arrives as null.
  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  @XmlElement(name = "itemId", namespace = "", required = true)
  private String itemId;
  
  // The only optional element here: it is omitted when null, and it is null when the caller sent
  // none.
  @XmlElement(name = "viewId", namespace = "")
  private String viewId;
  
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
   *     returns String
   */
  public String getItemId() {
    return itemId;
  }

  /**
   *
   * @param itemId
   *     the value for the itemId property
   */
  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /**
   *
   * @return
   *     returns String
   */
  public String getViewId() {
    return viewId;
  }

  /**
   *
   * @param viewId
   *     the value for the viewId property
   */
  public void setViewId(String viewId) {
    this.viewId = viewId;
  }

}
