/*
 * Abstract factory that produces IOAMDatabaseManager instances. A static FactoryLoader bound to
 * this class supplies the concrete factory. The static newInstance forwards the application,
 * package manager and OFML database manager to that factory's _newInstance and returns its DispRef
 * unchanged.
 */
package egr.eai.product.oam;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class OAMDatabaseManagerFactory extends FactoryBase
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private final static FactoryLoader<OAMDatabaseManagerFactory>	s_loader = new FactoryLoader<>
																		( OAMDatabaseManagerFactory.class );
	
	//##############################################################################
	// Abstract implementation
	//##############################################################################
	/** Constructor should only be called by subclasses */
	protected						OAMDatabaseManagerFactory
													( )
	{
	}
	
	//------------------------------------------------------------------------------
	// Implementers have to override this method
	//------------------------------------------------------------------------------
	protected abstract DispRef<IOAMDatabaseManager>
									_newInstance	( IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng );

	//------------------------------------------------------------------------------
	// Interface functions
	//------------------------------------------------------------------------------
	public static DispRef<IOAMDatabaseManager>
									newInstance		( IApplication app, IPackageManager pkgMng, IOFMLDatabaseManager ofmlDbMng )
	{
		// No factory instance is cached in this class; getFactory() is consulted on each call, and
		// the three arguments pass through without null checks.
		return s_loader.getFactory()._newInstance( app, pkgMng, ofmlDbMng );
	}
}
