package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.DataDefinedPlacement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see DataDefinedPlacement
 */
@XmlType(name = "OAPDataDefinedPlacement", propOrder = { "referenceObject", "attachPoint" })
public final class WSOapDataDefinedPlacement extends WSOapPlacement {

  /** @see DataDefinedPlacement#getReferenceObject() */
  @XmlElement
  public WSOapObjectDefinition referenceObject;

  /** @see DataDefinedPlacement#getOFMLAttachmentPoint() */
  @XmlAttribute
  public String attachPoint;

  /** Constructs an empty instance of this class. */
  public WSOapDataDefinedPlacement() {
  }

  /**
   * Constructs an instance of this class as a copy of the given
   * {@link DataDefinedPlacement}.
   */
  WSOapDataDefinedPlacement(DataDefinedPlacement source) {
    // The base placement fields come from the superclass. The reference object and the attach
    // point are both optional here.
    super(source);
    this.referenceObject = WSOapObjectDefinition.convert(source.getReferenceObject());
    this.attachPoint = source.getOFMLAttachmentPoint();
  }

}
