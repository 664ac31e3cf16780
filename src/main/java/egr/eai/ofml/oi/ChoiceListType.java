package egr.eai.ofml.oi;

import egr.generic.gdr.convert.annotation.GDCType;

/**
 * The choice list type defines the different types of characteristics.
 */
@GDCType(module="egr.eai.rpc.product")
public enum ChoiceListType {
  
  /**
   * Indicates a non-characteristics entry
   */
  None,
  /**
   * Indicates a fixed list of values with single selection
   */
  FixedSingleV,
  /**
   * Indicates a fixed list of values with multi-selection
   */
  FixedMultiV,
  /**
   * Indicates an open list of values with single selection
   */
  OpenSingleV;
  
}
