package egr.eai.fw.app;

import egr.eai.fw.CalloutStat;
import egr.eai.fw.ILogger;
import egr.eai.fw.ITimerCallout;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.SortedArrayMap;
import egr.generic.Timestamp;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Supports callouts invoked by timers.
 */
final class TimerCallouts
{
    // The application to which this instance belongs.
    private final Application m_app;

    // Executor for running timer tasks.
    private final ScheduledThreadPoolExecutor m_executor;

    // The counter used to create timer thread names.
    private final AtomicInteger m_threadCounter;

    // The currently active timer tasks, indexed by their keys.
    private final ConcurrentHashMap<ObjectKey, Task> m_tasks;

    // The callout statistics, indexed by callout names.
    private final ConcurrentHashMap<String, CalloutStatImpl> m_stats;


    /**
     * Constructs an instance.
     *
     * @param   app  The application to which the instance belongs.
     */
    TimerCallouts(final Application app)
    {
        if (app == null)
            throw new NullArgumentException("app");

        // Initialize the fields.
        m_app = app;
        m_threadCounter = new AtomicInteger();
        // At least two threads are used, even on a single processor.
        final int size = Math.max(Runtime.getRuntime().availableProcessors(), 2);
        m_executor = new ScheduledThreadPoolExecutor(size, this::newTimerThread);
        // Canceled futures leave the queue at once instead of staying until their delay runs out.
        m_executor.setRemoveOnCancelPolicy(true);
        m_tasks = new ConcurrentHashMap<>();
        m_stats  = new ConcurrentHashMap<>();
    }


    /**
     * Registers a timer callout.
     *
     * @param   callout  The timer callout to register.
     * @param   delay    The delay used to schedule the callout.
     * @param   name     The name of the callout.
     * @return  The object key associated with the callout.
     */
    ObjectKey registerCallout(final ITimerCallout callout, final Duration delay, final String name)
    {
        if (callout == null)
            throw new NullArgumentException("callout");
        if (delay == null)
            throw new NullArgumentException("delay");
        if (name == null)
            throw new NullArgumentException("name");

        // Create and index a new task.
        final Task task = new Task(callout, name);
        final ObjectKey key = task.getKey();
        // The task is indexed before it is scheduled, so a short-delay run that returns null and
        // removes itself cannot finish before the put and leave a stale entry behind.
        m_tasks.put(key, task);

        // Schedule the task with the given delay.
        task.schedule(delay);
        return key;
    }


    /**
     * Removes a callout given its key.
     *
     * @param   key   The key that identifies the callout.
     */
    void removeCallout(final ObjectKey key)
    {
        // A null key is ignored.
        if (key == null)
            return;

        // Cancel the removed task.
        final Task task = m_tasks.remove(key);
        // An unknown key or a task that already ended is a no-op.
        if (task != null)
            task.cancel();
    }


    /**
     * Retrieves the timer task statistics.
     *
     * @return  A map that contains the statistics, indexed by the task names.
     */
    Map<String, CalloutStat> getCalloutStats()
    {
        final SortedArrayMap<String, CalloutStat> map = new SortedArrayMap<>();
        for (final Map.Entry<String, CalloutStatImpl> entry : m_stats.entrySet())
            map.put(entry.getKey(), entry.getValue().dup());

        return map;
    }


    /**
     * Retrieves the system logger.
     *
     * @return  The logger.
     */
    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }


    /**
     * Constructs a new timer thread.
     *
     * @param   r  The runnable to execute in the new thread.
     * @return  The new thread.
     */
    private Thread newTimerThread(final Runnable r)
    {
        // Get the next thread number to use.
        final String name = "timer-callout-" + m_threadCounter.getAndIncrement();
        final Thread thread = new Thread(r, name);
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }


    /**
     * Represents the state of a task.
     */
    private enum State
    {
        /** The task is not scheduled to run. */
        Idle,
        /** The task's timer is pending for execution. */
        Pending,
        /** The task's timer is currently running. */
        Running,
        /** The task is canceled and will never run. */
        Canceled
    }


    /**
     * Represents a timer task
     */
    private final class Task
    {
        // The object key of the task.
        private final ObjectKey m_key;

        // The timer callout to invoke.
        private final ITimerCallout m_callout;

        // The callout statistics.
        private final CalloutStatImpl m_stat;

        // The current state of the task.
        private State m_state;

        // The current deadline timestamp.
        private Timestamp m_when;

        // The future instance associated with the current timer invocation.
        private Future<?> m_future;


        /**
         * Constructs an instance.
         *
         * @param   callout  The timer callout to invoke.
         * @param   name     The timer callout name.
         */
        Task(final ITimerCallout callout, final String name)
        {
            assert callout != null;
            assert name != null;

            // Create a unique key for this task.
            m_key = ObjectKey.newKey();
            m_callout = callout;
            // All tasks with the same name share one statistics object.
            m_stat = m_stats.computeIfAbsent(name, k -> new CalloutStatImpl());

            // Initialize the task state to Idle.
            m_state = State.Idle;
        }


        /**
         * Retrieves the object key of the task
         *
         * @return  The key that identifies the task.
         */
        ObjectKey getKey()
        {
            return m_key;
        }


        /**
         * Schedules the callout task with an initial delay.
         *
         * @param   delay  The time spec for the callout.
         */
        synchronized void schedule(final Duration delay)
        {
            // Only an Idle task is scheduled. A task already canceled is left alone.
            if (setState(State.Idle, State.Pending))
                enqueue(Timestamp.now(), delay);
        }


        /**
         * Cancels the task.
         */
        synchronized void cancel()
        {
            final State state = m_state;
            if (state != State.Canceled)
            {
                m_state = State.Canceled;
                final Future<?> future = m_future;
                if (future != null)
                    future.cancel(false);

                // Tells the statistics whether the cancellation dropped a queued run.
                m_stat.canceled(state == State.Pending);
            }
        }


        /**
         * Runs the callout task under executor.
         */
        private void run()
        {
            Duration delay;
            Timestamp doneTime;
            Timestamp startTime;

            try
            {
                startTime = startRunning();
                // A null start time means the task was canceled after it was queued.
                if (startTime == null)
                    return;

                delay = null;
                // Starts as true, so any throwable counts the run as abnormal.
                boolean abnormal = true;
                try
                {
                    delay = m_callout.timerCallout();
                    abnormal = false;
                }
                catch (final Throwable ex)
                {
                    log().debug(ex, "timer callout terminated abnormally");
                }
                finally
                {
                    // This runs in finally, so the statistics are recorded even when the callout
                    // throws.
                    doneTime = m_stat.done(abnormal, m_when, startTime);
                }
                // An abnormal callout leaves delay null, so a throwing callout is never
                // rescheduled.
                doneRunning(doneTime, delay);
            }
            catch (final Throwable ex)
            {
                log().debug(ex, "timer callout task failed");
            }
        }


        /**
         * Called when the task starts running.
         *
         * @return  The timestamp of the start time, or {@code null} if the task
         *          is being canceled and therefore will not run.
         */
        private synchronized Timestamp startRunning()
        {
            // An unexpected state throws IllegalStateException, which the outer catch in run logs.
            if (!setState(State.Pending, State.Running))
                return null;

            return m_stat.started();
        }


        /**
         * Called when the task is done running.
         *
         * @param   doneTime  The completion timestamp.
         * @param   delay     The returned delay (can be {@code null}).
         */
        private synchronized void doneRunning(final Timestamp doneTime, final Duration delay)
        {
            if (delay == null)
            {
                // A null delay ends the task. If it was canceled while running, setState fails and
                // removeCallout has already dropped the index entry.
                if (setState(State.Running, State.Idle))
                    m_tasks.remove(m_key);
            }
            else if (setState(State.Running, State.Pending))
            {
                // The next deadline counts from completion, not from the previous deadline: a 5s
                // delay returned by a run that finishes at t=12s gives a deadline of t=17s.
                enqueue(doneTime, delay);
            }
        }


        /**
         * Enqueues the task to the executor.
         *
         * @param   start  The start timestamp.
         * @param   delay  The delay parameter.
         */
        private void enqueue(final Timestamp start, final Duration delay)
        {
            // Bound the delay between 0 and MAX_VALUE nanoseconds.
            long nanos;
            if (delay.isNegative())
            {
                // A negative delay runs the task at once, with the deadline equal to the start.
                nanos = 0;
                m_when = start;
            }
            else
            {
                try
                {
                    nanos = delay.toNanos();
                }
                catch (final ArithmeticException ex)
                {
                    // Duration.toNanos throws when the delay exceeds the long range, so the delay
                    // is capped at Long.MAX_VALUE nanoseconds.
                    nanos = Long.MAX_VALUE;
                }

                // Compute the deadline timestamp.
                try
                {
                    m_when = start.plusNanos(nanos);
                }
                catch (final ArithmeticException ex)
                {
                    // If the deadline passes Timestamp.MAX, it is clamped there and the delay
                    // shrinks to the time left until it.
                    nanos = start.until(Timestamp.MAX).toNanos();
                    m_when = Timestamp.MAX;
                }
            }
            // The deadline in m_when and the future are replaced on every run, so cancel() always
            // sees the most recent future.
            m_future = m_executor.schedule(this::run, nanos, TimeUnit.NANOSECONDS);
            m_stat.enqueued();
        }


        /**
         * Sets the state of the task to the new value while ensuring that it
         * has the correct before-state value.
         * <p>
         * The return value allows the call to be used directly as the
         * condition of an if-statement.
         *
         * @param   expected  The expected before-state value.
         * @param   newState  The new state value.
         * @return  {@code true} if the state is set to the new value;
         *          {@code false} if the state could not be set because the
         *          state is already {@link State#Canceled}.
         */
        private boolean setState(final State expected, final State newState)
        {
            // Callers must hold the task's monitor. enqueue is only reached from synchronized
            // methods.
            assert Thread.holdsLock(this);

            if (m_state == expected)
            {
                m_state = newState;
                return true;
            }
            else if (m_state == State.Canceled)
            {
                return false;
            }
            else
            {
                // Any other mismatch is a broken state transition, not a race with cancel.
                throw new IllegalStateException("invalid state " + m_state);
            }
        }
    }
}
