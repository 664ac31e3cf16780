/*
 * JAXB root element for the getCurrency request, whose only content is the session id; field
 * access means JAXB binds the private field and not the accessors below.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCurrency", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCurrency", namespace = "http://basket.ws.eai.egr/")
public class GetCurrency {

  /**
   * Marked required, which makes the generated schema demand a sessionId element; the setter
   * itself accepts null.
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
