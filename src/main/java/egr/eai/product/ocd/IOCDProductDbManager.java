package egr.eai.product.ocd;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;

/**
 * Manager for all loaded OCD product databases (packages).
 */
public interface IOCDProductDbManager {
   
   /**
    * Returns the OCD product database of a package.
    * @param cid Catalog ID.
    * @param pkgId Product package ID.
    * @return Product database.
    * @throws PackageNotFoundException Package not found.
    * @throws NoDatabaseException Package does not contain a database.
    * @throws DataAccessException If data cannot be fetched from the database because of invalid field values in the database, etc.
    */
   IOCDProductDb getProductDatabase(CatalogId cid, PackageId pkgId) throws PackageNotFoundException, NoDatabaseException, DataAccessException;
   
}
