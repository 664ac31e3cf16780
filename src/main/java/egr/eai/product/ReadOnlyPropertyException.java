/*
 * Exception for a property that cannot be written: both constructors build the message "read-only
 * property: <id> (<why>)" and pass the property id on to the parent exception.
 */
package egr.eai.product;

import static java.lang.String.format;

public class ReadOnlyPropertyException extends PropertyException {
    private static final long serialVersionUID = 5667441408775981749L;

    public ReadOnlyPropertyException(final PropId propId, final String why) {
        super(format("read-only property: %s (%s)", propId, why), propId);
    }

    public ReadOnlyPropertyException(final Throwable cause, final PropId propId, final String why) {
        super(cause, format("read-only property: %s (%s)", propId, why), propId);
    }
}
