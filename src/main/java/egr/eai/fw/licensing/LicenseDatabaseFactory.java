/*
 * Gives a static entry point that gets a LicenseDatabaseFactory subclass through a FactoryLoader
 * and hands it the work of building an ILicenseDatabase for an application and a connection.
 */
package egr.eai.fw.licensing;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.sql.Connection;

public abstract class LicenseDatabaseFactory extends FactoryBase
{
	// Protected constructors
	/**
	 * Construct a LicenseDatabaseFactory object.
	 */
	protected LicenseDatabaseFactory()
	{
		// nothing to do
	}

	// Public static methods
	public static ILicenseDatabase newInstance(IApplication app_, Connection conn_)
	{
		return s_loader.getFactory()._newInstance(app_, conn_);
	}

	// Public methods
	public abstract ILicenseDatabase _newInstance(IApplication app_, Connection conn_);

	private static final FactoryLoader<LicenseDatabaseFactory> s_loader;
	static
	{
		// The loader is built once when the class loads, so every newInstance call uses it.
		s_loader = new FactoryLoader<>(LicenseDatabaseFactory.class);
	}
}
