/*
 * Converts a DimChangeAction into a JAXB action whose dimChanges list holds one WSOapDimChange for
 * each source change. It has the same fields and conversion as WSOapDimChangeAction, but is
 * published under a separate XML type name.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.DimChangeAction;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see DimChangeAction
 */
@XmlType(name = "OAPDimChange2Action")
public final class WSOapDimChange2Action extends WSOapAction {

  /** @see DimChangeAction#getDimChanges() */
  @XmlElement
  public List<WSOapDimChange> dimChanges;

  {
    this.dimChanges = new ArrayList<>();
  }

  /** Constructs an empty instance of this class. */
  public WSOapDimChange2Action() {
  }

  /** @see WSOapAction#WSOapAction(Action) */
  WSOapDimChange2Action(DimChangeAction action) {
    super(action);
    // The constructor reference runs WSOapDimChange(DimChange) on each element, in order.
    this.dimChanges = Immutable.map(action.getDimChanges(), WSOapDimChange::new);
  }

}
