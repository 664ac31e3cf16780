/*
 * Supplies PostgreSQL pooled connections to the shared connection pool, with auto-commit off by
 * default, so work is committed only explicitly. It also tells the pool which SQL errors make a
 * connection unusable.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.IApplication;
import egr.generic.Strings;

import java.sql.SQLException;

import javax.sql.PooledConnection;

import org.postgresql.ds.PGConnectionPoolDataSource;

final class PGConnectionPool extends ConnectionPool {

    /* package */ PGConnectionPool(IApplication app, PGConnectionPoolDataSource dataSource) {
        super(app);
        dataSource.setDefaultAutoCommit(false);
        m_dataSource = dataSource;
    }

    /*
     * Inherited API
     */

    @Override
    protected PooledConnection getPooledConnection() throws SQLException {
        return m_dataSource.getPooledConnection();
    }

    @Override
    protected boolean isFatalConnectionError(SQLException e) {
        final String s = Strings.gEnsureNonNull(e.getSQLState());
        // Every SQLState in class 08 counts as fatal, and so does 57P01.
        return s.equals("57P01") || s.startsWith("08");
    }

    /*
     * Members
     */

    private final PGConnectionPoolDataSource m_dataSource;
}
