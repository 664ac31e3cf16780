package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.project.store.ProjectDatabaseException;

import java.util.function.Supplier;

/**
 * Abstract base class for projects database transactions.
 */
abstract class Transaction
{
  final ISession session;
  final short ddomId;
  /**
   * Constructs a base instance of a transaction.
   *
   * @param session the (current) session
   */
  Transaction(final ISession session, final short ddomId)
  {
    // Only checked when assertions are enabled, so a null session is not rejected otherwise.
    assert(session != null);
    this.session = session;
    this.ddomId = ddomId;
  }
  /** Tells whether this transaction is a reading transaction or a writing transaction. */
  protected abstract boolean isReadOnly();
  /**
   * Runs a transaction.
   *
   * @param provider the provider of the transaction to run
   * @param worker the worker to perform the actual operation on local data of the transaction
   * @return the completed transaction to extracted the result from
   * @throws ProjectDatabaseException if an error occurred communicating with the store, this exception may be
   *                                  <i>transient</i>
   * @throws EX any other type of exception that may occur during commitment of the transaction
   */
  static <TRX extends Transaction, EX extends Exception> TRX run(final ProjectStore store, final Supplier <TRX> provider,
                                                                 final Worker <TRX, EX> worker)
                                                                 throws ProjectDatabaseException, EX
  {
    // The counter is tested before it is decremented in the catch block, so there are at most 11
    // attempts: the first plus 10 retries.
    int retryCount = 10;
    // The sleep is delayMicros >>> 10 ms, i.e. divided by 1024. This gives 15, 31, 62, 125, 250,
    // 500 ms, then 1000 ms from the seventh retry on, because the value doubles up to a cap of
    // 1024000.
    long delayMicros = 16000L;
    for(;;)
    {
      // A fresh transaction object is obtained per attempt, so state written by a failed worker
      // run is not carried into the retry.
      final TRX transaction = provider.get();
      final boolean readOnly = transaction.isReadOnly();
      // Try-with-resources closes the store transaction on every path, including after a failed
      // commit.
      try (final PRDBTransaction t= store.beginTransaction(readOnly))
      {
        worker.work(transaction, t.project());
        // The commit is inside the try, so a transient commit failure is retried like a failure in
        // the worker. Read-only transactions are never committed.
        if (!readOnly) t.commit();
        return transaction;
      }
      catch (final ProjectDatabaseException ex)
      {
        // Only transient ProjectDatabaseExceptions are retried. EX and runtime exceptions
        // propagate at once.
        if ((!ex.isTransient()) || 0 == retryCount--) throw ex;
        try { Thread.sleep(delayMicros >>> 10); }
        catch (final InterruptedException ix)
        {
          // Interruption stops retrying. The database exception is thrown with the interruption
          // attached as suppressed.
          ex.addSuppressed(ix);
          throw ex;
        }
        delayMicros = Math.min(delayMicros + delayMicros, 1024000L);
      }
    }
  }
  //- Inner classes ------------------------------------------------------------------------------------------------------
  /**
   * Interface implemented by methods that can be passed to {@link #run(ProjectStore, Supplier, Worker)} as performer of
   * the operation to run within the transaction.
   */
  interface Worker <TRX extends Transaction, EX extends Exception>
  {
    /**
     * Performs the worker part of the transaction.
     *
     * @param transaction the running transaction the action is performed on
     * @param schema the schema object to access the tables of the underlying projects database
     * @throws egr.eai.project.store.ProjectDatabaseException if any error occurred communicating with the store
     * @throws EX any other type of exception that may occur
     */
    void work(TRX transaction, ProjectSchema schema) throws ProjectDatabaseException, EX;
  }
} // class Transaction
