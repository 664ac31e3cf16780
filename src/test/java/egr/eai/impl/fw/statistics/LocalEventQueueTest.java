/*
 * Starts the statistics event manager through its factory with an application that has no
 * properties. It opens an event queue, overflows it with one batch, and checks that a later single
 * event still arrives. The manager is held through a DispRef. The queue is closed and then the
 * manager disposed, whether or not the checks pass.
 */
package egr.eai.impl.fw.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.IStatsEventQueue;
import egr.eai.fw.statistics.SessionOpenEvent;
import egr.eai.fw.statistics.SessionStatsEvent;
import egr.eai.fw.statistics.StatsEventManagerFactory;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LocalEventQueueTest {

    static {
        // Runs when the class loads, so the factory is set to this loader before APP is built and
        // before any test calls it.
        FactoryLoader.setClassLoader(LocalEventQueueTest.class.getClassLoader());
    }

    /** Without properties the queue has its default size, 64 KB, and no HTTP upload is set up. */
    private static final IApplication APP = (IApplication) Proxy.newProxyInstance(
        IApplication.class.getClassLoader(), new Class<?>[] { IApplication.class }, (p, m, a) -> {
            // getProperties throws instead of returning null; every other call answers null.
            if (m.getName().equals("getProperties"))
                throw new OperationNotSupportedException(IApplication.class, "getProperties");
            return null;
        });

    /** A batch too large for the queue is discarded whole, and the queue still takes the next one. */
    @Test
    void takesEventsAfterADiscardedBatch() throws Exception {
        DispRef<IStatsEventManager> mng = StatsEventManagerFactory.newInstance(APP);
        // The queue is opened before anything is posted.
        IStatsEventQueue queue = mng.get().openEventQueue();
        try {
            List<SessionOpenEvent> batch = new ArrayList<>();
            // 5000 events overflow the queue at its default size.
            for (int i = 0; i < 5000; i++) {
                batch.add(new SessionOpenEvent(UUID.randomUUID(), "en_US", "UTC"));
            }
            mng.get().postEvents(batch);
            UUID later = UUID.randomUUID();
            mng.get().postEvent(new SessionOpenEvent(later, "en_US", "UTC"));

            // Waits up to ten seconds. A null result is compared as null, so a lost event fails
            // the assertion instead of throwing.
            SessionStatsEvent event = (SessionStatsEvent) queue.pollEvent(Duration.ofSeconds(10));
            assertEquals(later, event == null ? null : event.getSessionId());
            // All 5000 events of the batch count as discarded, not only the part that did not fit.
            assertEquals(5000, queue.getDiscardedEventCount());
        } finally {
            queue.close();
            mng.dispose();
        }
    }
}
