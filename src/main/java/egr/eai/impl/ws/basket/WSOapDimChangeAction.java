/*
 * Converts a DimChangeAction into a JAXB action that carries the shared action fields and a list
 * of converted dimension changes. The no-argument constructor used by JAXB starts with an empty
 * list.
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
@XmlType(name = "OAPDimChangeAction")
public final class WSOapDimChangeAction extends WSOapAction {

  /** @see DimChangeAction#getDimChanges() */
  @XmlElement
  public List<WSOapDimChange> dimChanges;

  {
    this.dimChanges = new ArrayList<>();
  }

  /** Constructs an empty instance of this class. */
  public WSOapDimChangeAction() {
  }

  /** @see WSOapAction#WSOapAction(Action) */
  WSOapDimChangeAction(DimChangeAction action) {
    super(action);
    // Each DimChange goes through WSOapDimChange's converting constructor, and the source order is
    // kept.
    this.dimChanges = Immutable.map(action.getDimChanges(), WSOapDimChange::new);
  }

}
