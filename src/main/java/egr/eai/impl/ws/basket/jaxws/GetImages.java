package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetImagesOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder fixes the order sessionId, itemId, options and must name each field
 * exactly, or JAXB context creation fails.
 */
@XmlRootElement(name = "getImages", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getImages", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "options"
})
public class GetImages {

  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  @XmlElement(name = "itemId", namespace = "", required = true)
  private String itemId;
  
  // Optional block, left out of the XML when null.
  @XmlElement(name = "options", namespace = "")
  private GetImagesOptions options;
  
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
   *     returns GetImagesOptions
   */
  public GetImagesOptions getOptions() {
    return options;
  }

  /**
   *
   * @param options
   *     the value for the options property
   */
  public void setOptions(GetImagesOptions options) {
    // Stores the caller's object itself, so later changes to it show up when this request is
    // marshalled.
    this.options = options;
  }

}
