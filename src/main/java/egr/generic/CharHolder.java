/*
 * Mutable box for one char; callers read and write the public field directly.
 */
package egr.generic;

public class CharHolder {

    public char value;

    public CharHolder() {
        super();
    }

    public CharHolder(char c) {
        super();
        this.value = c;
    }
}
