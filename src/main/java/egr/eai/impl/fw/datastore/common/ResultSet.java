package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.fw.datastore.TransientDataStoreException;

/**
 * Basic implementation of {@link IResultSet}.
 * Clients may get trivial instances via factory methods {@code empty()},
 * {@code singleton(Row)} and the auto-wrapping method {@code wrap(Row)}.
 */
public abstract class ResultSet<RID extends Number & Comparable<RID>>
    implements IResultSet
{
    /**
     * Not volatile. Once set, this flag is never cleared.
     */
    private boolean m_closed;


    /////////////
    // public //
    ////////////

    public void close()
        throws TransientDataStoreException, DataStoreAccessException
    {
        // Only marks the set closed. Subclasses release their own resources first and then call
        // super.close().
        m_closed = true;
    }


    @Override
    public abstract Row<RID> getRow() throws ClosedResultSetException, NoCurrentRowException, DataStoreAccessException;


    /**
     * Returns {@code true} if this result set is holdable, i.e., if it is safe
     * to keep it open (and iterating over its contents) beyond the close of
     * the transaction in which it has been created.
     *
     * @return  {@code true} (if it is), {@code false} otherwise
     */
    public abstract boolean isHoldable();


    /**
     * Returns a new instance on each call, because the closed flag belongs to the instance.
     */
    public static <RID extends Number & Comparable<RID>> ResultSet<RID> empty()
    {
        return new EmptySet<>();
    }


    public static <RID extends Number & Comparable<RID>> ResultSet<RID> singleton(Row<RID> row)
    {
        return new SingletonSet<RID>(row);
    }


    public static <RID extends Number & Comparable<RID>> ResultSet<RID> wrap(Row<RID> row)
    {
        // A null row gives an empty set rather than an exception.
        return row != null ? singleton(row) : empty();
    }


    /////////////////
    // protected: //
    ////////////////

    protected final boolean isClosed()
    {
        return m_closed;
    }

    protected final void checkClosed()
        throws ClosedResultSetException
    {
        if (m_closed) throw new ClosedResultSetException();
    }


    ////////////
    // nested: //
    ////////////

    private static final class EmptySet<RID extends Number & Comparable<RID>> extends ResultSet<RID>
    {
        EmptySet()
        {
        }


        @Override
        public boolean next()
            throws ClosedResultSetException
        {
            checkClosed();
            return false;
        }

        @Override
        public Row<RID> getRow()
            throws ClosedResultSetException, NoCurrentRowException
        {
            checkClosed();
            // An empty set never has a current row, so this throws even after next().
            throw new NoCurrentRowException();
        }

        @Override
        public <T> T getValue(Column<T> column)
            throws ClosedResultSetException, NoCurrentRowException
        {
            checkClosed();
            throw new NoCurrentRowException();
        }

        @Override
        public boolean isHoldable()
        {
            // Holds no transaction, so it stays usable after any transaction closes.
            return true;
        }
    }


    private static final class SingletonSet<RID extends Number & Comparable<RID>> extends ResultSet<RID>
    {
        private final Row<RID> m_row;
        private int m_pos;      // 0: before the row, 1: at the row, 2: past it


        SingletonSet(Row<RID> row)
        {
            assert row != null;
            m_row = row;
            m_pos = 0;
        }


        @Override
        public boolean next()
            throws ClosedResultSetException
        {
            checkClosed();
            // Clamped at 2, so next() keeps returning false after the end: 0→1 returns true, 1→2
            // returns false, 2→2 returns false.
            m_pos = Math.min(m_pos + 1, 2);
            return m_pos == 1;
        }

        @Override
        public Row<RID> getRow()
            throws ClosedResultSetException, NoCurrentRowException
        {
            checkClosed();
            // Throws before the first next() and after the end.
            if (m_pos != 1) throw new NoCurrentRowException();
            return m_row;
        }

        @Override
        public <T> T getValue(Column<T> column)
            throws ClosedResultSetException, NoCurrentRowException
        {
            checkClosed();
            if (m_pos != 1) throw new NoCurrentRowException();
            return m_row.getValue(column);
        }

        @Override
        public boolean isHoldable()
        {
            return true;
        }
    }
}
