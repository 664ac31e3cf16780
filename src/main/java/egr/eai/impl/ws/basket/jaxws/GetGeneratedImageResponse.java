/*
 * JAXB root element for the getGeneratedImage reply, carrying one string result that JAXB binds
 * through the private field, not the accessors.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getGeneratedImageResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGeneratedImageResponse", namespace = "http://basket.ws.eai.egr/")
public class GetGeneratedImageResponse {

  /**
   * A required, unqualified "return" element; the setter stores whatever it is given, including
   * null.
   */
  @XmlElement(name = "return", namespace = "", required = true)
  private String _return;
  
  /**
   *
   * @return
   *     returns String
   */
  public String getReturn() {
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(String _return) {
    this._return = _return;
  }

}
