/*
 * Implements a unique index whose keys are arrays of column values, each mapped to one row id in
 * an MVStore map. Both lookups build an Object[] key, read the map once and return an empty or
 * one-element set. Store failures are rethrown as DataStoreAccessException naming the map.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.impl.fw.datastore.common.IndexData;
import egr.generic.Immutable;
import org.h2.mvstore.MVStoreException;

import java.util.Collections;
import java.util.Set;

final class UniqueMultiColumnIndex<RID extends Number & Comparable<RID>> extends UniqueIndex<RID, Object[]>
{

    UniqueMultiColumnIndex(H2Table<RID> table, IndexData indexData)
    {
        super(table, indexData, new MultiColumnKeyType<>(table, indexData));
    }

    @Override
    <T> Set<RID> lookup(H2Column<T> column, T value) throws DataStoreAccessException
    {
        // Valid only when this index spans exactly the given column. The value is then wrapped in
        // a one-element array so that it matches the array key type.
        assert this.getColumns().equals(Immutable.singletonList(column));
        RID rid;
        try {
            rid = this.openMap().get(new Object[] {value});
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
        // The inherited getMultiColumnIndexValues turns the field set into the array key used to
        // query the map.
        final Object[] values = this.getMultiColumnIndexValues(key);
        RID rid;
        try {
            rid = this.openMap().get(values);
            if (rid == null)
                return Collections.emptySet();
        } catch (MVStoreException e) {
            throw new DataStoreAccessException(e, "lookup in %s failed", this.getMapName());
        }
        return Collections.singleton(rid);
    }

    @Override
    protected RowIdType<RID> getMapValueDataType()
    {
        return this.getTable().getRowIdDataType();
    }

    /**
     * Builds the map key for a stored row from its row id and value array with the inherited
     * helper. Inserted rows are placed under this key, and the lookups above query for it.
     */
    @Override
    protected Object[] getKey(RID rid, Object[] values)
    {
        return this.getMultiColumnIndexValues(rid, values);
    }

}
