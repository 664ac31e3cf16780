/*
 * Builds the concrete schema from a SchemaData description. Each table description becomes a
 * DBTable through the data store's newTableImpl factory. The tables are kept in an immutable list
 * in description order and also indexed by name for getTable. The schema UUID is copied from the
 * description once, at construction.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.UnknownTableException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * _{@link AbstractSchema} in the {@code eai-fw} relational database.
 *
 * @see AbstractSchema
 * @see DBTable
 */
public final class DBSchema
    extends AbstractSchema
{
    DBSchema(Database db, SchemaData data)
    {
        super(data.getName());
        m_db = db;
        DataStore datastore = db.getDataStore();
        // The data store's factory receives this schema's database and picks the concrete DBTable
        // subclass for each description.
        ImmutableList<DBTable<?>> tables = Immutable.map(data.getTables(), tableData -> datastore.newTableImpl(db, tableData));
        m_tables = tables;
        m_tableMap = buildTableMap(tables);
        m_id = data.getUUID();
    }

    @Override
    public List<DBTable<?>> getTables()
    {
        return m_tables;
    }

    @Override
    public DBTable<?> getTable(String name)
        throws UnknownTableException
    {
        var table = m_tableMap.get(name);
        if (table == null)
        {
            throw new UnknownTableException(name);
        }
        return table;
    }

    @Override
    public UUID getUUID()
    {
        return m_id;
    }

    private final Database m_db;
    private final ImmutableList<DBTable<?>> m_tables;
    private final Map<String, DBTable<?>> m_tableMap;
    private final UUID m_id;

    /**
     * If two tables share a name, put keeps the later one, so getTable returns the last of them
     * while getTables still lists both.
     */
    private static Map<String, DBTable<?>> buildTableMap(List<DBTable<?>> tables)
    {
        var map = new HashMap<String, DBTable<?>>(tables.size());
        for (DBTable<?> table : tables)
        {
            String name = table.getName();
            map.put(name, table);
        }
        return map;
    }
}
