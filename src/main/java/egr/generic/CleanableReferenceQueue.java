/*
 * Keeps one process-wide reference queue whose daemon thread blocks on remove and calls cleanup on
 * each enqueued reference. Every reference registered with it must implement CleanableRef, since
 * each dequeued one is cast to it. getInstance creates the queue and its thread lazily, once,
 * under the class lock.
 */
package egr.generic;

import java.lang.ref.ReferenceQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CleanableReferenceQueue extends ReferenceQueue<Object> {

    /**
     * Logger.
     */
    private static final Logger s_log = Logger.getLogger("egr.generic");

    /**
     * The singleton instance.
     */
    private static CleanableReferenceQueue s_instance;

    /**
     * Creates a new queue.
     */
    private CleanableReferenceQueue() {
        super();
    }

    /**
     * Returns the instance, allocating it if needed.
     *
     * @return the instance
     */
    static synchronized CleanableReferenceQueue getInstance() {
        var instance = s_instance;
        if (instance == null) {
            instance = new CleanableReferenceQueue();

            Thread thread = new Thread(instance::drainReferenceQueue, "disposable-reference-cleaner");
            // Daemon, so the endless drain loop does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();

            s_instance = instance;
        }
        return instance;
    }

    /**
     * Cleans up the abandoned disposables as they are enqueued.
     */
    private void drainReferenceQueue() {
        while (true) {
            try {
                ((CleanableRef) remove()).cleanup();
            }
            catch (InterruptedException ex) {
                // An interrupt is only logged; the loop goes back to waiting.
                s_log.warning(ex.toString());
            }
            catch (Throwable ex) {
                // Any other throwable, such as a failed cast or a failing cleanup, ends the
                // thread; s_instance stays set, so getInstance starts no replacement.
                s_log.log(Level.SEVERE, "unexpected exception - thread terminated", ex);
                break;
            }
        }
    }
}
