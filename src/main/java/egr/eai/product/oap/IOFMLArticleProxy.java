/*
 * Per-article OFML handle returned through IOAPCallbacks. It gives a symbolic description, the
 * article's OFML object path, and pre-configuration start and finish calls.
 */
package egr.eai.product.oap;

import egr.eai.basket.BasketException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.OAPException;

public interface IOFMLArticleProxy
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	String						getSymbolicArticleDescription
													( );
	/**
	 * Resolving or creating the path can involve data registration, databases, OFML and the
	 * basket, and each of these is reported through its own declared exception.
	 */
	ObjectPath					getObjectPath		( boolean create )
													throws DataRegistrationException, DatabaseException,
														   OFMLException, BasketException;

	boolean						startPreConfiguration
													( String actId );
	void						finishPreConfiguration
													( boolean success )
													throws OAPException;
}
