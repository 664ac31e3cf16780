/*
 * Builds a basket from BasketTest's project and host proxies and prices one user article with the
 * STANDARD procedure loaded from the distribution's pricing folder, then checks the net value of
 * the item and of the whole basket. A second test sets the basket's currency and reads it back.
 */
package egr.eai.impl.basket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.basket.BasketFactory;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.pricing.DocumentCalculationFactory;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.PricingProcedureLoaderFactory;
import egr.eai.fw.IConfigFileSet;
import egr.eai.ofml.IOFMLManager;
import egr.eai.project.IProject;
import egr.eai.types.Money;
import egr.eai.types.PlainText;
import egr.eai.util.FactoryLoader;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Currency;

import org.junit.jupiter.api.Test;

/**
 * The basket's prices: the standard pricing procedure that the distribution ships in etc/pricing,
 * calculated over a user article of the basket as Basket.addPriceCalculation joins the two (its
 * licensed feature is off here), and the basket's currency as the Basket service sets it.
 */
class BasketPriceTest {

	static {
		// Set in a static block, so factories are found through this test's class loader before
		// any test builds a basket.
		FactoryLoader.setClassLoader(BasketPriceTest.class.getClassLoader());
	}

	private static final Currency USD = Currency.getInstance("USD");

	@Test
	void standardProcedureGivesTheItemAndBasketNetValues() throws Exception {
		final IProject project = BasketTest.newProject(false);
		final Basket basket = (Basket)BasketFactory
				.newInstance(project, BasketTest.host(IOFMLManager.class), BasketTest.newBasketConfig(project)).get();
		final UserArticleItem article = (UserArticleItem)basket.getItem(basket.insertUserArticle(null, null, PlainText.of("A100")));
		// A price of 250.00 USD each with a quantity of 2 gives the 500.00 net value checked
		// below.
		article.setPDSalesPrice(new Money(new BigDecimal("250.00"), USD), false);
		article.setQuantity(Decimal64.valueOf(2), false);

		// The document calculation joins the procedure, the basket's document callbacks and its
		// currency. The article's own item callbacks then give its item calculation.
		final IDocumentCalculation calc = DocumentCalculationFactory.newCalculation(project.getSession(),
				PricingProcedureLoaderFactory.newInstance(project.getSession().getApplication(),
						Path.of("src/main/dist/etc/pricing"), IConfigFileSet.getDefault()).getPricingProcedure("STANDARD"),
				basket.getDocumentCalculationCallbacks(), basket.getCurrency());
		final IItemCalculation item = calc.newItemCalculation(article.getItemCalculationCallbacks()).get();
		final Money netValue = new Money(new BigDecimal("500.00"), USD);
		assertEquals(netValue, item.getLineByTag("NET_VALUE").getValue());
		// The basket's net value equals the item's because the article is the basket's only
		// position.
		assertEquals(netValue, calc.getLineByTag("NET_VALUE").getValue());
	}

	/**
	 * The Basket service sets and reads the currency of the basket as its configuration.
	 */
	@Test
	void basketCurrencyIsSetAsItsConfiguration() throws Exception {
		final IProject project = BasketTest.newProject(false);
		final IBasketConfig basket = (IBasketConfig)BasketFactory
				.newInstance(project, BasketTest.host(IOFMLManager.class), BasketTest.newBasketConfig(project)).get();
		basket.setCurrency(Currency.getInstance("EUR"));
		assertEquals(Currency.getInstance("EUR"), basket.getCurrency());
	}
}
