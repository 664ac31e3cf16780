package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder puts sessionId first, then every currencies element, then active, and
 * it must match the field names.
 */
@XmlRootElement(name = "getExchangeRates", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getExchangeRates", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "currencies",
    "active"
})
public class GetExchangeRates {

  @XmlElement(name = "sessionId", namespace = "", required = true)
  private String sessionId;
  
  // Each entry is its own currencies element, with no enclosing element. A null or empty list
  // writes none.
  @XmlElement(name = "currencies", namespace = "")
  private List<String> currencies;
  
  // A Boolean, so an absent element stays null rather than reading as false.
  @XmlElement(name = "active", namespace = "")
  private Boolean active;
  
  /**
   *
   * @return
   *     returns String
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   *
   * @param sessionId
   *     the value for the sessionId property
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   *
   * @return
   *     returns List<String>
   */
  public List<String> getCurrencies() {
    return currencies;
  }

  /**
   *
   * @param currencies
   *     the value for the currencies property
   */
  public void setCurrencies(List<String> currencies) {
    this.currencies = currencies;
  }

  /**
   *
   * @return
   *     returns Boolean
   */
  public Boolean getActive() {
    return active;
  }

  /**
   *
   * @param active
   *     the value for the active property
   */
  public void setActive(Boolean active) {
    this.active = active;
  }
}
