/*
 * JAXB root element for the getConfigDependentMedia reply, holding one ConfigDependentMediaInfo
 * that is marshalled as a nested unqualified "return" element and bound through the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ConfigDependentMediaInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getConfigDependentMediaResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getConfigDependentMediaResponse", namespace = "http://basket.ws.eai.egr/")
public class GetConfigDependentMediaResponse {

  /**
   * Not marked required, so the schema lets a reply omit the return element entirely.
   */
  @XmlElement(name = "return", namespace = "")
  private ConfigDependentMediaInfo _return;
  
  /**
   *
   * @return
   *     returns ConfigDependentMediaInfo
   */
  public ConfigDependentMediaInfo getReturn() {
    // Hands back the stored object itself, so changes made through it affect this reply.
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(ConfigDependentMediaInfo _return) {
    this._return = _return;
  }

}
