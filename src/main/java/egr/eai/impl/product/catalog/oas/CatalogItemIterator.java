/*
 * Abstract closeable cursor over catalog items, handing out items through nextItem; its close may
 * throw CatalogDataAccessException.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogDatabaseException;

/*package*/ abstract class CatalogItemIterator implements AutoCloseable
{
	@Override
	public abstract void close() throws CatalogDataAccessException;
	abstract AbstractCatalogItem nextItem() throws CatalogDatabaseException;
}
