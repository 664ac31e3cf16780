/*
 * JAXB root element for the getCurrentTaxScheme request in the basket namespace; it carries only
 * the session id, bound directly through the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCurrentTaxScheme", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCurrentTaxScheme", namespace = "http://basket.ws.eai.egr/")
public class GetCurrentTaxScheme {

  /**
   * Required element with no namespace, so it appears as a plain sessionId child of the
   * getCurrentTaxScheme element.
   */
  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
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

}
