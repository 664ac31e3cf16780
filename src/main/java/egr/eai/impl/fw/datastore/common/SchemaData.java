/*
 * Immutable schema made of a table list plus an exact-name lookup map, built either directly or by
 * parse. parse reads text of the form SCHEMA name { TABLE ... } ; through a Tokenizer and passes
 * each table to TableBuilder. getUUID derives an identifier on first use and caches it. The
 * identifier is an MD5 digest of the schema name and the sorted per-table checksums, so it depends
 * on the schema's content but not on the order of its tables.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.SyntaxException;
import egr.eai.fw.datastore.UnknownTableException;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public final class SchemaData extends AbstractSchema
{
    private final ImmutableList<TableData<?>> m_tables;
    private final Map<String, TableData<?>> m_tableMap;

    /**
     * Cached without synchronization; concurrent first calls may each compute it, but they all get
     * the same value from the same content.
     */
    private UUID m_id;

    static final Comparator<byte[]> CHECKSUM_COMPARATOR;

    static
    {
        // lexicographic order of signed bytes, shorter arrays first on a common prefix:
        CHECKSUM_COMPARATOR = (l, r) -> {
            final int m = l.length, n = r.length;
            final int k = Math.min(m, n);
            for (int i=0; i < k; ++i) {
                int cmp = Byte.compare(l[i], r[i]);
                if (cmp != 0) return cmp;
            }
            return m == n ? 0 : (m < n ? -1 : 1);
        };
    }


    ///////////////
    // package: //
    //////////////

    SchemaData(String name, List<TableData<?>> tableData)
    {
        super(name);
        // Asserts that names are distinct using case-sensitive equals; parse already enforces
        // uniqueness ignoring case.
        assert tableData.stream().allMatch(t -> tableData.stream().allMatch(o -> t == o || !t.getName().equals(o.getName())));

        m_tables = Immutable.copy(tableData);
        // Keyed by exact name, so getTable is case-sensitive.
        m_tableMap = buildTableMap(tableData);
    }


    //////////////
    // public: //
    /////////////

    @Override
    public ImmutableList<TableData<?>> getTables()
    {
        return m_tables;
    }

    @Override
    public TableData<?> getTable(String name)
        throws UnknownTableException
    {
        TableData<?> tableData = m_tableMap.get(name);
        // A missing name, null included, throws UnknownTableException instead of returning null.
        if (tableData == null) throw new UnknownTableException(name);
        return tableData;
    }


    @Override
    public UUID getUUID()
    {
        UUID result = m_id;
        if (result == null) {
            // derive from the actual meta data:
            result = computeIdentifier();
            m_id = result;
        }
        return result;
    }


    static SchemaData parse(CharacterIterator input, boolean strict)
        throws SyntaxException
    {
        Tokenizer tok = new Tokenizer(input, strict);

        // SCHEMA {...}
        if (!tok.keyword().equals("SCHEMA")) {
            throw tok.newSyntaxException("'SCHEMA' expected");
        }
        String name = tok.identifier("schema name");

        tok.consume('{');
        List<TableData<?>> tds = new ArrayList<>();
        // table names must be unique (case-insensitively):
        Predicate<String> unique = tableName -> tds.stream().noneMatch(t -> t.getName().equalsIgnoreCase(tableName));
        // Reads tables until the closing brace; each must start with TABLE, and a ';' must follow
        // the brace.
        while (!tok.tryConsume('}')) {
            if (!tok.keyword().equals("TABLE")) {
                throw tok.newSyntaxException("'TABLE' expected");
            }
            tds.add(parseTable(tok, unique));
        }
        tok.consume(';');
        return new SchemaData(name, tds);
    }


    private UUID computeIdentifier()
    {
        // digest of the schema name and the sorted checksums of all tables:
        final Checksum checksum = new MDChecksum(Util.gNewMD5MessageDigest());
        checksum.updateInt16((short)0);
        checksum.updateUTF8(getName());

        // now for the sorted list of tables:
        final Checksum tcs = new MDChecksum(Util.gNewMD5MessageDigest());
        final ArrayList<byte[]> rawTableChecksums = new ArrayList<>(m_tables.size());
        for (TableData<?> table: m_tables) {
            // One digest is reused for all tables and reset before each one.
            tcs.reset();
            table.updateChecksum(tcs);
            rawTableChecksums.add(tcs.getValueBits());
        }
        // Sorting makes the identifier independent of the order in which tables are declared.
        rawTableChecksums.sort(CHECKSUM_COMPARATOR);
        checksum.updateInt32(rawTableChecksums.size());
        for (byte[] cs: rawTableChecksums) {
            checksum.update(cs);
        }

        // now build a UUID from the digest
        return UUID.nameUUIDFromBytes(checksum.getValueBits());
    }


    private static Map<String, TableData<?>> buildTableMap(List<TableData<?>> tds)
    {
        Map<String,TableData<?>> tm = new HashMap<>(tds.size());
        for (TableData<?> td: tds) {
            // A duplicate name would overwrite the earlier entry; the constructor's assertion
            // excludes that when assertions are enabled.
            tm.put(td.getName(), td);
        }
        return tm;
    }


    private static TableData<?> parseTable(Tokenizer tok, Predicate<String> tableNameValidator)
        throws SyntaxException
    {
        return new TableBuilder().parseTable(tok, tableNameValidator);
    }
}
