/*
 * Hands out OFML databases per catalog and package; each returned database is AutoCloseable.
 */
package egr.eai.product.ofml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;

public interface IOFMLDatabaseManager {

   IOFMLDatabase acquireDatabase(CatalogId cid, PackageId pkgId) throws PackageNotFoundException, OfmlDatabaseOpenException;

}
