/*
 * JAXB root element for the getItemFields reply, holding ItemField results as a list that JAXB
 * reads and writes through the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemField;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetItemFieldsResponse {

  /**
   * Each ItemField is written as its own unqualified "return" element in list order; the element
   * is optional.
   */
  @XmlElement(name = "return", namespace = "")
  private List<ItemField> _return;
  
  /**
   *
   * @return
   *     returns List<ItemField>
   */
  public List<ItemField> getReturn() {
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<ItemField> _return) {
    // Stores the caller's list by reference, so later changes to it show in this object.
    this._return = _return;
  }

}
