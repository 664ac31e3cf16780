/*
 * Carries an XMLStreamException or XMLSchemaException out through Reader methods, which may throw
 * only IOException; callers unwrap it with rethrow.
 */
package egr.eai.util.xml;

import egr.eai.exceptions.XMLSchemaException;

import java.io.IOException;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

/**
 * An IOException that wraps an {@linkplain XMLStreamException} or
 * {@linkplain XMLSchemaException}.
 */
public class XMLReaderIOException extends IOException {

    public XMLReaderIOException(XMLStreamException x) {
        // requireNonNull rejects a null cause at construction, so rethrow receives a cause of one
        // of the two accepted types.
        super(Objects.requireNonNull(x));
    }

    public XMLReaderIOException(XMLSchemaException x) {
        super(Objects.requireNonNull(x));
    }

    public void rethrow() throws XMLStreamException, XMLSchemaException {
        // The type patterns restore the cause's checked type; default covers only a cause neither
        // constructor sets.
        switch (getCause()) {
        case XMLStreamException s:
            throw s;
        case XMLSchemaException s:
            throw s;
        default:
            throw new AssertionError(getCause());
        }
    }

    private static final long serialVersionUID = 438435734061447938L;
}
