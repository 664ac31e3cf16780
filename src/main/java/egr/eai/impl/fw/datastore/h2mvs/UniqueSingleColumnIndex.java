/*
 * Implements a unique index over a single column. Its key is that column's own value, not an
 * array, and each key maps to one row id. Lookups cast the value to the key data type, read the
 * map once and return an empty or one-element set. MVStore failures are wrapped in
 * DataStoreAccessException.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.impl.fw.datastore.common.IndexData;
import org.h2.mvstore.MVStoreException;

import java.util.Collections;
import java.util.Set;

final class UniqueSingleColumnIndex<RID extends Number & Comparable<RID>, KeyT> extends UniqueIndex<RID, KeyT>
{

    private final H2Column<KeyT> m_column;

    UniqueSingleColumnIndex(H2Table<RID> table, IndexData indexData, H2Column<KeyT> column)
    {
        super(table, indexData, getSingleColumnIndexKeyDataType(indexData, column));
        m_column = column;
    }

    @Override
    <T> Set<RID> lookup(H2Column<T> column, T value) throws DataStoreAccessException
    {
        // Only the column this index was built for may be queried, and the check compares by
        // identity.
        assert column == m_column;
        RID rid;
        try {
            rid = this.openMap().get(this.getMapKeyDataType().cast(value));
            if (rid == null)
                return Collections.emptySet();
        } catch (MVStoreException e) {
            throw new DataStoreAccessException(e, "lookup in %s failed", this.getMapName());
        }
        return Collections.singleton(rid);
    }

    @Override
    Set<RID> lookup(FieldSet key) throws DataStoreAccessException
    {
        assert key.size() == 1;
        return this.lookup(key.get(0));
    }

    @Override
    protected RowIdType<RID> getMapValueDataType()
    {
        return this.getTable().getRowIdDataType();
    }

    @Override
    protected KeyT getKey(RID rid, Object[] values)
    {
        // The key is read from the row's value array at the table's slot for the column. When the
        // table reports -1, the column has no slot, and the row id itself is cast and used as the
        // key.
        int valueIndex = this.getTable().getValueIndex(m_column);
        return this.getKeyDataType().cast(
                valueIndex != -1 ? values[valueIndex] : rid);
    }

}
