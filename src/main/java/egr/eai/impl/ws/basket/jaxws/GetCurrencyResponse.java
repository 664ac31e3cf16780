/*
 * JAXB root element for the getCurrency reply, carrying one string in an unqualified "return"
 * element that JAXB reads and writes through the field.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCurrencyResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCurrencyResponse", namespace = "http://basket.ws.eai.egr/")
public class GetCurrencyResponse {

  /**
   * Required in the schema, so a reply is expected to hold a return element; the underscore avoids
   * the Java keyword.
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
