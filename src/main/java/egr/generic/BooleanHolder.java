/*
 * Mutable box holding one boolean in a public field.
 */
package egr.generic;

public class BooleanHolder {
    public boolean value;

    public BooleanHolder() {
    }

    public BooleanHolder (final boolean value) {

        this.value = value;
    }
}
