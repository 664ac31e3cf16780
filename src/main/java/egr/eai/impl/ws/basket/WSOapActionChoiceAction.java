/*
 * Converts an ActionChoiceAction into its JAXB form, an XML element holding a title, view type,
 * tile size and a list of converted action list items. The package-private constructor copies the
 * shared action fields through the superclass first, then fills this type's own fields. Each item
 * is converted through WSOapActionListItem.convert, which uses the ConversionContext and may drop
 * an item by returning null.
 */
package egr.eai.impl.ws.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.ActionChoiceAction;
import egr.eai.ofml.oap.ActionListItem;
import egr.eai.ofml.oap.TileSize;
import egr.eai.ofml.oap.ViewType;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see ActionChoiceAction
 */
@XmlType(name = "OAPActionChoiceAction", propOrder = { "title", "actions" })
public final class WSOapActionChoiceAction extends WSOapAction {

  /** @see ActionChoiceAction#getTitle() */
  @XmlElement
  public String title;

  /** @see ActionChoiceAction#getViewType() */
  @XmlAttribute(required = true)
  public ViewType viewType;

  /** @see ActionChoiceAction#getTileSize() */
  @XmlAttribute
  public TileSize tileSize;

  /** @see ActionChoiceAction#getActions() */
  @XmlElement
  public List<WSOapActionListItem> actions;

  /** Constructs an empty instance of this class. */
  public WSOapActionChoiceAction() {
  }

  /** @see WSOapAction#WSOapAction(Action) */
  WSOapActionChoiceAction(ConversionContext context, ActionChoiceAction action) throws DataRegistrationException, OFMLException {
    super(action);
    // The source title must not be null, since convertTitle calls isEmpty on it; an empty title
    // becomes null.
    this.title = convertTitle(action.getTitle());
    this.viewType = action.getViewType();
    this.tileSize = action.getTileSize();
    this.actions = convertActions(context, action.getActions());
  }

  /** @see #title */
  private static String convertTitle(String title) {
    // Mapping "" to null lets JAXB leave the optional title element out of the XML instead of
    // writing an empty element.
    return (title.isEmpty() ? null : title);
  }

  /** @see #actions */
  private static List<WSOapActionListItem> convertActions(ConversionContext context, List<ActionListItem> items) throws DataRegistrationException, OFMLException {
    // The array is sized for the worst case where every item converts, and count marks how many
    // slots are filled. For example, with three items where the middle one converts to null, the
    // array ends as [a, c, null] and count is 2.
    final WSOapActionListItem[] converted = new WSOapActionListItem[items.size()];
    int count = 0;
    for (final ActionListItem item : items) {
      final WSOapActionListItem tmp = WSOapActionListItem.convert(context, item);
      if (tmp != null) {
        converted[count++] = tmp;
      }
    }
    // The count is passed along with the array, so the result can cover only the filled prefix and
    // not the trailing unused slots.
    return (Immutable.wrap(converted, count));
  }

}
