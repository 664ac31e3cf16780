package egr.eai.impl.fw.statistics;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.IStatsEventQueue;
import egr.eai.fw.statistics.StatsEvent;
import egr.eai.fw.statistics.StatsEventManagerFactory;
import egr.eai.fw.statistics.StatsManagerException;
import egr.eai.impl.fw.statistics.http_client.HTTPClientFactory;
import egr.eai.util.Logger;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Statistics event manager.
 */
public final class StatsEventManager implements IStatsEventManager
{
    /**
     * Application.
     */
    private final IApplication m_app;

    /**
     * {@code true} once {@link #dispose} has been called.
     */
    private volatile boolean m_disposed;

    /**
     * Active event queues.
     */
    private final CopyOnWriteArraySet<EventQueue> m_eventQueues;

    /**
     * Local event queue parameters.
     */
    private final LocalEventQueue.Options m_localQueueOptions;

    /**
     * Posted events (pending distribution by the serializer
     * thread).
     */
    private final ArrayBlockingQueue<List<StatsEvent>> m_postedEvents;

    /**
     * Logs discarded events to manage log volume.
     */
    private final DiscardedEventLogger m_discardedEventLogger;

    /**
     * Event serializer thread.
     */
    private final SerializerThread m_serializerThread;

    /**
     * GDC context.
     */
    private final GDCContext m_gdcContext;

    /**
     * 'StatsEvent' datatype.
     */
    private final Datatype<StatsEvent> m_statsEventType;

    /**
     * While events keep being discarded, a report is logged at least once per this interval, even
     * if fewer than 1000 have piled up. The check only runs when a discard happens.
     */
    private static final Duration MAX_DISCARDED_EVENT_LOG_INTERVAL =
            Duration.ofMinutes(10);

    @Override
    public void registerEventTypes(
            Collection<Class<? extends StatsEvent>> eventTypes)
            throws StatsManagerException
    {
        // The whole collection is checked before anything is registered, so one null element
        // leaves the context unchanged.
        if (eventTypes == null || eventTypes.stream().anyMatch(x -> x == null))
        {
            throw new NullArgumentException("eventTypes");
        }

        try
        {
            // The builder is closed even when addClasses or updateContext throws.
            try (GDCContextBuilder builder = m_gdcContext.prepareUpdate())
            {
                builder.addClasses(
                        eventTypes.toArray(new Class<?>[eventTypes.size()]));
                builder.updateContext();
            }
        }
        catch (GDCException e)
        {
            throw new StatsManagerException(e, "failed to register event type");
        }
    }

    @Override
    public Iterable<Datatype<?>> getRegisteredTypes()
    {
        return m_gdcContext.getTypes();
    }

    /**
     * Returns the 'StatsEvent' datatype.
     * 
     * @return 'StatsEvent' datatype
     */
    public Datatype<StatsEvent> getStatsEventType()
    {
        return m_statsEventType;
    }

    /**
     * Registers a new event queue.
     * 
     * @return opened event queue; must be closed to release resources
     */
    @Override
    public IStatsEventQueue openEventQueue()
    {
        LocalEventQueue queue = new LocalEventQueue(this, m_localQueueOptions);
        m_eventQueues.add(queue);
        return queue;
    }

    @Override
    public boolean isConsumerPresent()
    {
        // Any open queue counts, including the HTTP sink added by initialize, so this is true
        // whenever HTTP upload is configured.
        return !m_eventQueues.isEmpty();
    }

    @Override
    public void postEvent(StatsEvent event) throws StatsManagerException
    {
        if (event == null)
        {
            throw new NullArgumentException("event");
        }

        // The offer never blocks. When 1024 batches are already pending, the event is dropped and
        // only counted, so posting threads are never held up by a slow serializer.
        if (!m_postedEvents.offer(Immutable.singletonList(event)))
        {
            m_discardedEventLogger.eventsDiscarded(1);
        }
    }

    @Override
    public void postEvents(List<? extends StatsEvent> events)
            throws StatsManagerException
    {
        if (events == null || events.stream().anyMatch(x -> x == null))
        {
            throw new NullArgumentException("event");
        }

        // The whole list is offered once, so it is queued or dropped as a unit. The capacity of
        // 1024 counts batches, not events.
        if (!m_postedEvents.offer(Immutable.copy(events)))
        {
            m_discardedEventLogger.eventsDiscarded(events.size());
        }
    }

    /**
     * Returns the application.
     * 
     * @return application
     */
    IApplication getApp()
    {
        return m_app;
    }

    /**
     * Removes a closing queue from the active set.
     * 
     * @param queue event queue that is closing
     */
    void queueClosed(EventQueue queue)
    {
        // Closing a queue twice, or one that was never registered, is logged at debug level only.
        if (!m_eventQueues.remove(queue))
        {
            log().debug("event queue not found");
        }
    }

    /**
     * Initializes a new manager instance. Must be called
     * before submitting events for processing in order
     * to make sure that consumers are registered with
     * the manager.
     */
    void initialize()
    {
        // The factory returns null when HTTP upload is disabled or misconfigured; then only local
        // queues receive events.
        HTTPClientEventSink httpClientSink =
                HTTPClientFactory.newInstance(m_app, this);
        if (httpClientSink != null)
        {
            m_eventQueues.add(httpClientSink);
        }

        // Consumers are started before the serializer thread, so the first batch taken is handed
        // to started queues.
        for (EventQueue queue : m_eventQueues)
        {
            queue.start();
        }

        m_serializerThread.start();
    }

    /**
     * Private constructor. Callers must invoke {@link #initialize}.
     * 
     * @param app application
     * 
     * @throws StatsManagerException on initialization failure
     */
    private StatsEventManager(IApplication app) throws StatsManagerException
    {
        // Nothing is started here. Threads start in initialize, which the factory calls right
        // after construction.
        m_app = app;

        m_eventQueues = new CopyOnWriteArraySet<>();

        m_localQueueOptions = LocalEventQueue.fetchOptions(m_app);

        // Just a constant, artificial maximum for the overall
        // number of events waiting to be processed. Events are
        // discarded if this size is exceeded (the serializer
        // just can't keep pace).
        m_postedEvents = new ArrayBlockingQueue<>(1024);

        // The latter is needed to throttle 'event discarded'
        // log messages. Obviously, it would be self-defeating
        // if a surge in postings caused the manager to generate
        // log messages at nearly the same rate until the
        // surge has eventually subsided.
        m_discardedEventLogger = new DiscardedEventLogger();

        m_serializerThread = new SerializerThread();

        try
        {
            m_gdcContext = GDCContext.newInstance(StatsEvent.class);
            m_statsEventType = m_gdcContext.getReferenceType(StatsEvent.class);
        }
        catch (GDCException e)
        {
            throw new StatsManagerException(e,
                    "failed to initialize event manager");
        }
    }

    /**
     * Shuts down the event processor.
     */
    private void dispose()
    {
        if (!m_disposed)
        {
            // Set before interrupting so that the serializer terminates
            m_disposed = true;

            try
            {
                m_serializerThread.interrupt();
                // Waits at most 5 seconds; the queues are disposed afterwards even if the
                // serializer is still running.
                m_serializerThread.join(5000);
                if (m_serializerThread.isAlive())
                {
                    log().errp(
                            "serializer sill alive after 5 seconds");
                }
            }
            catch (Throwable e)
            {
                // Throwable is caught so that disposing the queues below still runs.
                log().debug(e);
            }

            for (EventQueue queue : m_eventQueues)
            {
                // A queue that fails to dispose does not stop the remaining queues from being
                // disposed.
                try
                {
                    queue.dispose();
                }
                catch (Throwable e)
                {
                    log().debug(e);
                }
            }
        }
    }

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Thread serializing events across all consumers.
     */
    private final class SerializerThread extends Thread
    {
        SerializerThread()
        {
            super("stats-event-serializer");
        }

        @Override
        public void run()
        {
            try
            {
                // Only ends once processEvent returns false, i.e. after an interrupt following
                // disposal. A runtime exception from a sink is logged and the loop goes on.
                while (processEvent())
                {
                    // NOP
                }
            }
            catch (Throwable exc)
            {
                log().err(exc,
                        "stats event manager: serializer terminated abnormally");
            }
        }

        private boolean processEvent()
        {
            try
            {
                // Blocks until a batch is available. Every sink receives the same list instance.
                List<StatsEvent> events = m_postedEvents.take();
                for (EventQueue queue : m_eventQueues)
                {
                    EventSink sink = queue.sink();
                    // Queues without a sink are skipped for this batch.
                    if (sink != null)
                    {
                        try
                        {
                            sink.postEvents(events);
                        }
                        catch (RuntimeException e)
                        {
                            log().err(e,
                                    "stats event manager: event sink failed");
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // The serializer thread is interrupted on disposal
                if (m_disposed)
                {
                    return false;
                }
                else
                {
                    // An interrupt without disposal is logged and the loop continues.
                    log().debug(e);
                }
            }

            return true;
        }
    }

    /**
     * Logs discarded events.
     */
    private final class DiscardedEventLogger
    {
        private int m_count;

        private Instant m_lastReport = Instant.now();

        private Instant m_nextReport =
                m_lastReport.plus(MAX_DISCARDED_EVENT_LOG_INTERVAL);

        DiscardedEventLogger()
        {
            // NOP
        }

        synchronized void eventsDiscarded(int count)
        {
            Instant now = Instant.now();
            int logCount = 0;
            Instant since = m_lastReport;
            // For example, discards of 600 and then 500 produce one report of 1100 on the second
            // call. The "since" time is the previous report, or logger creation for the first
            // report.
            if ((m_count += count) >= 1000 || now.isAfter(m_nextReport))
            {
                logCount = m_count;
                m_count = 0;
                m_lastReport = now;
                m_nextReport = now.plus(MAX_DISCARDED_EVENT_LOG_INTERVAL);
            }

            if (logCount != 0)
            {
                log().err(
                        "%d statistics events discarded since %s"
                                + " (serializer too slow?)",
                        logCount,
                        since
                );
            }
        }
    }

    /**
     * Event manager factory.
     */
    public static final class Factory
            extends StatsEventManagerFactory
    {
        @Override
        protected DispRef<IStatsEventManager> _newInstance(IApplication app)
                throws StatsManagerException
        {
            if (app == null)
            {
                throw new NullArgumentException("app");
            }

            StatsEventManager mng = new StatsEventManager(app);
            // The manager is initialized before the reference is handed out. Disposing the
            // reference runs the private dispose.
            mng.initialize();
            return new DispRef<IStatsEventManager>(mng)
            {
                @Override
                public void dispose()
                {
                    ((StatsEventManager)get()).dispose();
                }
            };
        }
    }
}
