package egr.eai.impl.basket.currency;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.types.Money;
import egr.eai.util.xml.XML;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base class for reading currency maps from XML.
 *
 */
abstract class XMLCurrencyMap extends CurrencyMap
{
	/**
	 * Constructor.
	 * @param log the log file to populate with warning/parse messages. Cannot be {@code null}.
	 */
	protected XMLCurrencyMap(ILogger log) {
		super(log);
	}

	/**
	 * Loads the document containing the currencies element from XML.
	 * @param xr the XML reader. Cannot be {@code null}.
	 * @throws XMLStreamException if a low-level xml error occurs.
	 * @throws XMLSchemaException if xml encoding doesn't match schema.
	 */
	final void loadDocument(XMLStreamReader xr)
		throws XMLStreamException, XMLSchemaException {
		// Every top-level start element must be the currencies tag. Other events are ignored.
		for (;xr.hasNext();) {
			final int event = xr.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				final String tagName = xr.getLocalName();
				final String currenciesTagName = getCurrenciesTag();
				if (!tagName.equals(currenciesTagName)) {
					throw XML.newSchemaException(xr, "<%s> expected, got <%s>", currenciesTagName, tagName);
				} else {
					loadCurrencies(xr);
				}
			} else if (event == XMLStreamConstants.END_DOCUMENT) {
				break;
			}
		}
	}

	/**
	 * Loads the {@code currencies} element from XML.
	 * @param xr the reader. Cannot be {@code null}.
	 * @throws XMLStreamException if a low-level xml error occurs.
	 * @throws XMLSchemaException if xml encoding doesn't match schema.
	 */
	void loadCurrencies(XMLStreamReader xr)
			throws XMLStreamException, XMLSchemaException {
		// Previous contents are discarded, so a reload replaces the map instead of merging into
		// it.
		clear();
		final HashMap<Currency,Decimal64> convRateMap = getEditableConversionRates();
		// Unrecognized child elements are skipped.
		for (String tagName; (tagName = XML.readNextStartElementTag(xr)) != null;) {
			if (tagName.equals(getCurrencyTag())) {
				loadCurrency(xr, convRateMap);
			} else if (tagName.equals("refCurrency")) {
				loadRefCurrency(xr);
			} else {
				XML.skipElement(xr);
			}
		}
		// Runs after all children, so a refCurrency may appear before or after the currency
		// elements.
		enforceValidReferenceCurrency(xr, convRateMap);
	}

	/**
	 * @return the name for currencies xml tag.
	 */
	protected abstract String	getCurrenciesTag();

	/**
	 * @return the name for currency xml tag.
	 */
	protected abstract String  	getCurrencyTag();

	/**
	 * @return the name of attribute holding the ISO4217 currency code in alphabetical format.
	 */
	protected abstract String 	getCurrencyIdAttrName();

	/**
	 * @return the name of attribute containing currency conversion rate.
	 */
	protected abstract String	getConvRateAttrName();

	/**
	 * Loads content of the specified currency node. The content is defined by file format.
	 * Default implementation skips the element.
	 * @param xr the xml reader.
	 * @param currency the currency with parsed Id.
	 * @throws XMLStreamException on low-level xml error.
	 * @throws XMLSchemaException when XML does not adhere to the obk schema
	 */
	protected void loadCurrencyContent(XMLStreamReader xr, Currency currency) throws XMLStreamException, XMLSchemaException {
		XML.skipElement(xr);
	}

	/*
		Assuming the element 'currencies' was already read.
	 */
	private void loadCurrency(XMLStreamReader xr, Map<Currency, Decimal64> convRateMap)
		throws XMLStreamException, XMLSchemaException {
		final Currency cur;
		try {
			cur = XML.getAttribute(xr, getCurrencyIdAttrName(), XML.currencyParser());
		} catch (XMLSchemaException ex) {
			// A code shaped like ISO 4217 but unknown to the JVM is warned about and skipped. Any
			// other bad value is a schema error.
			final String s = XML.getAttribute(xr, getCurrencyIdAttrName(), "");
			if (looksLikeISO4217CurrencyCode(s)) {
				log().warn(ex, "invalid currency code '%s' in OBK file", s);
				XML.skipElement(xr);
				return;
			}
			throw ex;
		}
		final Decimal64 convRate = XML.getDecimal64Attribute(xr, getConvRateAttrName());
		if (!convRate.isGreater(Decimal64.ZERO)) {
			throw XML.newSchemaException(xr, "attribute 'value' must have positive value");
		}
		// A repeated currency overwrites the earlier rate.
		convRateMap.put(cur, convRate);
		loadCurrencyContent(xr, cur);
	}

	/*
		Assuming the element 'currencies' was already read.
	 */
	private void loadRefCurrency(XMLStreamReader xr)
		throws XMLStreamException, XMLSchemaException {
		final Currency cur = XML.getAttribute(xr, "id", XML.currencyParser());
		// A second refCurrency element is rejected.
		final boolean added = setReferenceCurrency(cur);
		if (!added) {
			throw XML.newSchemaException(xr, "duplicate reference currency");
		}
		XML.skipElement(xr);
	}

	private void enforceValidReferenceCurrency(XMLStreamReader xr, Map<Currency, Decimal64> convRateMap)
	throws XMLSchemaException
		{
		Currency refCurrency = getReferenceCurrency();
		if (refCurrency != Money.UNKNOWN_CURRENCY)
			{
			final Decimal64 refCon = convRateMap.get(refCurrency);
			// An explicit reference currency gets rate 1 if it is missing. Otherwise its rate must
			// be exactly 1.
			if (refCon == null) convRateMap.put(refCurrency, Decimal64.ONE);
			else if (!refCon.isEqual(Decimal64.ONE))
				throw XML.newSchemaException(xr, "conversion rate of reference currency must be 1.0");
			}
		else
			{
			// find reference currency (currency whose conversion rate is closest to 1.0)
			Decimal64 refVal = Decimal64.ZERO;
			for (Map.Entry<Currency,Decimal64> ent:convRateMap.entrySet())
				{
				final Decimal64 v = ent.getValue();
				// Closeness to 1 is min(v, 1/v), so 0.8 and 1.25 both score 0.8 and a higher score
				// is closer. On a tie the first entry in HashMap order wins.
				final Decimal64 cmpVal = (v.isLessEqual(Decimal64.ONE) ? v : Decimal64.ONE.divide(v));
				if (refVal.isLess(cmpVal)) { refVal = cmpVal; refCurrency = ent.getKey(); }
				}

			// All stored rates are positive, so this happens only when no currency was read.
			if (refCurrency == Money.UNKNOWN_CURRENCY) {
				log().debug("can't find reference currency");
			} else {
				// convert all conversion rates to the new reference currency
				final Decimal128 refValNew = convRateMap.get(refCurrency).decimal128Value();
				// Every rate is divided by the chosen one and rounded to six digits. With chosen
				// rate 1.1, a rate of 2.2 becomes 2 and the chosen rate becomes 1.
				if (!refValNew.isEqual(Decimal128.ONE)) {
					for (Map.Entry<Currency,Decimal64> e:convRateMap.entrySet()) {
						e.setValue(Util.roundToConvRatePrec(e.getValue().divide(refValNew)));
					}
				}
				// (re)set new reference currency
				setReferenceCurrency(refCurrency);
			}
		}
	}

	/**
	 * Only three ASCII uppercase letters qualify.
	 */
	private static boolean		looksLikeISO4217CurrencyCode(String s) {
		if (s.length() != 3) return false;
		for (int i = 0; i < 3; i++) {
			if (!CType.isAsciiUpper(s.charAt(i))) return false;
		}
		return true;
	}
}
