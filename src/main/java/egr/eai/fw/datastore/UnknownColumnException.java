/*
 * Reports a name a table lacks, giving both, e.g. unknown column 'x' in table 't'.
 */
package egr.eai.fw.datastore;

public class UnknownColumnException extends SchemaException {

    private static final long serialVersionUID = 1249061824525500388L;

    public UnknownColumnException(final Table table, final String name) {
        super("unknown column '%s' in table '%s'", name, table.getName());
    }
}
