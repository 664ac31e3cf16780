/*
 * Declares one operation that turns an article's raw ArticlePrice into a profiled price, keyed by
 * supplier, catalog, price lists and currency.
 */
package egr.eai.product.ppr;

import egr.eai.ofml.oi.ArticlePrice;

import java.util.Currency;

public interface IOFMLPriceProfile
{
	public ArticlePrice applyPriceProfiles(String supplier, String catalog, String priceListID, String normalPriceListID, String articleNumber, Currency currency, ArticlePrice rawPrice)
		throws InvalidArticlePriceDataException, OfmlPPrDatabaseException;
}
