/*
 * Runs tasks on a bounded pool of worker threads with a bounded backlog, and blocks the submitting
 * thread when both are full instead of rejecting the task. All counters and the shared queue are
 * guarded by m_lock. Depending on the counts, execute hands a task to an idle worker, starts a new
 * worker while the pool is below its maximum, or queues the task while the backlog beyond idle
 * workers is under queueSize. Otherwise it counts itself in m_waitCount, blocks on m_waiting and
 * then retries. Workers poll the queue, wait on m_lock while idle, release one blocked submitter
 * per pass, and exit after keepAliveTime without work.
 */
package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class RequestExecutor implements Executor {

    private final IApplication m_app;
    private final int m_maxPoolSize;
    private final long m_keepAliveTime;
    private final TimeUnit m_unit;
    private final int m_queueSize;
    private final ClassLoader m_contextClassLoader;

    private final Object m_lock = new Object(); // Protects/guards the fields below.
    private int m_poolSize;
    /**
     * Counts workers free to take a task: set for a new worker until its first pass and raised
     * around each wait.
     */
    private int m_idleCount;
    /**
     * Counts submitters blocked on m_waiting; workers lower it as they release permits.
     */
    private int m_waitCount;
    private final ArrayDeque<Runnable> m_queue;
    private final Semaphore m_waiting;

    RequestExecutor (IApplication app, int maxPoolSize, long keepAliveTime,
                    TimeUnit unit, int queueSize,
                    ClassLoader contextClassLoader) {

        assert app != null;
        assert maxPoolSize > 0;
        assert keepAliveTime >= 0;
        assert unit != null;
        assert queueSize >= 0;

        m_app = app;
        m_maxPoolSize = maxPoolSize;
        m_keepAliveTime = keepAliveTime;
        m_unit = unit;
        m_queueSize = queueSize;
        m_contextClassLoader = contextClassLoader;
        // This is only the initial capacity; ArrayDeque grows if more tasks are added.
        m_queue = new ArrayDeque<>(maxPoolSize + queueSize);
        // Starts with no permits, so a submitter blocks until a worker releases one; fairness
        // releases blocked submitters in arrival order.
        m_waiting = new Semaphore(0, true);
    }

    @Override
    public void execute (final Runnable command) {

        if (command == null)
            throw new NullArgumentException("command");

        for (;;) {
            synchronized (m_lock) {
                // More idle workers than queued tasks means a waiting worker can take this one;
                // notify wakes one of them.
                if (m_queue.size() < m_idleCount) {
                    m_queue.add(command);
                    m_lock.notify();
                    break;
                }
                if (m_poolSize < m_maxPoolSize)
                try {
                    // The new worker is counted idle here and uncounts itself on its first pass,
                    // using delta = 1; if start throws, the counts stay unchanged and the backlog
                    // rule below decides.
                    new Worker().start();
                    m_poolSize++;
                    m_idleCount++;
                    m_queue.add(command);
                    break;
                } catch (Throwable ex ) {
                    // Log but continue.
                    log().debug(ex);
                }
                // Only tasks beyond those idle workers will take count against queueSize. Example:
                // with 2 idle workers, 3 queued tasks and queueSize 2, the backlog is 1, so this
                // task is queued.
                if (m_queue.size() - m_idleCount < m_queueSize) {
                    m_queue.add(command);
                    break;
                }
                m_waitCount++;
            }
            // The lock is released before blocking; once a worker releases a permit, the whole
            // decision runs again from the top.
            m_waiting.acquireUninterruptibly();
        }
    }

    //--

    private ILogger log () {

        return Logger.get(m_app, LOG_FACILITY.get());
    }

    //--

    private static final AtomicLong s_seqNumber = new AtomicLong(0);

    private static String newWorkerThreadName () {

        return "request-executor-" + s_seqNumber.incrementAndGet();
    }

    private final class Worker extends Thread {

        private final long m_keepAliveMillis;

        Worker () {
            super(newWorkerThreadName());
            setContextClassLoader(m_contextClassLoader);
            // TimeUnit.toMillis saturates at Long.MAX_VALUE, so a very large keep-alive falls into
            // the no-timeout case below.
            m_keepAliveMillis = m_unit.toMillis(m_keepAliveTime);
        }

        @Override
        public void run () {
            try {
                int delta = 1;
                for (;;) {
                    Runnable command;
                    synchronized (m_lock) {
                        // After the first pass delta is 0, because later passes raise the idle
                        // count only around each wait.
                        m_idleCount -= delta;

                        // A negative waitTime means the deadline is computed on first wait.
                        long waitTime;
                        long timeout;
                        // With a zero keep-alive, waitTime >= timeout holds at once, so a worker
                        // with an empty queue exits without waiting.
                        if (m_keepAliveMillis == 0) {
                            waitTime = 0;
                            timeout = 0;
                        } else if (m_keepAliveMillis == Long.MAX_VALUE) {
                            // Here waitTime stays 0 below a timeout of 1 and is never updated, so
                            // the loop ends only when a command arrives.
                            waitTime = 0;
                            timeout = 1;
                        } else {
                            waitTime = -1;
                            timeout = 0;
                        }

                        for (;;) {
                            // Each pass lets one blocked submitter retry, because the queue may
                            // have room or a worker may be idle again.
                            if (m_waitCount != 0) {
                                m_waiting.release(1);
                                m_waitCount--;
                            }
                            command = m_queue.poll();
                            if (command != null || waitTime >= timeout)
                                break;
                            if (waitTime < 0) {
                                long now = System.currentTimeMillis();
                                try {
                                    // Example: a keep-alive of 60000 ms read at time 1000 gives a
                                    // deadline of 61000 and a first wait of 60000; a wakeup at
                                    // 31000 then waits 30000 more. On overflow, the deadline
                                    // saturates at Long.MAX_VALUE.
                                    timeout = Math.addExact(now, m_keepAliveMillis);
                                } catch (ArithmeticException ex) {
                                    timeout = Long.MAX_VALUE;
                                }
                                waitTime = now;
                            }
                            try {
                                // The worker counts as idle only while it waits, so execute hands
                                // it tasks just when it can be notified.
                                ++m_idleCount;
                                m_lock.wait(timeout - waitTime);
                            } catch (InterruptedException ignored) {
                                // The throw cleared the flag, so the next pass waits again.
                            } finally {
                                --m_idleCount;
                            }
                            if (waitTime != 0)
                                waitTime = System.currentTimeMillis();
                        }
                        if (command == null) {
                           // The pool size drops while the lock is still held, so execute sees the
                           // freed slot at once.
                           --m_poolSize;
                           return;
                        }
                    }
                    try {
                        command.run();
                    } catch (Throwable ex) {
                        // log and keep the worker running
                        log().debug(ex);
                    }
                    delta = 0;
                } // for
            } catch (Throwable ex) {

                // A failure outside a task also frees this worker's slot in the pool.
                synchronized (m_lock) {
                    --m_poolSize;
                }
                log().debug(ex);
            }
        }

    } // Worker

}
