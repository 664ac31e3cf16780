package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

public final class TransactionRunner
{
    private TransactionRunner() {}

    /**
     * Repeats the SQL transaction until it succeeds, a non-transient SQL error occurs
     * or the retries are used up.
     * @param <R> The type of the return value.
     * @param <EXCEPTION> The type of exception.
     * @param db A {@code ProjectDatabase}.
     * @param readOnly Whether the transaction is read-only.
     * @param worker A {@code Worker} with a method to be called within a SQL transaction.
     * @return The return value of {@code worker.run()}.
     * @throws ProjectDatabaseException
     * @throws EXCEPTION
     */
    public static <R, EXCEPTION extends Exception>
    R run(final ProjectDatabase db, boolean readOnly, Worker<R, EXCEPTION> worker)
        throws ProjectDatabaseException, EXCEPTION
    {
        // 10 retries after the first attempt, i.e. up to 11 attempts.
        int retries = 10;
        // Delay in 1/1024 ms: 16000 >>> 10 = 15 ms, then 31, 62, 125, 250, 500 and 1000 ms, then
        // 1000 ms until retries run out.
        long millis = 16_000;

        while (true)
        {
            try
            {
                // Each attempt opens a new transaction and closes it before any retry.
                try (var trans = db.beginTransaction(readOnly))
                {
                    // Exceptions of type EXCEPTION thrown by the worker propagate without a retry.
                    return worker.run(trans);
                }
            }
            catch (ProjectDatabaseException e)
            {
                // Post-decrement allows exactly 10 retries before the exception is rethrown.
                if (e.isTransient() && retries-- != 0)
                {
                    try
                    {
                        Thread.sleep(millis >>> 10); // retry delay 15 ... 1000 msec
                    }
                    catch (InterruptedException e2)
                    {
                        // An interrupt ends retrying. The database error is rethrown with the
                        // interruption attached.
                        e.addSuppressed(e2);
                        throw e;
                    }
                    // Back off exponentially, up to a max.
                    millis = Math.min(millis + millis, 1_024_000);
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    //==================================================================

    /**
     * A Worker object with a method to be called within a SQL transaction.
     * @param <R> The return type.
     * @param <EXCEPTION> An exception type.
     */
    public interface Worker<R, EXCEPTION extends Exception>
    {
        R run(PRDBTransaction trans) throws ProjectDatabaseException, EXCEPTION;
    }
}
