/*
 * An Index that can feed its name, columns and uniqueness into a Checksum in a fixed order.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Index;
import egr.eai.fw.datastore.IndexColumn;
import egr.epr.Checksum;

import java.util.List;

/**
 * Implementation of {@link Index} with the additional ability of
 * canonically updating a checksum digest.
 */
public final class IndexData extends Index
{
    /**
     * Name given to the primary key index.
     */
    static final String  PRIMARY_KEY_INDEX_NAME = "$primary_key";


    IndexData(String name, List<IndexColumn> columns, boolean unique)
    {
        super(name, columns, unique);
    }


    void updateChecksum(Checksum cs)
    {
        // canonical representation: starts with tag 0
        cs.updateInt16((short)0);
        // Tag 0 first, then the name, the same opening SchemaData uses for its own digest.
        cs.updateUTF8(getName());

        final List<IndexColumn> cols = getIndexColumns();
        cs.updateInt16((short)cols.size());
        for (IndexColumn col: cols) {
            cs.updateUTF8(col.getName());

            // Flags per column: bit 0 for ascending, bit 1 for nulls-first; a descending,
            // nulls-first column gives 2.
            int bits = 0;
            if (col.isAscending()) bits |= 0x01;
            if (col.isNullsFirst()) bits |= 0x02;
            cs.update(bits);
        }

        int bits = 0;
        // Closing flags: bit 0 is set when the index is unique.
        if (isUnique()) bits |= 0x01;
        cs.update(bits);
    }
}
