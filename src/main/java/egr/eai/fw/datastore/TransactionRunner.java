package egr.eai.fw.datastore;

import egr.generic.Pair;
import egr.generic.Util;

/**
 * A wrapper for data store transactions. It encapsulates transient error handling, progressive backoff and certain data
 * store errors.
 */
public class TransactionRunner {

    /**
     * Only static methods; no instances.
     */
    private TransactionRunner() {
    }

    /**
     * Runs a data store transaction.
     * <p>
     * Transient errors are handled gracefully. See {@link TransientDataStoreException}.
     *
     * @param factory A factory function.
     * @param worker The worker.
     * @return The value returned from the worker.
     * @throws DataStoreException If the transaction fails or transient errors persist after all retries.
     */
    public static <T extends ITransaction, R> R run(final TransactionFactory<T> factory,
            final TransactionWorker<T, R> worker) throws DataStoreException {
        // At most 10 retries; the delay (millis >>> 10) starts at 15 ms and doubles up to 1000 ms.
        int c = 10;
        long millis = 16_000;
        while (true) {
            try {
                // try-with-resources closes the transaction on every exit, before the catch clause
                // runs. So each attempt's transaction is closed before the back-off sleep.
                try (var tx = factory.create()) {
                    final var result = worker.run(tx);
                    // Commits only if the worker left the transaction open. A transient error
                    // thrown by commit is retried like one from the worker.
                    if (tx.isInProgress()) {
                        tx.commit();
                    }
                    return result;
                }
            } catch (final TransientDataStoreException ex) {
                // With c starting at 10, the worker runs at most 11 times. The 11th transient
                // failure is rethrown after 10 sleeps.
                if (c-- == 0) {
                    throw ex;
                }
                try {
                    // ~ exponential back-off
                    Thread.sleep(millis >>> 10);
                } catch (final InterruptedException ex2) {
                    // On interrupt the original transient error is rethrown with the interrupt
                    // attached as suppressed.
                    ex.addSuppressed(ex2);
                    throw ex;
                }
                // Delays run 15, 31, 62, 125, 250, 500, then 1000 ms for every later attempt.
                millis = Math.min(millis + millis, 1024_000);
            }
        }
    }

    /**
     * Runs a data store transaction. The transaction is the first pair element and it must be committed, aborted or
     * closed explicitly. It is not committed authomatically.
     * <p>
     * Transient errors are handled gracefully. See {@link TransientDataStoreException}.
     *
     * @param factory A factory function.
     * @param worker The worker.
     * @return The value returned from the worker.
     * @throws DataStoreException If the transaction fails or transient errors persist after all retries.
     */
    public static <T extends ITransaction, R> Pair<T, R> runNoClose(final TransactionFactory<T> factory,
            final TransactionWorker<T, R> worker) throws DataStoreException {
        // See run(TranscationFactory<T>,TransactionWorker<T,R;>)

        int c = 10;
        long millis = 16_000;
        while (true) {
            // Created outside the try, so a failure here propagates at once without retry or
            // abort, unlike run.
            final var tx = factory.create();
            try {
                try {
                    // On success the transaction stays open and the caller owns it.
                    return new Pair<>(tx, worker.run(tx));
                } catch (final TransientDataStoreException ex) {
                    if (c-- == 0) {
                        throw ex;
                    }
                    try {
                        Thread.sleep(millis >>> 10);
                    } catch (final InterruptedException ex2) {
                        ex.addSuppressed(ex2);
                        throw ex;
                    }
                    Util.gCatchAll(ex, tx::abort);
                }
            } catch (final Throwable ex) {
                Util.gCatchAll(ex, tx::abort);
                throw ex;
            }
            // Reached only after a transient failure was retried and slept on.
            millis = Math.min(millis + millis, 1024_000);
        }
    }

    /**
     * Runs a data store transaction. The transaction is the first pair element and it must be committed, aborted or
     * closed explicitly.
     * <p>
     * Transient errors are handled gracefully. See {@link TransientDataStoreException}.
     *
     * @param factory A factory function.
     * @param worker The worker.
     * @see #runNoClose(TransactionFactory, TransactionWorker)
     * @return The transaction
     * @throws DataStoreException If the transaction fails or transient errors persist after all retries.
     */
    public static <T extends ITransaction> T runNoClose2(final TransactionFactory<T> factory,
            final TransactionWorker<T, Void> worker) throws DataStoreException {
        // The worker's Void result is dropped; only the open transaction is returned.
        return runNoClose(factory, worker)
            .getFirst();
    }
}
