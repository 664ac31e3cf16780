/*
 * Converts GeneralInfo into a JAXB object that holds the needsOFML flag and the minimum and
 * maximum bounds vectors. The instance initializer gives the no-argument constructor used by JAXB
 * non-null values for both required bounds elements.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.GeneralInfo;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPGeneralInfo")
public final class WSOapGeneralInfo {

  @XmlAttribute
  public boolean needsOFML;

  @XmlElement(required = true)
  public WSVector3 boundsMin;

  @XmlElement(required = true)
  public WSVector3 boundsMax;

  @XmlAttribute
  public String preview;

  {
    this.boundsMin = new WSVector3();
    this.boundsMax = new WSVector3();
  }

  public WSOapGeneralInfo() {
  }

  private WSOapGeneralInfo(final GeneralInfo generalInfo) {
    this.needsOFML = generalInfo.isNeedingOFML();
    // WSVector3.convert is given each bound separately. Any null it returns replaces the defaults
    // that the initializer set earlier.
    this.boundsMin = WSVector3.convert(generalInfo.getBoundMin());
    this.boundsMax = WSVector3.convert(generalInfo.getBoundMax());
  }

  /**
   * Converts a {@link GeneralInfo} to a {@link WSOapGeneralInfo}.
   * <p>
   * This method returns <code>null</code> if {@code generalInfo} is
   * <code>null</code>.
   */
  static WSOapGeneralInfo convert(final GeneralInfo generalInfo) {
    // A null GeneralInfo gives null. WSOapArticleData passes that on to its required generalInfo
    // element.
    return (generalInfo == null ? null : new WSOapGeneralInfo(generalInfo));
  }

}
