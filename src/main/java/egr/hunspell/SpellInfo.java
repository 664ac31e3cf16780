/*
 * Mutable boolean flags gathered while checking a word, and clear resets every flag to false for
 * reuse. clone returns a field-by-field copy that is independent because all fields are
 * primitives; the CloneNotSupportedException path cannot occur because the class implements
 * Cloneable.
 */
package egr.hunspell;

final class SpellInfo
    implements Cloneable
{
    boolean compound;
    boolean forbidden;
    boolean capitalized;
    boolean origCap;
    boolean warn;
    boolean compound_2;
    boolean bestSuggestions;

    void clear() {
        compound        = false;
        forbidden       = false;
        capitalized     = false;
        origCap         = false;
        warn            = false;
        compound_2      = false;
        bestSuggestions = false;
    }

    // Cloneable

    @Override
    public SpellInfo clone() {
        try {
            return (SpellInfo)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
