/*
 * Kinds of catalog descriptors, with a way to map a stored ordinal back to its constant.
 */
package egr.eai.product.catalog;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DescriptorType")
public enum DescriptorType {
  Undefined,
  Keyword,
  Category,
  Designer,
  Characteristic;

  /**
   * Cached once so that fromOrdinal does not clone the values array on each call.
   */
  private static final DescriptorType[] s_values = DescriptorType.values();

  /**
   * An out-of-range ordinal, negative or 5 and above, returns null instead of throwing, so callers
   * must check the result.
   */
  public static DescriptorType fromOrdinal(final int ordinal) {
    try {
      return s_values[ordinal];
    } catch (final ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }
}
