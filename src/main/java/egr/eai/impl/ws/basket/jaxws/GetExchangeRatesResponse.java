/*
 * JAXB root element for the getExchangeRates reply, holding the WSExchangeRate results as a list
 * that JAXB binds through the field directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSExchangeRate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getExchangeRatesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getExchangeRatesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetExchangeRatesResponse {

  /**
   * Each rate becomes its own unqualified "return" element, kept in list order; the element is
   * optional, so a reply with zero rates is valid.
   */
  @XmlElement(name = "return", namespace = "")
  private List<WSExchangeRate> _return;
  
  /**
   *
   * @return
   *     returns List<WSExchangeRate>
   */
  public List<WSExchangeRate> getReturn() {
    return _return;
  }

  /**
   *
   * @param _return
   *     the value for the _return property
   */
  public void setReturn(List<WSExchangeRate> _return) {
    this._return = _return;
  }

}
