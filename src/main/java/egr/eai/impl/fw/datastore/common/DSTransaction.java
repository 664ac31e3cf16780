/*
 * Base transaction that tracks whether it is in progress, committed or aborted, and passes each
 * table read or write to the table's own implementation after checking that it may run. Every data
 * operation first validates the table and the state through check, then delegates to DBTable, and
 * aborts the whole transaction if the delegate throws. Subclasses supply commitImpl and abortImpl;
 * commit and abort call them only while the transaction is still in progress, so calls after
 * completion do nothing. close commits a read-only transaction and aborts any other, so writes
 * must be committed explicitly before close.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.InvalidFieldValueException;
import egr.eai.fw.datastore.IsolationLevel;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.SyncPolicy;
import egr.eai.fw.datastore.Table;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.generic.Util;

public abstract class DSTransaction implements ITransaction {

  /**
   * A transaction starts InProgress and moves once to Commited or Aborted; the setters only leave
   * InProgress.
   */
  protected enum State { InProgress, Commited, Aborted }

  private final Database m_db;
  private final SyncPolicy m_sync;
  private final IsolationLevel m_isolation;
  private State m_state;

  protected DSTransaction(Database db, SyncPolicy sync, IsolationLevel isolation) {
    assert db != null;
    assert sync != null;
    assert isolation != null;

    m_db = db;
    m_sync = sync;
    m_isolation = isolation;
    m_state = State.InProgress;
  }

  @Override
  public final void close() throws TransientDataStoreException, DataStoreAccessException {
    if (isReadOnly()) {
      commit();
    } else {
      abort();
    }
  }

  @Override
  public final void commit() throws TransientDataStoreException, DataStoreAccessException {
    // If commitImpl throws, the state still becomes Aborted and the original throwable propagates;
    // abortImpl is not called on this path.
    if (isInProgress()) try {
      commitImpl();
      setCommited();
    } catch (Throwable t) {
      setAborted();
      throw t;
    }
  }

  @Override
  public final void abort() throws DataStoreAccessException {
    // The finally marks the transaction Aborted even when abortImpl fails, so an abort attempt on
    // a running transaction always ends it.
    if (isInProgress()) try {
      abortImpl();
    } finally {
      setAborted();
    }
  }

  @Override
  public final Row<?> lookup(Table table, long recordId)
      throws TransientDataStoreException, DataStoreAccessException {
    // check runs outside the try, so a foreign table, a finished transaction or a write on a
    // read-only one throws without aborting; only failures inside the table call abort the
    // transaction before rethrowing.
    DBTable dbTable = check(table, false);
    try {
      return dbTable.lookup(this, recordId);
    } catch (Throwable t) {
      // abort(t) attempts the rollback, then t is rethrown so the caller sees the table's original
      // failure.
      abort(t);
      throw t;
    }
  }

  @Override
  public final <T> ResultSet<?> lookup(Table table, Column<T> column, T value)
      throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
    DBTable dbTable = check(table, false);
    try {
      return dbTable.lookup(this, column, value);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final ResultSet<?> lookup(Table table, FieldSet condition)
      throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
    DBTable dbTable = check(table, false);
    try {
      return dbTable.lookup(this, condition);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final ResultSet<?> lookupAll(Table table)
      throws TransientDataStoreException, DataStoreAccessException {
    DBTable dbTable = check(table, false);
    try {
      return dbTable.lookupAll(this);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final FieldSet insert(Table table, FieldSet fields)
      throws InvalidFieldValueException, ConstraintViolationException, TransientDataStoreException,
          DataStoreAccessException {
    // Writes pass true so check rejects them with IllegalStateException on a read-only
    // transaction.
    DBTable dbTable = check(table, true);
    try {
      return dbTable.insert(this, fields);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final int update(Table table, FieldSet condition, FieldSet values)
      throws NoIndexException, InvalidFieldValueException, ConstraintViolationException,
          TransientDataStoreException, DataStoreAccessException {
    DBTable dbTable = check(table, true);
    try {
      return dbTable.update(this, condition, values);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final int delete(Table table, FieldSet condition)
      throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
    DBTable dbTable = check(table, true);
    try {
      return dbTable.delete(this, condition);
    } catch (Throwable t) {
      abort(t);
      throw t;
    }
  }

  @Override
  public final boolean isReadOnly() {
    // Only SyncPolicy.ReadOnly counts as read-only; every other policy lets insert, update and
    // delete pass check.
    return (m_sync == SyncPolicy.ReadOnly);
  }

  @Override
  public final SyncPolicy getSyncPolicy() {
    return m_sync;
  }

  @Override
  public final IsolationLevel getIsolationLevel() {
    return m_isolation;
  }

  public final boolean isInProgress() {
    return (m_state == State.InProgress);
  }

  protected final Database getDatabase() {
    return m_db;
  }

  protected final DataStore getDataStore() {
    return m_db.getDataStore();
  }

  protected final void setCommited() {
    // With assertions enabled, a second state change fails here; commit and abort avoid it by
    // testing isInProgress first.
    assert isInProgress();
    m_state = State.Commited;
  }

  protected final void setAborted() {
    assert isInProgress();
    m_state = State.Aborted;
  }

  protected final void abort(Throwable t) {
    // Hands the original throwable and the no-argument abort to Util.gCatchAll.
    Util.gCatchAll(t, this::abort);
  }

  protected abstract void commitImpl()
      throws TransientDataStoreException, DataStoreAccessException;
  protected abstract void abortImpl()
      throws DataStoreAccessException;

  private DBTable<?> check(Table table, boolean write) {
    // The cast accepts only tables of this implementation; any other Table fails with
    // ClassCastException. Checks run in order: owning database, then state, then read-only.
    DBTable dbTable = (DBTable)table;
    if (dbTable.getDatabase() != m_db) {
      throw new IllegalArgumentException("table: does not pertain to this database");
    } else if (!isInProgress()) {
      // The message is built from the lowercased state name, for example "transaction already
      // aborted".
      throw new IllegalStateException("transaction already " + m_state.toString().toLowerCase());
    } else if (write && isReadOnly()) {
      throw new IllegalStateException("transaction is read-only");
    }
    return dbTable;
  }

}
