package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetChoiceListOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for getChoiceList. propOrder fixes the child element order on the wire and must
 * name every bound field exactly, or JAXB refuses to build its context. The root is qualified by
 * the service namespace; the children are unqualified.
 */
@XmlRootElement(name = "getChoiceList", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getChoiceList", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "propClass",
    "propName",
    "options"
})
public class GetChoiceList {

  // Required only in the generated schema (minOccurs 1). Without schema validation, a missing
  // element simply leaves the field null.
  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  @XmlElement(name = "itemId", namespace = "", required = true)
  private String itemId;
  
  @XmlElement(name = "propClass", namespace = "", required = true)
  private String propClass;
  
  @XmlElement(name = "propName", namespace = "", required = true)
  private String propName;
  
  // Optional, so it is left out of the XML when null and may arrive as null.
  @XmlElement(name = "options", namespace = "")
  private GetChoiceListOptions options;
  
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
  public String getPropClass() {
    return propClass;
  }

  /**
   *
   * @param propClass
   *     the value for the propClass property
   */
  public void setPropClass(String propClass) {
    this.propClass = propClass;
  }

  /**
   *
   * @return
   *     returns String
   */
  public String getPropName() {
    return propName;
  }

  /**
   *
   * @param propName
   *     the value for the propName property
   */
  public void setPropName(String propName) {
    this.propName = propName;
  }

  /**
   *
   * @return
   *     returns GetChoiceListOptions
   */
  public GetChoiceListOptions getOptions() {
    return options;
  }

  /**
   *
   * @param options
   *     the value for the options property
   */
  public void setOptions(GetChoiceListOptions options) {
    this.options = options;
  }

}
