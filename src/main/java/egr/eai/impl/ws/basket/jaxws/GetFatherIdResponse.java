/*
 * JAXB root element for the getFatherId reply, whose one string result JAXB reads and writes
 * straight through the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getFatherIdResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFatherIdResponse", namespace = "http://basket.ws.eai.egr/")
public class GetFatherIdResponse {

  /**
   * Marked required for the schema, as a "return" element with no namespace; the underscore is
   * there because return is a Java keyword.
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
