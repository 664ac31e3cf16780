/*
 * Maps Berkeley DB JE exceptions to the data store's exception types, carrying the cause and a
 * message built from a format and its arguments.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockTimeoutException;
import com.sleepycat.je.TransactionTimeoutException;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreTimeoutException;
import egr.eai.fw.datastore.TransactionSerializationException;
import egr.eai.fw.datastore.TransientDataStoreException;

/**
 * Turns Berkeley DB JE exceptions into data store exceptions.
 */
final class BDB {
	private BDB() {}
	
	/**
	 * Returns the new exception rather than throwing it, so the caller writes throw
	 * BDB.wrapDatabaseException(...) and the compiler knows the branch ends there.
	 */
	static DataStoreAccessException wrapDatabaseException(DatabaseException e, String format, Object... args) {
		return new DataStoreAccessException(e, format, args);
	}
	
	/**
	 * A lock or transaction timeout becomes a {@link DataStoreTimeoutException}; any other lock
	 * conflict (a deadlock, a preempted lock) a {@link TransactionSerializationException}. Both are
	 * transient, so the transaction may be run again.
	 */
	static TransientDataStoreException wrapLockConflictException(LockConflictException e, String format, Object... args) {
		// Any conflict other than these two timeouts falls through to the serialization exception.
		if ( e instanceof LockTimeoutException || e instanceof TransactionTimeoutException )
			return new DataStoreTimeoutException(e, format, args);
		return new TransactionSerializationException(e, format, args);
	}
}
