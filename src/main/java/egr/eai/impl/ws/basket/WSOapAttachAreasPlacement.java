package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.AttachAreasPlacement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see AttachAreasPlacement
 */
@XmlType(name = "OAPAttachAreasPlacement", propOrder = { "referenceObject", "refObjectAttachAreaIds", "newObjectAttachAreaId" })
public final class WSOapAttachAreasPlacement extends WSOapPlacement {

  /** @see AttachAreasPlacement#getReferenceObject() */
  @XmlElement(required = true)
  public WSOapObjectDefinition referenceObject;

  /** @see AttachAreasPlacement#getRefObjectAttachAreaIds() */
  @XmlElement
  public List<String> refObjectAttachAreaIds;

  /** @see AttachAreasPlacement#getNewObjectAttachAreaId() */
  @XmlElement(required = true)
  public String newObjectAttachAreaId;

  {
    // The required reference object and new-object area id start non-null, so a JAXB-made instance
    // can be read without null checks.
    this.referenceObject = new WSOapObjectDefinition();
    this.refObjectAttachAreaIds = new ArrayList<String>();
    this.newObjectAttachAreaId = "";
  }

  /** Constructs an empty instance of this class. */
  public WSOapAttachAreasPlacement() {
  }

  /**
   * Constructs an instance of this class as a copy of the given
   * {@link AttachAreasPlacement}.
   */
  WSOapAttachAreasPlacement(AttachAreasPlacement source) {
    // The base placement fields are set first by the superclass constructor. Only the attach-area
    // fields are filled here.
    super(source);
    this.referenceObject = WSOapObjectDefinition.convert(source.getReferenceObject());
    // The ids are taken from the source list as they are.
    this.refObjectAttachAreaIds = source.getRefObjectAttachAreaIds();
    this.newObjectAttachAreaId = source.getNewObjectAttachAreaId();
  }

}
