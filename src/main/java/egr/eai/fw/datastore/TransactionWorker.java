/*
 * Work that TransactionRunner runs inside a transaction it creates; the result becomes the
 * runner's return value.
 */
package egr.eai.fw.datastore;

public interface TransactionWorker<T extends ITransaction, R> {

    R run(T tx) throws DataStoreException;
}
