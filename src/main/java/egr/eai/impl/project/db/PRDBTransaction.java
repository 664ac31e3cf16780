/*
 * A transaction exposing its project schema and JDBC connection; close narrows AutoCloseable's
 * exception to ProjectDatabaseException, so try-with-resources needs to catch only that.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.Connection;

public interface PRDBTransaction extends AutoCloseable {

	public abstract ProjectSchema project();

	public abstract Connection connection();

	public abstract void commit() throws ProjectDatabaseException;

	@Override
	public abstract void close() throws ProjectDatabaseException;
}
