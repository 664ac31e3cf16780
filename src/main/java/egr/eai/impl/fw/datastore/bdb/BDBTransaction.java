/*
 * Wraps one JE transaction for a datastore transaction, begun in the constructor from the sync
 * policy and isolation level. For a non-transactional database no JE transaction exists, and
 * commit and abort do nothing.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.Database;

/**
 * BDB 데이터 스토어 트랜잭션.
 * <p>
 * 트랜잭션을 지원하지 않는 데이터베이스에 대해서는 BDB 트랜잭션 핸들이 null이다.
 */
final class BDBTransaction extends DSTransaction {
	/**
	 * Null when the database is not transactional; BDBTable passes it on as the handle for every
	 * operation.
	 */
	private final Transaction m_trx;
	
	BDBTransaction(Database ds, SyncPolicy syncPolicy,
					IsolationLevel isolationLevel) throws DataStoreAccessException {
		super(ds, syncPolicy, isolationLevel);
		
		if ( !ds.isTransactional() ) {
			m_trx = null;
		}
		else {
			Transaction trx;
			try {
				TransactionConfig config = new TransactionConfig();
				
				// ReadOnly makes the transaction read-only, and the other named policies pick a
				// commit durability; any other value keeps JE's default.
				switch ( syncPolicy ) {
					case ReadOnly:
						config.setReadOnly(true);
						break;
					case NoWrite:
						config.setDurability(Durability.COMMIT_NO_SYNC);
						break;
					case WriteNoFlush:
						config.setDurability(Durability.COMMIT_WRITE_NO_SYNC);
						break;
					case Flush:
						config.setDurability(Durability.COMMIT_SYNC);
						break;
					default:
						break;
				}

				// Only the three named levels change the configuration; any other level keeps the
				// environment's default isolation.
				switch ( isolationLevel ) {
					case ReadUncommitted:
						config.setReadUncommitted(true);
						break;
					case ReadCommited:
						config.setReadCommitted(true);
						break;
					case Serializable:
						config.setSerializableIsolation(true);
						break;
					default:
						break;
					
				}
				
				BDBDataStore bdb = (BDBDataStore)ds.getDataStore();
				Environment env = bdb.getEnvironment();
				// A null parent begins a top-level transaction.
				trx = env.beginTransaction(null, config);
			}
			catch ( DatabaseException e ) {
				throw BDB.wrapDatabaseException(e, "failed to create transaction");
			}
			
			m_trx = trx;
		}
	}
	
	Transaction getHandle() {
		return m_trx;
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DSTransaction#commitImpl()
	 */
	@Override
	protected void commitImpl() throws TransientDataStoreException, DataStoreAccessException {
		try {
			Transaction trx = m_trx;
			if ( trx != null ) {
				trx.commit();
			}
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "failed to commit transaction");
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "failed to commit transaction");
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DSTransaction#abortImpl()
	 */
	@Override
	protected void abortImpl() throws DataStoreAccessException  {
		// Abort maps every DatabaseException the same way, with no separate lock-conflict case as
		// commit has.
		try {
			Transaction trx = m_trx;
			if ( trx != null ) {
				trx.abort();
			}
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "failed to abort transaction");
		}
	}
}
