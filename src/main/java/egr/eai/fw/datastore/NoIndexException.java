/*
 * Reports that no index covers one column or a set of columns, writing the column names into the
 * message as an English list.
 */
package egr.eai.fw.datastore;

import java.util.Collections;
import java.util.Set;

public final class NoIndexException extends DataStoreException {

    private static final long serialVersionUID = 1731660274257768897L;

    public NoIndexException(final Column<?> column) {
        this(Collections.singleton(column));
    }

    public NoIndexException(final Set<? extends Column<?>> columns) {
        super("no index found for %s", formatColumnNames(columns));
    }

    private static String formatColumnNames(final Set<? extends Column<?>> columns) {
        final int card = columns.size();
        if (card == 0) {
            return "empty set of columns";
        }

        final var it = columns.iterator();
        if (card == 1) {
            return "column " + it.next().getName();
        }
        final var sb = new StringBuilder();
        sb.append(it.next().getName());
        // Runs card minus two times, leaving the last name for the " and " join; for a, b, c it
        // appends ", b" once, then " and c".
        for (int i = card - 2; i > 0; --i) {
            sb.append(", ").append(it.next().getName());
        }
        sb.append(" and ").append(it.next().getName());
        return sb.toString();
    }
}
