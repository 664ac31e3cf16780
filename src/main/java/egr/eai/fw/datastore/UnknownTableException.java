/*
 * Reports a table name the schema does not know, quoting it in parentheses.
 */
package egr.eai.fw.datastore;

public class UnknownTableException extends SchemaException {

    private static final long serialVersionUID = -2058066505640029739L;

    public UnknownTableException(final String name) {
        super("unknown table name (%s)", name);
    }
}
