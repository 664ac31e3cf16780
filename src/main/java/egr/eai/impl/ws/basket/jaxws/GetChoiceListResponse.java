/*
 * Carries the reply of the getChoiceList operation as a JAXB root element in the basket namespace,
 * holding a list of PropertyValue entries that JAXB reads and writes through the private field
 * rather than the getter and setter.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PropertyValue;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getChoiceListResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getChoiceListResponse", namespace = "http://basket.ws.eai.egr/")
public class GetChoiceListResponse {

  /**
   * Each list entry maps to its own unqualified "return" element, and the Java name takes an
   * underscore because return is a keyword.
   */
  @XmlElement(name = "return", namespace = "")
  private List<PropertyValue> _return;
  
  /**
   *
   * @return
   *     returns List<PropertyValue>
   */
  public List<PropertyValue> getReturn() {
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<PropertyValue> _return) {
    this._return = _return;
  }

}
