package egr.eai.fw.datastore;

/**
 * TransactionRunner calls this once per attempt, so each retry gets a fresh transaction.
 */
public interface TransactionFactory<T extends ITransaction> {

    /**
     * Create a new transaction.
     *
     * @throws DataStoreAccessException If a new transaction cannot be created.
     */
    T create() throws DataStoreAccessException;
}
