/*
 * Numeric object that holds a mutable int. Its float view is an exact widening, and equality and
 * hashing use the int value.
 */
package egr.generic;

public final class GIntegerObj extends GNumberObj {

 public GIntegerObj() {
  m_value = 0;
 }

 public GIntegerObj(int value) {
  m_value = value;
 }

 @Override
 public GIntegerObj clone() {
  return new GIntegerObj(m_value);
 }

 @Override
 public String toString() {
  return Integer.toString(m_value);
 }

 @Override
 public boolean equals(Object that) {
  if (!(that instanceof GIntegerObj)) {
   return false;
  }
  return m_value == ((GIntegerObj) that).m_value;
 }

 @Override
 public int hashCode() {
  return 11 * 97 + m_value;
 }

 @Override
 public int getIntValue() {
  return m_value;
 }

 @Override
 public double getFloatValue() {
  return m_value;
 }

 // PUBLIC METHODS

 public void setValue(int value) {
  m_value = value;
 }

 public int getValue() {
  return m_value;
 }

 // DATA

 private int m_value;
}
