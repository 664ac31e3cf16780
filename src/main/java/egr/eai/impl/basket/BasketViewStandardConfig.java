package egr.eai.impl.basket;

import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.ViewId;

/**
 * The implementation of the standard view / default view configuration.
 */
final class BasketViewStandardConfig extends BasketViewConfig
{
  /**
   * The shared standard view id, so lookups by STANDARD_VIEW_ID resolve to this configuration.
   */
  static final ViewId ID = IBasketViewConfig.STANDARD_VIEW_ID;

  //===========================================================================

  /**
   * Constructor.
   */
  BasketViewStandardConfig(BasketConfig bslCfg)
  {
    // Every instance carries the same fixed id, so one basket configuration has only one standard
    // view id.
    super(bslCfg, ID);
  }

  //===========================================================================
  // IBasketViewConfig implementation
  //===========================================================================

  /**
   * Returns true if the view configuration is "editable",
   * which means that the attributes of the view may be changed.
   */
  @Override public boolean isViewConfigEditable()
  {
    return false; // standard view config cannot be edited
  }

  //===========================================================================

  /**
   * Returns true if the view can be deleted from its parent basket.
   */
  @Override public boolean isViewRemovable()
  {
    return false; // standard view config cannot be removed
  }
}
