package egr.eai.product.ppr;

import egr.eai.ofml.oi.ArticlePrice;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Currency;

/**
 * Holds price profile databases open across calls. A database stays in this instance's cache after
 * use until its path is passed to closePriceProfileDatabases. The path given to applyPriceProfiles
 * must hold the database for exactly that supplier, catalog and priceListID, since nothing here
 * ties them together. The normal price list ID is passed separately from the profile ID.
 */
public interface IOFMLPriceProfileCache
{
	/**
	 * Closes the price profile databases which were previously added to this instance's cache.
	 * 
	 * @param databasePaths            The full paths of the price profile databases which are no longer needed.
	 */
	public void closePriceProfileDatabases(Collection<Path> databasePaths);

	/**
	 * Special caching processing for price profiles.
	 * 
	 * @param databasePath                        The full path to the OFML Price Profile Database.
	 * @param supplier                            The supplier ID (the path must hold a price profile database of this
	 *                                            <code>supplier</code>).
	 * @param catalog                             The product catalog ID (the path must hold a price profile database of
	 *                                            this <code>catalog</code> of the supplier).
	 * @param priceListID                         The price profile ID to apply (the path must hold a price profile
	 *                                            database with this <code>priceListID</code> for the specified
	 *                                            supplier's catalog).
	 * @param normalPriceListID                   The normal price list ID.
	 * @param articleNumber                       The article number for which to apply the price profile.
	 * @param currency                            The currency for which to apply the price profile.
	 * @param rawPrice                            The raw price of the article for the requested profile (without any
	 *                                            price profiles applied).
	 *
	 * @see ArticlePrice
	 */
	public ArticlePrice applyPriceProfiles(Path databasePath, String supplier, String catalog, String priceListID, String normalPriceListID, String articleNumber, Currency currency, ArticlePrice rawPrice)
		throws InvalidArticlePriceDataException, OfmlPPrDatabaseException;
}
