package egr.eai.product.ppr;

import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.ofml.oi.ArticlePrice;

import java.util.Currency;

/**
 * Unlike the cache interface, no database path or price list ID is passed; the price profile
 * settings in pprInfo take their place. It also declares CatalogProfileNotFoundException, which
 * the cache variant does not.
 */
public interface IOFMLPriceProfileManager
{
	/**
	 * Special processing for price profiles.
	 * 
	 * @param pprInfo                             Price profile settings of the active project to be used for the
	 *                                            request.
	 * @param supplier                            The supplier ID.
	 * @param catalog                             The product catalog ID.
	 * @param normalPriceListID                   The normal price list ID.
	 * @param articleNumber                       The article number for which to apply the price profile.
	 * @param currency                            The currency for which to apply the price profile.
	 * @param rawPrice                            The raw price of the article for the requested profile (without any
	 *                                            price profiles applied).
	 *
	 * @see ArticlePrice
	 */
	public ArticlePrice applyPriceProfiles(PriceProfileInformation pprInfo, String supplier, String catalog, String normalPriceListID, String articleNumber, Currency currency, ArticlePrice rawPrice)
		throws CatalogProfileNotFoundException, InvalidArticlePriceDataException, OfmlPPrDatabaseException;
}
