/*
 * Numeric object that holds a double, with mutable access through setValue and getValue. Its int
 * view rounds and clamps the value.
 */
package egr.generic;

public final class GFloatObj extends GNumberObj {

 public GFloatObj() {
  m_value = 0;
 }

 public GFloatObj(double value) {
  m_value = value;
 }

 @Override
 public GFloatObj clone() {
  return new GFloatObj(m_value);
 }

 @Override
 public String toString() {
  return Double.toString(m_value);
 }

 @Override
 public boolean equals(Object that) {
  if (!(that instanceof GFloatObj)) {
   return false;
  }
  return m_value == ((GFloatObj) that).m_value;
 }

 @Override
 public int hashCode() {
  long v = Double.doubleToLongBits(m_value);
  return 7 * 97 + ((int) v ^ (int) (v >>> 32));
 }

 @Override
 public int getIntValue() {
  // Rounds half up: 2.5 gives 3 and -2.5 gives -2. Results outside the int range are clamped, and
  // NaN fails both comparisons and casts to 0.
  double I = Math.floor(m_value + 0.5);
  if (I < Integer.MIN_VALUE) {
   return Integer.MIN_VALUE;
  }
  if (I > Integer.MAX_VALUE) {
   return Integer.MAX_VALUE;
  }
  return (int) I;
 }

 @Override
 public double getFloatValue() {
  return m_value;
 }

 // PUBLIC METHODS

 public void setValue(double value) {
  m_value = value;
 }

 public double getValue() {
  return m_value;
 }

 // DATA

 private double m_value;
}
