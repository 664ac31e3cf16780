package egr.eai.product.catalog;

import javax.xml.bind.annotation.XmlType;

/**
 * Method-call types are used to specify the method call whose information is
 * given in the record corresponding to some catalog item.
 */
@XmlType(name="MethodCallType")
public enum MethodCallType {
  Instance,
  Class;

  /**
   * Cached once, since values() returns a new array on every call.
   */
  private static final MethodCallType[] s_values = MethodCallType.values();

  /**
   * Looks up and returns a MethodCallType instance for a given ordinal value.
   * The ordinal value corresponds to its declaration order for the enum
   * constant within the enum declaration.
   *
   * @param ordinal
   * @return a MethodCallType for that ordinal value - null if the ordinal
   *         value does not exist
   * @see #ordinal()
   */
  public static MethodCallType fromOrdinal(int ordinal) {
    try {
      // Instance is 0 and Class is 1. Any other ordinal, including negatives, yields null, and
      // reordering the constants changes these ordinals.
      return s_values[ordinal];
    } catch (ArrayIndexOutOfBoundsException ex) {
      return null;
    }
  }
}
