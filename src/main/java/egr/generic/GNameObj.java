/*
 * Mutable name object that wraps a string. The constructor and setValue both reject with
 * IllegalArgumentException any value that Strings.gIsNullOrEmpty flags, and equality compares the
 * strings case-sensitively.
 */
package egr.generic;

public final class GNameObj extends GObject {

 public GNameObj(String name) {
  if (Strings.gIsNullOrEmpty(name)) {
   throw new IllegalArgumentException("null or empty name");
  }
  m_value = name;
 }

 @Override
 public GNameObj clone() {
  return new GNameObj(m_value);
 }

 @Override
 public String toString() {
  return m_value;
 }

 @Override
 public boolean equals(Object other) {
  if (!(other instanceof GNameObj)) {
   return false;
  }
  String value = m_value;
  String otherValue = ((GNameObj) other).m_value;
  return value.equals(otherValue);
 }

 @Override
 public int hashCode() {
  return 7 * 13 + m_value.hashCode();
 }

 // PUBLIC METHODS

 public void setValue(String name) {
  if (Strings.gIsNullOrEmpty(name)) {
   throw new IllegalArgumentException("null or empty name");
  }
  m_value = name;
 }

 public String getValue() {
  return m_value;
 }

 // DATA

 private String m_value;
}
