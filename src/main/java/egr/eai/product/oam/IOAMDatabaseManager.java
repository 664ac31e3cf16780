/*
 * Hands out an IOAMDatabase for a catalog and package pair. A missing package, a failed OAM
 * database opening and a failed OFML database opening are each reported through a separate
 * declared exception.
 */
package egr.eai.product.oam;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;

public interface IOAMDatabaseManager
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	IOAMDatabase				acquireDatabase		( CatalogId catalogId, PackageId packageId )
														throws PackageNotFoundException, OamDatabaseOpenException, OfmlDatabaseOpenException;
}
