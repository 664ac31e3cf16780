package egr.eai.fw.app;

import egr.eai.fw.IThroughputThrottle;

import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Provides multi-thread-capable throughput regulation using a ticket scheme.</p>
 */
public final class ThroughputThrottle implements IThroughputThrottle {

    // -- PUBLIC OPERATIONS ------------------------------------------------------------------------------------------

    /**
     * <p>Initializes an <u>operation access throttle / thread serializer</u> with a rated number of operations per
     * minute.</p>
     *
     * @param opsPerMin The maximum number of operations per minute that may be started through this throttle; must be
     *            greater than zero.
     */
    public static ThroughputThrottle newInstance(final int opsPerMin) {
        return new ThroughputThrottle(opsPerMin);
    }

    /**
     * Blocks until a ticket is available and consumes it.
     */
    @Override
    public void startOperation() {

        // The fair lock is held while sleeping, so waiting callers queue on the lock and get
        // tickets in arrival order.
        m_lock.lock(); try {
            for (;;) {
                final long now = System.currentTimeMillis();
                // Tickets are issued lazily when a caller arrives, not by a timer.
                if (now >= m_nextTicketIssueTime) {             // it is TIME to offer a ticket to the client
                    m_availableTickets = Math.min(m_availableTickets + 1, m_maxAvailableTickets);
                    // Advancing the issue time by one interval and measuring how far now is past
                    // it tells how many more intervals have elapsed.
                    final long overdue = now - (m_nextTicketIssueTime += m_ticketIssueInterval);
                    if (overdue >= 0) {                         // further tickets are overdue
                        // Example: interval 1000, next issue 0, now 2500. One ticket is added,
                        // next becomes 1000, overdue is 1500, two more are added and next becomes
                        // 3000.
                        final long added = overdue/m_ticketIssueInterval + 1;
                        // Tickets never exceed opsPerMin, which caps a burst after idle time; the
                        // int cast is safe because of that cap.
                        m_availableTickets = (int)Math.min(m_availableTickets + added, m_maxAvailableTickets);
                        m_nextTicketIssueTime += (added*m_ticketIssueInterval);
                    }
                }
                // With no ticket, sleep until the next issue time and then recheck.
                if (m_availableTickets > 0) break;  // check: allowed to use the system

                // Couldn't get a ticket. Wait until the next ticket is issued:
                try { Thread.sleep(m_nextTicketIssueTime - now); }
                catch (final InterruptedException x) { }
            }
            // Consumed while still holding the lock, so two threads never take the same ticket.
            --m_availableTickets;
        }
        finally { m_lock.unlock(); }
    }

    /**
     * Does nothing.
     */
    @Override
    public void stopOperation() {
    }

    // -- PRIVATE OPERATIONS -----------------------------------------------------------------------------------------

    private ThroughputThrottle(final int opsPerMin) {

        // Validate specified occupancy rate:
        if (opsPerMin <= 0) throw new IllegalArgumentException("opsPerMin");
        // Also the burst limit: at most one minute's worth of tickets can pile up.
        m_maxAvailableTickets = opsPerMin;

        // Interval between ticket issues in milliseconds, rounded down and at least 1.
        m_ticketIssueInterval = Math.max((60*1000/opsPerMin), 1);
        // The first ticket is due at once, so the first call does not wait even though the count
        // starts at 0.
        m_nextTicketIssueTime = System.currentTimeMillis();
        // The interval is 60000/opsPerMin ms: 120 gives 500 ms, and rates above 60000 are clamped
        // to 1 ms, which is 60000 per minute.
        m_lock = new ReentrantLock(true/*fair*/);
    }

    // -- STATE ------------------------------------------------------------------------------------------------------

    private final int           m_maxAvailableTickets;

    // Integer fields
    private       int           m_availableTickets;

    // Time fields
    private final long          m_ticketIssueInterval;
    private       long          m_nextTicketIssueTime;

    // Synchronization fields
    private final ReentrantLock m_lock;
}
