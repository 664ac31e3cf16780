/*
 * Begin, commit and rollback each take a locator; the no-argument forms pass an empty string to
 * the abstract versions that subclasses implement.
 */
package egr.generic.db;

public abstract class GDbTransactionHandler
{
	protected GDbTransactionHandler() {}

	public void begin() throws GDbException
	{
		begin("");
	}

	public abstract void begin(String locator) throws GDbException;

	public void commit() throws GDbException
	{
		commit("");
	}

	public abstract void commit(String locator) throws GDbException;

	public void rollback() throws GDbException
	{
		rollback("");
	}

	public abstract void rollback(String locator) throws GDbException;
}
