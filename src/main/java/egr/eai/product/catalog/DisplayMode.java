/*
 * Display modes that decide whether a node shows, based on its Visibility flags. Each mode maps to
 * one rule in checkVisibility.
 */
package egr.eai.product.catalog;

import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DisplayMode")
public enum DisplayMode {
  Undefined,
  All,
  Planning2D,
  Planning3D,
  Configuration,
  CAD,
  AllVisible,
  AllVisibleBasket;

  /**
   * Example: flags holding Configuration and NotBasket pass CAD but fail Configuration. Planning2D
   * and Planning3D each need Planning plus the matching dimension bit.
   */
  public boolean checkVisibility(final Flags<Visibility> flags) {
    switch (this) {
      case Undefined:
        throw new IllegalStateException("cannot check visibility for display mode 'Undefined'");
      case All:
        return true;
      case Planning2D:
        return flags.isSet(Visibility.Planning) && flags.isSet(Visibility.TwoDim);
      case Planning3D:
        return flags.isSet(Visibility.Planning) && flags.isSet(Visibility.ThreeDim);
      case Configuration:
        return flags.isSet(Visibility.Configuration) && !flags.isSet(Visibility.NotBasket);
      case CAD:
        return flags.isSet(Visibility.Configuration);
      case AllVisible:
        // AllVisible uses flags.test with Visibility.All, whereas the other modes check single
        // bits with isSet. AllVisibleBasket also excludes NotBasket.
        return flags.test(Visibility.All);
      case AllVisibleBasket:
        return flags.test(Visibility.All) && !flags.isSet(Visibility.NotBasket);
      // Reached only if a constant is added without its own case.
      default:
        throw new AssertionError(this);
    }
  }
}
