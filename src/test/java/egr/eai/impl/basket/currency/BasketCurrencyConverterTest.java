/*
 * Checks that a basket's conversion rates, read from XML, are completed from the shipped currency
 * file and rebased onto that file's reference currency. The session and application are bare
 * proxies. Every call on them returns null, except getApplication, which returns the application.
 * Any method with a primitive return type called on them would therefore throw a
 * NullPointerException.
 */
package egr.eai.impl.basket.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Currency;

import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

/**
 * The conversion rates of a basket as a basket file brings them: the rates that the file lacks come
 * from the currency file that the distribution ships in etc.
 */
class BasketCurrencyConverterTest {

	/**
	 * A basket saved where Swiss francs were the reference currency: its US dollars come from the
	 * shipped file, where the euro is the reference, so 95 francs (100 euros) are 110 dollars.
	 */
	@Test
	void defaultRatesAreRebasedOntoTheFilesReferenceCurrency() throws Exception {
		final IApplication app = (IApplication)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IApplication.class }, (proxy, method, args) -> null);
		final ISession session = (ISession)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISession.class }, (proxy, method, args) -> method.getName().equals("getApplication") ? app : null);
		// The currency file path is relative, so the test must run from the project directory.
		final BasketCurrencyConverter converter = new BasketCurrencyConverter(session,
				new CurrencyFile(Logger.get(app, null, LOG_FACILITY.get()), Path.of("src/main/dist/etc/currencies.cfg")));

		final XMLStreamReader reader = XML.newXMLStreamReader("basket", new StringReader(
				"<convRates><convRate currency=\"CHF\" value=\"1\"/><convRate currency=\"EUR\" value=\"1.05263\"/>"
				+ "<refCurrency id=\"CHF\"/></convRates>"));
		// A fresh reader stands at the start of the document, and nextTag moves it onto the
		// convRates start element before it is handed to loadCurrencies.
		reader.nextTag();
		converter.loadCurrencies(reader);

		final Currency usd = Currency.getInstance("USD");
		// 95 × 1.05263 gives 99.99985 euros. The expected amount is written with two decimals,
		// matching the 2 passed to convert.
		assertEquals(new Money(new BigDecimal("110.00"), usd),
				converter.convert(new Money(new BigDecimal("95.00"), Currency.getInstance("CHF")), usd, 2));
	}
}
