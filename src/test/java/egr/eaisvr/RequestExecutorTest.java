/*
 * Runs two commands on a RequestExecutor, the first leaving its thread's interrupt flag set, and
 * checks that the same worker runs the second with the flag clear. CompletableFutures carry the
 * thread and flag out of each command, and get() makes the test wait for each to finish.
 */
package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import egr.eai.fw.IApplication;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RequestExecutorTest {

    /**
     * Every method call on this proxy returns null.
     */
    private static final IApplication APP = (IApplication) Proxy.newProxyInstance(
        IApplication.class.getClassLoader(), new Class<?>[] { IApplication.class }, (p, m, a) -> null);

    /** A command that leaves its thread interrupted does not keep the idle worker from waiting for the next. */
    @Test
    void workerServesTheNextCommandAfterAnInterruptedOne() throws Exception {
        RequestExecutor executor = new RequestExecutor(APP, 1, 1, TimeUnit.SECONDS, 0, null);
        CompletableFuture<Thread> first = new CompletableFuture<>();
        executor.execute(() -> {
            // The flag stays set when the command returns, leaving the worker interrupted.
            Thread.currentThread().interrupt();
            first.complete(Thread.currentThread());
        });
        // Blocks until the first command has run and records which thread ran it.
        Thread worker = first.get();
        CompletableFuture<Thread> second = new CompletableFuture<>();
        CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
        executor.execute(() -> {
            // Read at the start of the command, so it shows the flag as the worker handed it over.
            interrupted.complete(Thread.currentThread().isInterrupted());
            second.complete(Thread.currentThread());
        });
        // The same thread shows the interrupted worker stayed alive and took the next command.
        assertSame(worker, second.get());
        assertFalse(interrupted.get());
    }
}
