/*
 * Abstract factory for IOAPManager instances. A static FactoryLoader bound to this class supplies
 * the concrete factory. newInstance forwards the project and OFML manager to that factory's
 * _newInstance and returns its DispRef as is.
 */
package egr.eai.product.oap;

import egr.eai.ofml.IOFMLManager;
import egr.eai.project.IProject;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class OAPManagerFactory extends FactoryBase
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private final static FactoryLoader<OAPManagerFactory>	s_loader = new FactoryLoader<>
																		( OAPManagerFactory.class );
	
	//##############################################################################
	// Abstract implementation
	//##############################################################################
	/** Constructor should only be called by subclasses */
	protected						OAPManagerFactory
													( )
	{
	}
	
	//------------------------------------------------------------------------------
	// Implementers have to override this method
	//------------------------------------------------------------------------------
	protected abstract DispRef<IOAPManager>
									_newInstance	( IProject prj, IOFMLManager ofmlMng );

	//------------------------------------------------------------------------------
	// Interface functions
	//------------------------------------------------------------------------------
	public static DispRef<IOAPManager>
									newInstance		( IProject prj, IOFMLManager ofmlMng )
	{
		// No factory is cached in this class; getFactory() is consulted on each call, and both
		// arguments pass through without null checks.
		return s_loader.getFactory()._newInstance( prj, ofmlMng );
	}
}
