/*
 * Wraps a single JDBC connection as a project-database transaction. project() hands out schema
 * objects bound to it, commit makes its changes permanent, and close rolls back whatever was not
 * committed and then closes the connection. A read-only flag set at construction forbids commit,
 * so such a transaction's work is never committed here. m_committed is the only state that changes
 * after construction, and it decides between rollback and plain close.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.ILogger;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.util.Logger;

import java.sql.Connection;
import java.sql.SQLException;

///////////////////////////////////////////////////////////////////////////////////////////
class Transaction implements PRDBTransaction
///////////////////////////////////////////////////////////////////////////////////////////
{
    private final JDBCProjectDatabase m_projDb;
    private final boolean m_readOnly;
    private final Connection m_conn;
    /**
     * Set only after a commit call returns normally; it stays false if commit throws, so close
     * still rolls back.
     */
    private boolean m_committed;

    //----------------------------------------------------------------------------------
    Transaction(JDBCProjectDatabase projDb, boolean readOnly, Connection conn)
    //----------------------------------------------------------------------------------
    {
        assert(projDb != null);
        assert(conn != null);

        m_projDb = projDb;
        m_readOnly = readOnly;
        m_conn = conn;
    }

    //----------------------------------------------------------------------------------
    @Override public final Connection connection()
    //----------------------------------------------------------------------------------
    {
        return (m_conn);
    }

    //----------------------------------------------------------------------------------
    @Override public JDBCProjectSchema project()
    //----------------------------------------------------------------------------------
    {
        // Creates a fresh schema object on every call; all of them share this transaction's
        // connection.
        return (new JDBCProjectSchema(this));
    }

    //----------------------------------------------------------------------------------
    @Override public void close()
    throws ProjectDatabaseException
    //----------------------------------------------------------------------------------
    {
        try
        {
            //-- NOTE: Explicitly close connection and rollback if transaction hasn't
            //   been committed yet.
            try (Connection conn = m_conn)
            {
                // Skips the rollback after a successful commit, and also on an already closed
                // connection.
                if (!m_committed && !conn.isClosed())
                    conn.rollback();
            }
        }
        catch (SQLException ex)
        {
            // A SQLException from the rollback or the close is reported as a project-database
            // exception built by the owning database.
            throw (m_projDb.newPRDBException(ex, "failed to close transaction"));
        }
    }

    //----------------------------------------------------------------------------------
    @Override public void commit()
    throws ProjectDatabaseException
    //----------------------------------------------------------------------------------
    {
        // Checked before the connection is touched, so a read-only transaction fails with an
        // unchecked IllegalStateException and m_committed stays false.
        if (m_readOnly)
            throw (new IllegalStateException("must not commit read-only transaction"));

        try
        {
            m_conn.commit();
            m_committed = true;
        }
        catch (SQLException ex)
        {
            throw (m_projDb.newPRDBException(ex, "failed to commit transaction"));
        }
    }

    //----------------------------------------------------------------------------------
    final JDBCProjectDatabase getProjectDatabase()
    //----------------------------------------------------------------------------------
    {
        return (m_projDb);
    }

    //----------------------------------------------------------------------------------
    boolean isReadOnly()
    //----------------------------------------------------------------------------------
    {
        return (m_readOnly);
    }

    //----------------------------------------------------------------------------------
    Connection getConnection()
    //----------------------------------------------------------------------------------
    {
        return (m_conn);
    }

    //-------------------------------------------------------------------------------
    private ILogger log()
    //-------------------------------------------------------------------------------
    {
        return (Logger.get(m_projDb.getApp(), LOG_FACILITY.get()));
    }
}
