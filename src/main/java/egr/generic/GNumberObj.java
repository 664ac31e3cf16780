/*
 * Abstract base for numeric objects. Each subclass gives its value as both an int and a double,
 * and clones to the same numeric type.
 */
package egr.generic;

public abstract class GNumberObj extends GObject {

 protected GNumberObj() {
 }

 @Override
 public abstract GNumberObj clone();

 public abstract int getIntValue();

 public abstract double getFloatValue();
}
