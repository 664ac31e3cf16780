/*
 * Exception for a property id that is not known; both constructors build "unknown property: <id>"
 * and pass the id on to the parent exception.
 */
package egr.eai.product;

import static java.lang.String.format;

public class UnknownPropertyException extends PropertyException {
    private static final long serialVersionUID = -7190822413196157989L;

    public UnknownPropertyException(final PropId propId) {
        super(format("unknown property: %s", propId), propId);
    }

    public UnknownPropertyException(final Throwable cause, final PropId propId) {
        super(cause, format("unknown property: %s", propId), propId);
    }
}
