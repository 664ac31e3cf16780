package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.DeleteObjectAction;

import javax.xml.bind.annotation.XmlType;

/**
 * @see DeleteObjectAction
 */
@XmlType(name = "OAPDeleteObjectAction")
public final class WSOapDeleteObjectAction extends WSOapAction {

  /** Constructs an empty instance of this class. */
  public WSOapDeleteObjectAction() {
  }

  /** @see WSOapAction#WSOapAction(Action) */
  WSOapDeleteObjectAction(DeleteObjectAction source) {
    // Carries no fields beyond those of WSOapAction.
    super(source);
  }

}
