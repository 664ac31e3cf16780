package egr.eai.impl.ws.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ActionListItem;
import egr.eai.util.PackageId;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see ActionListItem
 */
@XmlType(name = "OAPActionListItem", propOrder = { "action", "actionIds", "text" })
public final class WSOapActionListItem {

  /** @see ActionListItem#getAction() */
  @XmlElement
  public final WSOapAction action;

  /** @see ActionListItem#getActionIds() */
  @XmlElement
  public final List<String> actionIds;

  /** @see ActionListItem#getText() */
  @XmlElement
  public final String text;

  /** @see ActionListItem#getImageFile() */
  @XmlAttribute
  public final String imageFile;

  // No-arg constructor for JAXB. The final fields must be assigned, so they get placeholder values
  // here.
  public WSOapActionListItem() {
    this.action = new WSOapAction();
    this.actionIds = new ArrayList<String>();
    this.text = null;
    this.imageFile = null;
  }

  // Only one of action and actionIds carries content. Multi-choice clients get the ids and a null
  // action. Other clients get the resolved action and an empty id list.
  private WSOapActionListItem(final ConversionContext context, final ActionListItem item, final WSOapAction action, final ImmutableList<String> actionIds)
    throws DataRegistrationException, OFMLException {
    this.action = action;
    this.actionIds = actionIds;
    this.text = convertText(item.getText());
    this.imageFile = convertImageFile(context, item.getImageFile(), item.getPackage());
  }

  // Returns null when the entry should be dropped. This happens when item is null, when a
  // single-choice client gets anything but exactly one id, or when that id resolves to no action.
  static WSOapActionListItem convert(final ConversionContext context, final ActionListItem item)
    throws DataRegistrationException, OFMLException {
    if (item == null) { return null; }

    final List<String> actionIds = item.getActionIds();
    if (context.clientSupportsMultiActionChoice()) {
      // multi action choices are supported; just copy the list of actions
      return (new WSOapActionListItem(context, item, null, Immutable.copy(actionIds)));
    } else if (actionIds.size() != 1) {
      // action choices are not supported; actionIds should be an array of
      // length one or the entry will be skipped
      return (null);
    } else {
      // client does not support action choice; return the action
      final Action action = context.getActionListAction(actionIds.get(0));
      // An id that resolves to no action drops the whole entry.
      if (action == null) { return (null); }
      return (new WSOapActionListItem(context, item, WSOapAction.convert(context, action), Immutable.emptyList()));
    }
  }

  /** @see #text */
  private static String convertText(final String text) {
    // text must not be null. An empty text maps to null, so the element is omitted.
    return (text.isEmpty() ? null : text);
  }

  /** @see #imageFile */
  private static String convertImageFile(final ConversionContext context, Path imageFile, final PackageId ofmlPackage) {
    if (imageFile == null) {
      // image file not set
      return (null);
    } else if (!imageFile.isAbsolute()) {
      // imageFile is relative; resolve against the package's product data
      try {
        final Path productDataPath = context.getPackageManager().getPackage(ofmlPackage).getProductDataPath();
        if (productDataPath == null) {
          // package has no product data
          return (null);
        }
        imageFile = productDataPath.resolve("oap").resolve(imageFile);
      } catch (final PackageNotFoundException e) {
        // log and skip the image
        context.log().warn(e, "can't resolve action list image '%s'", imageFile);
        return (null);
      }
    }
    // Both absolute paths and resolved relative paths reach this point.
    return (context.getImageURL(imageFile, true));
  }

}
