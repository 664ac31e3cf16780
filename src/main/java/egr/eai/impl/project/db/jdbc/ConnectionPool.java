/*
 * Limits how many JDBC logical connections are out at once and reuses the physical pooled
 * connections behind them. getConnection goes through getConnectionImpl, which first reserves a
 * slot on the shared counter, waiting up to TIMEOUT. It then takes the most recently idle physical
 * connection, or asks the subclass for a new one and attaches the listener. When a caller closes
 * its logical connection, the JDBC event model calls Listener, which returns the physical
 * connection to the idle deque, or closes it if an error was reported on it, and frees the slot.
 * Subclasses supply getPooledConnection and isFatalConnectionError.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.project.db.PRDBAccessException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.util.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

abstract class ConnectionPool {

    /**
     * Upper bound on reserved slots in ActiveConnectionCounter; the 21st concurrent caller waits
     * until a slot is released.
     */
    private static final int MAX_ACTIVE_CONNECTIONS = 20;
    /**
     * When a returned connection makes the idle count 11, the one idle longest is closed, so the
     * deque settles back at 10.
     */
    private static final int MAX_IDLE_CONNECTIONS = 10;
    /**
     * Milliseconds a caller may wait for a slot before PRDBAccessException is thrown.
     */
    private static final int TIMEOUT = 10000;               // 10 seconds

    private final IApplication             m_app;
    private final ConnectionPool.Listener  m_listener = new ConnectionPool.Listener();
    /**
     * Each checked-out physical connection mapped to the logical handle given out for it; the
     * entry is removed in connectionClosed.
     */
    private final Map<PooledConnection, Connection> m_activeConnections = new ConcurrentHashMap<>();
    /**
     * Front holds the most recently returned connection, which is reused first; the back holds the
     * oldest, which is evicted first.
     */
    private final Deque<PooledConnection> m_idleConnections = new ConcurrentLinkedDeque<>();
    /**
     * Connections reported through connectionErrorOccurred; their next close event closes them
     * instead of making them idle.
     */
    private final Set<PooledConnection> m_failedConnections = ConcurrentHashMap.newKeySet();
    private final ConnectionPool.ActiveConnectionCounter m_activeConnCount = new ConnectionPool.ActiveConnectionCounter();
    /**
     * Kept equal to the deque's length by the add and poll helpers, so the idle limit check reads
     * a counter rather than the deque.
     */
    private final AtomicInteger  m_idleConnCount = new AtomicInteger();

    protected ConnectionPool(IApplication app) {
        assert app != null;
        m_app = app;
    }

    final Connection getConnection() throws ProjectDatabaseException, SQLException {
        Connection conn = getConnectionImpl();
        // Callers rely on manual commit; subclasses must hand out connections with auto-commit
        // off.
        assert ! conn.getAutoCommit();
        return conn;
    }

    protected final IApplication getApp() {
        return m_app;
    }

    /**
     * Only called when no idle connection is available; the pool attaches its own listener to the
     * result.
     */
    protected abstract PooledConnection getPooledConnection() throws SQLException;

    /**
     * The slot is reserved under the counter's monitor, but the driver calls happen outside it, so
     * a slow connect does not block threads releasing slots.
     */
    protected Connection getConnectionImpl() throws ProjectDatabaseException, SQLException {

        ConnectionPool.ActiveConnectionCounter activeConnCount = m_activeConnCount;
        synchronized (activeConnCount) {
            if ( ! activeConnCount.increment() ) {
                long now = System.currentTimeMillis();
                long endTime = now + TIMEOUT;
                do {
                    ++activeConnCount.waiting;
                    try {
                        // Waits at most 10 ms per round and then retries increment, so a freed
                        // slot is taken even without a notify; with TIMEOUT 10000 the loop gives
                        // up after about 10 s.
                        activeConnCount.wait(Math.min(endTime - now, 10));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before reporting the interruption as the
                        // project's exception.
                        Thread.currentThread().interrupt();
                        throw new PRDBAccessException("thread interruped waiting for available connection");
                    } finally {
                        --activeConnCount.waiting;
                    }
                    now = System.currentTimeMillis();
                    if (endTime <= now) throw new PRDBAccessException("timeout waiting for available connection");
                } while ( ! activeConnCount.increment() );
            }
        }

        PooledConnection connection = null;
        try {
            connection = pollFirstIdleConnection();
            if (connection == null) {
                connection = getPooledConnection();
                // Reused idle connections already carry the listener from when they were created,
                // so it is only added here.
                connection.addConnectionEventListener(m_listener);
            }

            Connection logicalConnection = connection.getConnection();
            // If the physical connection is already mapped, the existing entry stays and the case
            // is only logged.
            if (m_activeConnections.putIfAbsent(connection, logicalConnection) != null)
                log().debug("physical connection mapped to another active connection");
            return logicalConnection;
        } catch (Throwable t) {
            if (connection != null)
                close(connection);
            activeConnCount.decrement();
            throw t;
        }
    }

    /**
     * True makes connectionErrorOccurred discard every idle connection as well as the failing one.
     */
    protected abstract boolean isFatalConnectionError(SQLException ex);

    private ILogger log() {
        return Logger.get(this.getApp(), LOG_FACILITY.get());
    }

    /**
     * Runs for each close event of a logical connection. The slot is always released at the end,
     * whichever branch ran, which is what lets waiting callers proceed.
     */
    private void connectionClosed(PooledConnection connection) {
        if ( m_failedConnections.remove(connection) ) {
            close(connection);
        } else if ( addFirstIdleConnection(connection) ) {
            // Most recently idle connections are reused first; the least recently used one is closed.
            PooledConnection lruConnection = pollLastIdleConnection();
            if (lruConnection != null)
                close(lruConnection);
        }

        if (m_activeConnections.remove(connection) == null)
            log().debug("physical connection not found amoung active connections");

        m_activeConnCount.decrement();
    }

    /**
     * Only marks the connection here; the close event that follows decides whether it is closed or
     * made idle.
     */
    private void connectionErrorOccurred(PooledConnection pooledConn, SQLException ex) {
        if (pooledConn != null) {
            m_failedConnections.add(pooledConn);
            if (isFatalConnectionError(ex)) {
                // A fatal error makes the idle connections suspect as well, so close all of them.
                while ((pooledConn = pollFirstIdleConnection()) != null)
                    close(pooledConn);
            }
        }
    }

    /**
     * Close failures are only logged, so listener callbacks and the error path of
     * getConnectionImpl carry on.
     */
    private void close(PooledConnection conn) {
        try {
            conn.close();
        } catch (Throwable t) {
            log().warnp(t, "failed to close JDBC connection");
        }
    }

    private PooledConnection pollFirstIdleConnection() {
        PooledConnection conn = m_idleConnections.pollFirst();
        if (conn != null)
            m_idleConnCount.decrementAndGet();
        return conn;
    }

    /**
     * Takes from the back, which is the connection that has been idle longest.
     */
    private PooledConnection pollLastIdleConnection() {
        PooledConnection conn = m_idleConnections.pollLast();
        if (conn != null)
            m_idleConnCount.decrementAndGet();
        return conn;
    }

    /** Returns true when the max number of idle connections has been exceeded. In that case it's the caller's responsibility
     * to call pollLastIdleConnection and close it. */
    private boolean addFirstIdleConnection(PooledConnection conn) {
        m_idleConnections.addFirst(conn);
        return m_idleConnCount.incrementAndGet() > MAX_IDLE_CONNECTIONS;
    }

    /** Responsible for updating the pool when connections are closed or have errors. */
    private final class Listener implements ConnectionEventListener {
        @Override public void connectionClosed(ConnectionEvent event) {
            PooledConnection pooledConnection = (PooledConnection) event.getSource();
            ConnectionPool.this.connectionClosed(pooledConnection);
        }
        @Override public void connectionErrorOccurred(ConnectionEvent event) {
            PooledConnection pooledConnection = (PooledConnection) event.getSource();
            SQLException ex = event.getSQLException();
            ConnectionPool.this.connectionErrorOccurred(pooledConnection, ex);
        }
    }

    /**
     * increment is only called while the caller holds this object's monitor, and decrement takes
     * the monitor itself. waiting lets decrement skip notify when nobody is blocked.
     */
    private final class ActiveConnectionCounter {
        int value;
        int waiting;

        boolean increment() {
            if (value < MAX_ACTIVE_CONNECTIONS) {
                ++value;
                return true;
            } else {
                return false;
            }
        }

        /**
         * notify wakes a single waiter; the others still recheck after their 10 ms wait.
         */
        synchronized void decrement() {
            --value;
            if (waiting != 0)
                notify();
        }
    }
}
