package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for getConfigDependentMedia. propOrder sets the element order on the wire and
 * must name every bound field exactly, or JAXB context creation fails.
 */
@XmlRootElement(name = "getConfigDependentMedia", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getConfigDependentMedia", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "mediaType",
    "filter",
    "preferences"
})
public class GetConfigDependentMedia {

  // All five elements are marked required, which only shapes the generated schema. Without
  // validation, missing ones unmarshal as null.
  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  @XmlElement(name = "itemId", namespace = "", required = true)
  private String itemId;
  
  @XmlElement(name = "mediaType", namespace = "", required = true)
  private String mediaType;
  
  // Field access means JAXB writes the fields directly, so logic added to these setters would not
  // run during unmarshalling.
  @XmlElement(name = "filter", namespace = "", required = true)
  private String filter;
  
  @XmlElement(name = "preferences", namespace = "", required = true)
  private String preferences;
  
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
  public String getMediaType() {
    return mediaType;
  }

  /**
   *
   * @param mediaType
   *     the value for the mediaType property
   */
  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }

  /**
   *
   * @return
   *     returns String
   */
  public String getFilter() {
    return filter;
  }

  /**
   *
   * @param filter
   *     the value for the filter property
   */
  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   *
   * @return
   *     returns String
   */
  public String getPreferences() {
    return preferences;
  }

  /**
   *
   * @param preferences
   *     the value for the preferences property
   */
  public void setPreferences(String preferences) {
    this.preferences = preferences;
  }

}
