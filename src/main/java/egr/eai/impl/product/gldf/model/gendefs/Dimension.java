/*
 * Abstract base for integer elements that must be at least 1; because isValidValue is final,
 * subclasses cannot change that range.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLIntElement;

public abstract class Dimension extends XMLIntElement {
    @Override
    protected final boolean isValidValue(final int value) {
        return (value >= 1);
    }
}
