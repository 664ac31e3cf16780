/*
 * JAXB root element for the getImages reply, holding a list of WSImageInfo results bound by JAXB
 * through the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSImageInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getImagesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getImagesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetImagesResponse {

  /**
   * Each WSImageInfo becomes a separate unqualified "return" element; the element is optional, so
   * an empty reply is valid.
   */
  @XmlElement(name = "return", namespace = "")
  private List<WSImageInfo> _return;
  
  /**
   *
   * @return
   *     returns List<WSImageInfo>
   */
  public List<WSImageInfo> getReturn() {
    // Returns the stored list itself, not a copy.
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<WSImageInfo> _return) {
    this._return = _return;
  }

}
