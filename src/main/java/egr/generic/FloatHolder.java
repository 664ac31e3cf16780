/*
 * Mutable box that holds one float in a public field, which callers read and write directly.
 */
package egr.generic;

public class FloatHolder {

 public FloatHolder() {
 }

 public FloatHolder(float value) {
  this.value = value;
 }

 public float value;

}
