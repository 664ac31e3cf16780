/*
 * JAXB root element for the getItemAppData reply, holding a list of strings bound by JAXB through
 * the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
public class GetItemAppDataResponse {

  /**
   * Nillable, so a null entry in the list is written as a "return" element marked xsi:nil rather
   * than dropped, which keeps the positions of the other entries intact.
   */
  @XmlElement(name = "return", namespace = "", nillable = true)
  private List<String> _return;
  
  /**
   *
   * @return
   *     returns List<String>
   */
  public List<String> getReturn() {
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<String> _return) {
    this._return = _return;
  }

}
