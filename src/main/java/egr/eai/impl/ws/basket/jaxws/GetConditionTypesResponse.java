/*
 * Wraps the getConditionTypes reply as a JAXB root element in the basket namespace; with field
 * access, JAXB fills and reads the private list directly and bypasses the accessors below.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ConditionType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getConditionTypesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getConditionTypesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetConditionTypesResponse {

  /**
   * Every ConditionType in the list is written as a separate unqualified "return" element, in list
   * order.
   */
  @XmlElement(name = "return", namespace = "")
  private List<ConditionType> _return;
  
  /**
   *
   * @return
   *     returns List<ConditionType>
   */
  public List<ConditionType> getReturn() {
    // Returns the held reference, not a copy, so edits by the caller show up in this object.
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<ConditionType> _return) {
    this._return = _return;
  }

}
