/*
 * Converts ActionResult objects, the outcome of running an action, into JAXB objects for the web
 * service response. A static convert turns one result into a WSOapActionResult, or null for a null
 * input, and an overload converts a whole list. The private constructor copies the id and state,
 * converts the nested action, position and rotation through their own convert methods, and turns
 * each list of basket item ids into strings. The instance initializer gives the no-argument
 * constructor used by JAXB non-null values for the required attributes.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.ofml.OFMLException;
import egr.eai.product.oap.ActionResult;
import egr.eai.product.oap.ActionState;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see ActionResult
 */
@XmlType(name = "OAPActionResult", propOrder = { "actionData", "objects", "referenceObject", "newObjectPosition", "newObjectRotation", "addedItems", "removedItems", "movedItems", "updatedItems" })
public final class WSOapActionResult {

  /** @see ActionResult#getActionId() */
  @XmlAttribute(required = true)
  public String id;

  /** @see ActionResult#getState() */
  @XmlAttribute(required = true)
  public ActionState state;

  /** @see ActionResult#getActionData() */
  @XmlElement
  public WSOapAction actionData;

  /** @see ActionResult#getObjects() */
  @XmlElement
  public List<String> objects;

  /** @see ActionResult#getReferenceObject() */
  @XmlElement
  public String referenceObject;

  /** @see ActionResult#getNewObjectPosition() */
  @XmlElement
  public WSVector3 newObjectPosition;

  /** @see ActionResult#getNewObjectRotation() */
  @XmlElement
  public WSRotation newObjectRotation;

  /** @see ActionResult#getAddedItems() */
  @XmlElement
  public List<String> addedItems;

  /** @see ActionResult#getRemovedItems() */
  @XmlElement
  public List<String> removedItems;

  /** @see ActionResult#getMovedItems() */
  @XmlElement
  public List<String> movedItems;

  /** @see ActionResult#getUpdatedItems() */
  @XmlElement
  public List<String> updatedItems;

  {
    // An instance initializer runs before either constructor body, so these defaults hold only for
    // the no-argument constructor; the converting constructor overwrites them.
    this.id = "";
    this.state = ActionState.Disabled;
    this.objects = new ArrayList<>();
  }

  public WSOapActionResult() {
  }

  // Reached only through convert, which has already excluded a null result.
  private WSOapActionResult(ConversionContext context, ActionResult results) throws DataRegistrationException, OFMLException {
    this.id = results.getActionId();
    this.state = results.getState();
    this.actionData = WSOapAction.convert(context, results.getActionData());
    // The list returned by results is stored directly; this constructor makes no copy of it.
    this.objects = results.getObjects();

    final String refObj = results.getReferenceObject();
    // getReferenceObject must not return null, because isEmpty is called on it. An empty reference
    // becomes null so that the optional element is left out.
    this.referenceObject = (refObj.isEmpty() ? null : refObj);

    this.newObjectPosition = WSVector3.convert(results.getNewObjectPosition());
    this.newObjectRotation = WSRotation.convert(results.getNewObjectRotation());

    // Every basket item id is written as the string its toString gives, and the one mapper is
    // shared by all four item lists.
    final Function<BItemId, String> itemIdMapper = (BItemId itemId) -> (itemId.toString());
    this.addedItems = Immutable.map(results.getAddedItems(), itemIdMapper);
    this.removedItems = Immutable.map(results.getRemovedItems(), itemIdMapper);
    this.movedItems = Immutable.map(results.getMovedItems(), itemIdMapper);
    this.updatedItems = Immutable.map(results.getUpdatedItems(), itemIdMapper);
  }

  /**
   * Converts an {@link ActionResult} to a {@link WSOapActionResult}.
   * <p>
   * This method returns <code>null</code> if {@code results} is <code>null</code>.
   */
  static WSOapActionResult convert(final ConversionContext context, final ActionResult results) throws DataRegistrationException, OFMLException {
    return (results == null ? null : new WSOapActionResult(context, results));
  }

  /** Converts a list of {@link ActionResult} to a list of {@link WSOapActionResult}. */
  static List<WSOapActionResult> convert(final ConversionContext context, final List<ActionResult> actionResults) throws DataRegistrationException, OFMLException {
    // Every entry produces one output slot, so count always ends equal to the input size. A null
    // ActionResult in the input becomes a null entry in the output, because the single-result
    // convert returns null for it.
    final WSOapActionResult[] converted = new WSOapActionResult[actionResults.size()];
    int count = 0;
    for (final ActionResult results : actionResults) {
      converted[count++] = convert(context, results);
    }
    return (Immutable.wrap(converted, count));
  }

}
