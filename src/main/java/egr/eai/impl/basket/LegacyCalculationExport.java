/*
 * Derives legacy price figures and discount lists for an article item from one pricing procedure.
 * The constructor finds two tagged ranges of procedure lines and checks that their lines can carry
 * a price: a purchase range, which may be absent, and a sales range, which is required. The
 * gross-price getters read the first line of a range from the item's calculation and scale it to
 * one unit. The save methods walk a range and write each active condition as an XML element
 * through saveCondition, passing a running per-unit total from one condition to the next.
 */
package egr.eai.impl.basket;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UneligiblePricingProcedureException;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCalculationLine;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

final class LegacyCalculationExport {

	private final Basket m_basket;
	private final IPricingProcedure m_prProc;
	/**
	 * Null when the procedure has neither purchase start tag nor the purchase end tag; the
	 * purchase methods then return Money.NULL or write nothing.
	 */
	private final LineRange m_purchaseLines;
	/**
	 * Never null once construction completes, because the constructor throws otherwise.
	 */
	private final LineRange m_salesLines;
	private final LanguageList m_languages;

	LegacyCalculationExport(Basket basket, IPricingProcedure prProc)
			throws UneligiblePricingProcedureException {
		assert basket != null;
		assert prProc != null;
		m_basket = basket;
		m_prProc = prProc;
		m_purchaseLines = getLines("GROSS_PURCHASE_PRICE",
				"PD_PURCHASE_PRICE", "PURCHASE_VALUE");
		m_salesLines = getLines("GROSS_SALES_PRICE",
				"PD_SALES_PRICE", "NET_VALUE");
		if (m_salesLines == null) {
			throw new UneligiblePricingProcedureException(
					"%s: no lines found for calculation of sales price",
					m_prProc.getName());
		}
		// Used by saveCondition to resolve condition descriptions for discount labels.
		m_languages = basket.getProject().getEffectiveLanguages().withDefault();
	}

	Money getGrossPurchasePrice(ArticleItem item)
			throws DatabaseException, DataProcessingException, InconsistentStateException {
		LineRange lines = m_purchaseLines;
		return lines == null
				? Money.NULL
				: getGrossPrice(item, item.getPurchasePrice(), lines);
	}

	Money getGrossSalesPrice(ArticleItem item)
			throws DatabaseException, DataProcessingException, InconsistentStateException {
		return getGrossPrice(item, item.getSalesPrice(), m_salesLines);
	}

	void saveVendorDiscounts(ArticleItem item, BasketSaveContext context)
			throws IOException {
		LineRange lines = m_purchaseLines;
		if (lines != null) {
			saveDiscounts(item, context, lines, "vendorDiscount");
		}
	}

	void saveItemDiscounts(ArticleItem item, BasketSaveContext context)
			throws IOException {
		saveDiscounts(item, context,
				new LineRange(m_salesLines.first, m_salesLines.last), "itemDiscount");
	}
	
	// ──────────────────────────────────────────────────────────────────────────

	private ISession getSession() {
		return m_basket.getSession();
	}

	/**
	 * Returns the unit price at the first line of the range, or Money.NULL when it only repeats
	 * currentGross and has no manual amount. For example, an outgoing value of 30.00 at quantity 3
	 * gives 10.00, which is suppressed if the item's price is already 10.00.
	 */
	private Money getGrossPrice(ArticleItem item, Money currentGross, LineRange lines) {
		try {
			IItemCalculation calculation = item.getCalculation(m_prProc.getName());
			IItemCalculationLine subtotal = calculation.getLine(lines.first);
			boolean lineHasPrice;
			// A manually set condition amount forces the price to be reported even when it equals
			// currentGross; getLines admits only conditions and subtotals as first lines.
			switch (subtotal.getPricingProcedureLine().getLineType()) {
			case Condition: lineHasPrice = ((IItemCondition)subtotal).hasManualConditionAmount(); break;
			case Subtotal: lineHasPrice = false; break;
			default: throw new AssertionError(subtotal.getPricingProcedureLine().getLineType());
			}
			Money price = subtotal.getOutgoingValue();
			Decimal64 quantity = calculation.getQuantity();
			// A zero quantity leaves the total as it is instead of dividing by zero.
			if (!quantity.isZero()) {
				price = price.divide(quantity);
			}
			return (lineHasPrice || !price.equals(currentGross)) ? price : Money.NULL;
		} catch (InvalidUnicodeIdentifierException | NameNotFoundException exc) {
			throw new AssertionError(exc);
		}
	}

	private void saveDiscounts(ArticleItem item, BasketSaveContext context,
			LineRange lines, String elemName) throws IOException {
		// Keys are compared by identity here and in the loop below.
		if (lines.first == lines.last) {
			// There are discounts, if and only if the range spans at least two lines.
			return;
		}
		try {
			IItemCalculation calculation = item.getCalculation(m_prProc.getName());
			IItemCalculationLine subtotal = calculation.getLine(lines.first);
			Money netPrice = subtotal.getValue();
			Decimal64 quantity = calculation.getQuantity();
			if (!quantity.isZero()) {
				netPrice = netPrice.divide(quantity);
			}
			Money lastTotal = netPrice;
			// When the line after the first sits on the same level, there is no enclosing group,
			// so -1 turns off the group-reference case in saveCondition.
			int grpRefLevel = subtotal.getLevel();
			IItemCalculationLine line = subtotal.getNextLine();
			if (grpRefLevel == line.getLevel()) {
				grpRefLevel = -1;
			}
			// Starts at the line after the first and stops once the line whose key is the range's
			// last key has been passed to saveCondition.
			while (true) {
				lastTotal = saveCondition(context, elemName, line, netPrice, grpRefLevel, lastTotal);
				if (line.getLineKey() == lines.last) {
					return;
				}
				line = line.getNextLine();
			}
		} catch (InvalidUnicodeIdentifierException | NameNotFoundException exc) {
			throw new AssertionError(exc);
		}
	}

	/**
	 * Writes one element for an active condition line and returns lastTotal plus its per-unit
	 * amount; any other line returns lastTotal unchanged.
	 */
	private Money saveCondition(BasketSaveContext context, String elemName,
			IItemCalculationLine line, Money netPrice, int grpRefLevel, Money lastTotal)
			throws IOException {
		IPricingProcedureLine prLine = line.getPricingProcedureLine();
		if (prLine.getLineType() != LineType.Condition) {
			return lastTotal;
		}
		IItemCondition condition = (IItemCondition)line;
		if (!condition.isActive()) {
			return lastTotal;
		}
		Decimal64 quantity = condition.getCalculation().getQuantity();
		Money amount = condition.getValue();
		if (!quantity.isZero()) {
			amount = amount.divide(quantity);
		}		
		// With lastTotal 100 and a price condition worth 120, the amount is 20 and the returned
		// total becomes 120.
		if (condition.getConditionType().getConditionClass() == ConditionClass.Price) {
			// Net amount = amount minus last total
			amount = amount.subtract(lastTotal);
		}		
		Currency currency = amount.getCurrency();
		Decimal value = (Decimal)amount.getValue();
		
		// Now we have the amount in 'currency' and 'value'. Next, we have to
		// determine if this is an increment or a decrement, and if we have
		// to convert 'value' to a percent value.
		Boolean increase;
		if (condition.getCalculationRule() != CalculationRule.Percent) {
			increase = true;
		} else {
			// This is a percent condition. Determine how its basis is referenced.
			if (grpRefLevel != -1 && prLine.getReferenceLevel() == grpRefLevel) {
				increase = false;
			} else if (prLine.getReferenceLevel() == -1 && prLine.getReferenceRange() == null) {
				increase = true;
			} else {
				increase = null;
			}
			if (increase == null) {
				increase = true;
			} else {
				currency = null;
				Percentage pc;
				// For example, an amount of -5 on a basis of 50 gives the Percentage of -5 divided
				// by 50; a zero basis gives Percentage.ZERO instead of dividing.
				Money basis = increase.booleanValue() ? lastTotal : netPrice;
				if (basis.isZero()) {
					pc = Percentage.ZERO;
				} else {
					pc = amount.divide(basis);
				}
				value = (Decimal)pc.getValue();
			}
		}

		// Compose the label string for the condition
		StringBuilder sb = new StringBuilder();
		IConditionType condType = condition.getConditionType();
		// Price-class conditions get their label wrapped in square brackets.
		boolean invcBlck = condType.getConditionClass() == ConditionClass.Price;
		if (invcBlck) {
			sb.append('[');
		}
		sb.append(condition.getDescription(m_languages));
		sb.append(" (").append(condType.getName()).append(')');
		if (invcBlck) {
			sb.append(']');
		}

		// Save the condition as a discount group element. The price effect of
		// all conditions are added up in order to calculate the incremental
		// amounts for percent conditions.
		
		context.startElement(elemName, ElementFormat.SingleLine);
		context.attribute("label", sb.toString());
		context.attribute("incr", increase ? "1" : "0");
		context.attribute("inOrderList", 1);
		if (!value.isNaN()) {
			context.attribute("currency", currency != null ? currency.getCurrencyCode() : "%");
		}
		// The value is written negated, so a negative amount, which is a reduction, appears as a
		// positive number.
		context.attribute("value", (Decimal<?>)value.negate());
		context.endElement();

		// The running total advances by the currency amount even when a percentage was written.
		return lastTotal.add(amount);
	}
	
	/**
	 * Resolves the range from the line tagged tag1 (or tag2, if tag1 is missing and tag2 is
	 * non-empty) to the line tagged lastLineTag. It returns null only if both ends are missing and
	 * throws if just one is.
	 */
	private LineRange getLines(String tag1, String tag2, String lastLineTag)
			throws UneligiblePricingProcedureException {
		IPricingProcedureLine firstPrLine = m_prProc.getLineByTag(tag1);
		if (firstPrLine == null && !tag2.isEmpty()
				&& (firstPrLine = m_prProc.getLineByTag(tag2)) != null) {
			// Lets the calculation-break message below name the tag that was actually found.
			tag1 = tag2;
		}
		IPricingProcedureLine lastPrLine = m_prProc.getLineByTag(lastLineTag);
		if (firstPrLine == null && lastPrLine == null) {
			return null;
		}
		if (firstPrLine == null) {
			throw new UneligiblePricingProcedureException(
					"%s: no line tagged with '%s' or '%s' found",
					m_prProc.getName(), tag1, tag2);
		}
		if (lastPrLine == null) {
			throw new UneligiblePricingProcedureException(
					"%s: no line tagged with '%s' found",
					m_prProc.getName(), lastLineTag);
		}
		LineKey firstKey = firstPrLine.getKey();
		LineKey lastKey = lastPrLine.getKey();
		ArrayList<IPricingProcedureLine> list = new ArrayList<>();
		LineKey key = firstKey;
		// Follows next() from the first key until the last key is reached or no line follows; in
		// the latter case the range ends at the procedure's final line.
		do {
			list.add(m_prProc.getLine(key));
		} while (key != lastKey && (key = key.next()) != null);
		int count = list.size();
		checkUsabilityForPrice(list.get(0));
		IPricingProcedureLine lastLine = list.get(count - 1);
		// The tagged end line itself is not checked; only a line where the walk stopped early must
		// be usable for price.
		if (lastLine.getKey() != lastKey) {
			checkUsabilityForPrice(lastLine);
		}
		// Inner lines exist only when the range has three or more lines.
		if (count > 2) {
			for (IPricingProcedureLine line : list.subList(1, count - 1)) {
				switch (line.getLineType()) {
				case Condition:
					ConditionClass cc = line.getConditionType().getConditionClass();
					if (cc != ConditionClass.Price && cc != ConditionClass.PriceModifier) {
						throw new UneligiblePricingProcedureException(
								"%s: line %s: condition class '%s' not allowed",
								m_prProc.getName(), line.getKey(), cc);
					}
					break;
				case Subtotal:
				case Text:
					break;
				case CalculationBreak:
					throw new UneligiblePricingProcedureException(
							"%s: line %s: calculation break not allowed in range of lines defined by tags '%s' and '%s'",
							m_prProc.getName(), line.getKey(), tag1, lastLineTag);
				default:
					throw new AssertionError(line.getLineType());
				}
			}
		}
		return new LineRange(list.get(0).getKey(), list.get(count - 1).getKey());
	}

	/**
	 * A line that bounds a range must be a subtotal or a price-class condition, and it must be
	 * inserted always.
	 */
	private void checkUsabilityForPrice(IPricingProcedureLine line)
			throws UneligiblePricingProcedureException {
		switch (line.getLineType()) {
		case Condition:
			ConditionClass cc = line.getConditionType().getConditionClass();
			if (cc != ConditionClass.Price) {
				throw new UneligiblePricingProcedureException(
						"%s: line %s: not usable for price (condition class is '%s', but class '%s' is required)",
						m_prProc.getName(), line.getKey(), cc, ConditionClass.Price);
			}
			break;
		case Subtotal:
			break;
		default:
			throw new UneligiblePricingProcedureException(
					"%s: line %s: not usable for price (line type is '%s', but only types '%s' and '%s' are allowed)",
					m_prProc.getName(), line.getKey(), line.getLineType(), LineType.Condition, LineType.Subtotal);
		}
		if (line.getInsertMode() != LineInsertMode.Always) {
			throw new UneligiblePricingProcedureException(
					"%s: line %s: not usable for price (line insert mode is '%s', but mode '%s' is required)",
					m_prProc.getName(), line.getKey(), line.getInsertMode(), LineInsertMode.Always);
		}
	}

	/** Interval of successive lines, defined by its first and last line key */
	private static final class LineRange {
		final LineKey first;
		final LineKey last;
		LineRange(LineKey first, LineKey last) {
			assert first != null && last != null;
			this.first = first;
			this.last = last;
		}
	}

}
