/*
 * Provides shared lookup and price-summary logic for a calculation at one calculation level, each
 * belonging to a document calculation that supplies the pricing procedure, currency, session and
 * languages. Subclasses supply raw line access by key, neighbour and level range. On top of that,
 * this class resolves pricing procedure lines, found by condition type or tag, into one or several
 * calculation lines, honouring each procedure line's maximum occurrences and insert mode.
 * getPriceInfo builds an IPriceInfo from the NET_VALUE and TAX tagged lines plus selector-driven
 * extra elements, dividing by an optional display quantity and rounding per the line's condition
 * or subtotal type.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.PriceInfoElement;
import egr.eai.basket.pricing.PriceInfoSelector;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BinaryOperator;

/**
 * An implementation of the {@link ICalculation} interface.
 */
abstract class Calculation implements ICalculation {


    /**
     * The owning document calculation; for the document-level calculation this is the object
     * itself.
     */
    private final DocumentCalculation m_docCalc;

    private final CalculationLevel m_calcLevel;

    protected Calculation(DocumentCalculation docCalc, CalculationLevel calcLevel) {
        assert calcLevel != null && !calcLevel.isAbstract();

        // A null docCalc means this object is the document calculation; passing null from any
        // other subclass makes the cast throw ClassCastException.
        m_docCalc = (docCalc != null) ? docCalc : (DocumentCalculation)this;
        m_calcLevel = calcLevel;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final DocumentCalculation getDocumentCalculation() {
        return m_docCalc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PricingProcedure getPricingProcedure() {
        return m_docCalc.getPricingProcedure();
    }


    /**
     * {@inheritDoc}
     */
    public Currency getDocumentCurrency() {
        return m_docCalc.getDocumentCurrency();
    }

    /**
     * {@inheritDoc}
     */
    public final CalculationLevel getCalculationLevel() {
        return m_calcLevel;
    }


    /**
     * {@inheritDoc}
     */
    public abstract Iterator<? extends CalculationLine> getLineIterator()
            throws InconsistentStateException;


    /**
     * {@inheritDoc}
     */
    @Override
    public abstract CalculationLine getLine(LineKey key)
            throws IllegalArgumentException, InconsistentStateException;

    /**
     * {@inheritDoc}
     */
    public final List<CalculationLine> getLines(IPricingProcedureLine procLine)
            throws InconsistentStateException {
        LineKey key = procLine.getKey();
        // With maxOccurs 1 there is exactly one possible key, so a single lookup suffices.
        if (procLine.getMaxOccurs() == 1) {
            CalculationLine calcLine = this.getLine(key);
            if (calcLine != null)
                return Immutable.singletonList(calcLine);
            return Immutable.emptyList();

        } else {
            // Multi-occurrence lines use consecutive counters starting at the key's counter; for
            // example, counter 10 with maxOccurs 3 probes 10, 11 and 12.
            int counter = key.getCounter();
            final int last = counter + procLine.getMaxOccurs() - 1;
            boolean auto = procLine.getInsertMode() == LineInsertMode.Auto;
            assert (auto || procLine.getInsertMode() == LineInsertMode.Manual);

            // The list is allocated only once a second line is found, so zero or one result uses
            // the immutable empty or singleton list.
            List<CalculationLine> lines = null;
            CalculationLine firstLine = null;
            do {
                key = key.withCounter(counter);
                CalculationLine calcLine = this.getLine(key);
                if (calcLine == null) {
                    // Auto-inserted lines are filled without gaps, so the first missing counter
                    // ends the scan; manual lines may leave gaps, so the scan continues past them.
                    if (auto)
                        break;
                } else if (firstLine == null) {
                    firstLine = calcLine;
                } else {
                    if (lines == null) {
                        lines = new ArrayList<>();
                        lines.add(firstLine);
                    }
                    lines.add(calcLine);
                }
            } while (++counter <= last);

            if (lines != null)
                return lines;
            if (firstLine != null)
                return Immutable.singletonList(firstLine);

            return Immutable.emptyList();
        }
    }


    /**
     * {@inheritDoc}
     */
    public final ICondition getConditionLine(String conditionType)
            throws InvalidUnicodeIdentifierException, InconsistentStateException {
        var procLine = this.getPricingProcedure().getLine(conditionType);
        if (procLine == null)
            return null;
        assert procLine.isCondition();

        // A procedure line that may yield several calculation lines at this level has no single
        // answer, so null is returned and callers must use getConditionLines.
        if (this.getMaximumCalculationLineCount(procLine) > 1)
            return null;

        return (ICondition)this.getLine(procLine.getKey());
    }

    /**
     * {@inheritDoc}
     */
    public final List<ICondition> getConditionLines(String conditionType)
            throws InvalidUnicodeIdentifierException, InconsistentStateException {
        var procLine = this.getPricingProcedure().getLine(conditionType);
        if (procLine == null)
            return Immutable.emptyList();
        assert procLine.isCondition();

        return Immutable.map(this.getLines(procLine), line -> (ICondition)line);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final CalculationLine getLineByTag(String tag) throws InconsistentStateException {
        var procLine = this.getPricingProcedure().getLineByTag(tag);
        if (procLine == null)
            return null;

        // As in getConditionLine, a tag that allows several lines at this level yields null.
        if (this.getMaximumCalculationLineCount(procLine) > 1)
            return null;

        return this.getLine(procLine.getKey());
    }

    /**
     * {@inheritDoc}
     */
    public final List<CalculationLine> getLinesByTag(String tag)
            throws InconsistentStateException {
        var procLines = this.getPricingProcedure().getLinesByTag(tag);
        if (procLines.isEmpty())
            return Immutable.emptyList();

        // Results are concatenated in the order the procedure returns its tagged procedure lines.
        var lines = new ArrayList<CalculationLine>();
        for (IPricingProcedureLine procLine : procLines) {
            var newLines = this.getLines(procLine);
            lines.addAll(newLines);
        }

        return lines;
    }

    /**
     * {@inheritDoc}
     */
    public IPriceInfo getPriceInfo(boolean inactive,
                                   Optional<Decimal64> displayQuantity,
                                   Collection<PriceInfoSelector> extraPriceInfoSelectors)
            throws InconsistentStateException {
        var unitSize = this.getSalesUnitSize();
        // A non-finite sales unit size yields no price info at all.
        if (!unitSize.isFinite())
            return null;

        var quantity = this.getQuantity();

        Decimal64 baseQuantity;
        // baseQuantity is the quantity divided by the display quantity and rounded to five
        // decimals, by scaling up by 10^5, rounding with the money rounding mode and scaling back;
        // for example, quantity 10 with display quantity 3 gives 3.33333.
        if (displayQuantity.isEmpty())
            baseQuantity = quantity;
        else
            baseQuantity = quantity.divide(displayQuantity.get())
                    .scaleB(5)
                    .round(Money.getDefaultRoundingMode())
                    .scaleB(-5)
                    .normalize(0);
        // A non-finite base quantity also yields null.
        if (!baseQuantity.isFinite())
            return null;

        var docCalc = this.getDocumentCalculation();
        this.getPricingProcedure();

        Money netPrice = null; // value per sales unit
        Money netValue = null;
        {
            // NET_VALUE must resolve to a single line here; otherwise getLineByTag returns null
            // and both net price and net value stay null.
            var netPriceLine = this.getLineByTag("NET_VALUE");
            if (netPriceLine != null) {
                netValue = netPriceLine.getValue();
                // The net value is first scaled to the display quantity and rounded; the per-unit
                // price is then that value divided by baseQuantity and rounded again.
                if (displayQuantity.isPresent())
                    netValue = round(docCalc, netPriceLine, netValue.divide(displayQuantity.get()));

                netPrice = netValue.divide(baseQuantity);
                netPrice = round(docCalc, netPriceLine, netPrice);
            }
        }

        // TAX lines
        Money tax = null;
        // Every TAX tagged line is scaled to the display quantity and rounded before being added;
        // tax stays null when there are no such lines.
        for (var taxLine : this.getLinesByTag("TAX")) {
            var taxValue = taxLine.getValue();
            if (displayQuantity.isPresent())
                taxValue = round(docCalc, taxLine, taxValue.divide(displayQuantity.get()));
            tax = (tax != null) ? tax.add(taxValue) : taxValue;
        }

        // extra price info

        List<PriceInfoElement> extraPriceInfo = this.getExtraPriceInfo(displayQuantity, extraPriceInfoSelectors);

        return new PriceInfo(inactive, baseQuantity, unitSize, netPrice, netValue, tax, extraPriceInfo);
    }


    /**
     * Computes one extra element for a selector by collecting its lines, singly or as a sum, by
     * condition type or tag, and then aggregating them according to the selector type; returns
     * null when no line contributes.
     */
    public PriceInfoElement getPriceInfo(Optional<Decimal64> displayQuantity, PriceInfoSelector selector)
            throws InconsistentStateException {
        final var identifier = selector.getIdentifier();
        final boolean conditionType = selector.isConditionType();

        final List<? extends ICalculationLine> lines;
        try {
            if (selector.isSumOfLines()) {
                lines = (conditionType ? this.getConditionLines(identifier) : this.getLinesByTag(identifier));
            } else {
                var line = (conditionType ? this.getConditionLine(identifier) : this.getLineByTag(identifier));
                lines = (line != null) ? Immutable.singletonList(line) : Immutable.emptyList();
            }
        } catch (InvalidUnicodeIdentifierException ex) {
            // Selector identifiers are expected to be valid, so an invalid one surfaces as an
            // AssertionError rather than as a checked exception.
            throw new AssertionError(ex);
        }

        var selectorType = selector.getType();

        var docCalc = this.getDocumentCalculation();

        Money value = null;
        Percentage amount = null;
        for (var line : lines) {
            switch (selectorType) {
            case Value:
                var lineValue = line.getValue();
                if (displayQuantity.isPresent()) {
                    // For Value, each line's value is scaled to the display quantity and rounded
                    // before summing.
                    lineValue = lineValue.divide(displayQuantity.get());
                    lineValue = round(docCalc, line, lineValue);
                }
                value = sum(selector, value, lineValue, Money::add);
                // sum returns null only when a selector that does not sum lines meets a second
                // line.
                if (value == null)
                    return null;
                break;

            case AmountPerSalesUnit:
                // For AmountPerSalesUnit, the line value is divided by this calculation's quantity
                // and rounded per line; the display quantity plays no part here.
                var lineAmount = line.getValue().divide(this.getQuantity());
                lineAmount = round(docCalc, line, lineAmount);
                value = sum(selector, value, lineAmount, Money::add);
                if (value == null)
                    return null;
                break;

            case Amount:
                Value lineAmountValue = line.getAmount();
                // For Amount, money amounts are added up, while percentage amounts are merged so
                // that a single non-zero percentage survives and two non-zero ones give
                // Percentage.INVALID; other value kinds are ignored.
                if (lineAmountValue instanceof Money) {
                    value = sum(selector, value, (Money)lineAmountValue, Money::add);
                    if (value == null)
                        return null;
                } else if (lineAmountValue instanceof Percentage) {
                    amount = sum(selector, amount, (Percentage)lineAmountValue, (a, b) -> {
                        // This is not a mathematical sum; we rather assume (and check here) that
                        // there is only a single line with a non-zero amount.
                        if (a.isZero())
                            return b;
                        else if (b.isZero())
                            return a;
                        else
                            return Percentage.INVALID;
                    });
                    if (amount == null)
                        return null;
                }
                break;
            }
        }
        if (value != null && amount == null)
            return new PriceInfoElement(selector, value);
        if (value == null && amount != null)
            return new PriceInfoElement(selector, amount);
        // Money and percentage amounts cannot be combined, so the element then carries a null
        // value.
        if (value != null && amount != null)
            return new PriceInfoElement(selector, (Value)null);

        // No lines, or only lines whose amount is neither money nor percentage, give null, and
        // getExtraPriceInfo then drops the element.
        return null;
    }


    ISession getSession() {
        return m_docCalc.getSession();
    }

    LanguageList getLanguages() {
        return m_docCalc.getLanguages();
    }


    /**
     * Returns the {@link CalculationLine} with the given calculation line key or {@code null}, if
     * it does not exist.
     *
     * @param calcLineKey
     *        the calculation line key
     * @exception IllegalArgumentException
     *            if the given calculation line key does not logically match with any calculation
     *            line, which may exist.
     */
    abstract CalculationLine _getLine(LineKey calcLineKey) throws IllegalArgumentException;


    /**
     * Returns the calculation line immediately preceding the given calculation line.
     *
     * @exception IllegalArgumentException
     *            if the given calculation line key does not logically match with an existing
     *            calculation line.
     * @exception IllegalStateException
     *            if the first line on its calculation-level is given.
     */
    abstract CalculationLine getPreviousLine(LineKey calcLineKey)
            throws IllegalArgumentException, IllegalStateException;

    /**
     * Returns the calculation line immediately following the given calculation line.
     *
     * @exception IllegalArgumentException
     *            if the given calculation line key does not logically match with an existing
     *            calculation line.
     * @exception IllegalStateException
     *            if the last line on its calculation-level is given.
     */
    abstract CalculationLine getNextLine(LineKey calcLineKey)
            throws IllegalArgumentException, IllegalStateException;


    /**
     * Returns the first {@link CalculationLine} with the given {@linkplain LineKey#getLevel()
     * level} or {@code null}, if there are no such lines.
     */
    abstract CalculationLine getFirstLineOnLevel(int level);

    /**
     * Returns the last {@link CalculationLine} with the given {@linkplain LineKey#getLevel()
     * level} or {@code null}, if there are no such lines.
     */
    abstract CalculationLine getLastLineOnLevel(int level);


    /**
     * Returns an {@link Iterable} over the calculation lines in the specified range.
     */
    abstract Iterable<? extends CalculationLine> getLineRangeIterable(LevelRange range);


    /**
     * Returns the maximum calculation line count based on the specified
     * {@link PricingProcedureLine}s {@linkplain PricingProcedureLine#getMaxOccurs() maximum
     * occurrences} value, its {@link PricingProcedureLine#getInsertMode() insert mode}, and on this
     * calculation's {@link ICalculation#getCalculationLevel() calculation level}.
     *
     * @param procLine
     *        the pricing procedure line to consider
     */
    protected final int getMaximumCalculationLineCount(PricingProcedureLine procLine) {
        // Example: maxOccurs 5 with Auto insert gives 1 on an aggregating level and 5 elsewhere,
        // and with Manual insert it stays 5; a count of 1 or less is returned unchanged.
        int count = procLine.getMaxOccurs();
        if (count > 1) {
            switch (procLine.getInsertMode()) {

            case Always:
                // Always is not expected for multi-occurrence lines; with assertions disabled it
                // is treated like Manual.
                assert false;
                // fall-through

            case Manual:
                // allow as many lines as procLine defines
                break;

            case Auto:
                assert procLine.isCondition();
                assert procLine.getConditionType().isMultiResult();
                // at most one auto-inserted line on aggregating calculation levels
                if (this.getCalculationLevel().isAggregating())
                    count = 1;
                break;

            default:
                throw new AssertionError(procLine.getInsertMode());
            }
        }
        return count;
    }


    private List<PriceInfoElement> getExtraPriceInfo(
                                     Optional<Decimal64> displayQuantity,
                                     Collection<PriceInfoSelector> extraPriceInfoSelectors)
            throws InconsistentStateException {
        final int size = extraPriceInfoSelectors.size();
        if (size == 0)
            return Immutable.emptyList();

        // Elements are packed to the front of an array sized for all selectors, null results are
        // skipped, and only the first index entries are wrapped; for example, three selectors with
        // one null result give a list of two.
        var elements = new PriceInfoElement[size];
        {
            int index = 0;
            for (var selector : extraPriceInfoSelectors) {
                var element = this.getPriceInfo(displayQuantity, selector);
                if (element != null)
                    elements[index++] = element;
            }
            return Immutable.wrap(elements, index);
        }
    }


    /**
     * Combines the running total a with b: the first b starts the total, and later values are
     * combined with f only for selectors that sum lines, otherwise null signals that more than one
     * line matched.
     */
    private <T> T sum(PriceInfoSelector selector, T a, T b, BinaryOperator<T> f) {
        if (a == null)
            return b;

        if (selector.isSumOfLines())
            return f.apply(a, b);
        else
            return null;
    }

    /**
     * Rounds the given value wrt. the rounding rule defined for the line's pricing procedure line.
     */
    private static Money round(IDocumentCalculation docCalc, ICalculationLine calcLine,
                               Money value) {
        var procLine = calcLine.getPricingProcedureLine();
        RoundingRule roundingRule;
        // Only condition and subtotal lines carry a rounding rule, and the document calculation
        // applies it.
        switch (procLine.getLineType()) {
        case Condition:
            roundingRule = procLine.getConditionType().getRoundingRule();
            break;
        case Subtotal:
            roundingRule = procLine.getSubtotalType().getRoundingRule();
            break;
        default:
            // other line types are not rounded
            return value;
        }

        return docCalc.roundValue(value, roundingRule);
    }


    /**
     * Immutable holder for the values computed in getPriceInfo; quantity and unit size are
     * required, while the money fields are null when no matching lines exist.
     */
    private static final class PriceInfo implements IPriceInfo {

        private final boolean m_interactive;

        private final Decimal64 m_quantity;

        private final Quantity m_unitSize;

        private final Money m_netPrice;

        private final Money m_netValue;

        private final Money m_tax;

        private final ImmutableList<PriceInfoElement> m_extraPriceInfo;


        PriceInfo(boolean inactive,
            Decimal64 quantity, Quantity unitSize, Money netPrice, Money netValue,
            Money tax, List<PriceInfoElement> extraPriceInfo) {
            assert quantity != null;
            assert unitSize != null;
            assert extraPriceInfo.stream().allMatch(element -> element != null);

            m_interactive = inactive;
            m_quantity = quantity;
            m_unitSize = unitSize;
            m_netPrice = netPrice;
            m_netValue = netValue;
            m_tax = tax;

            m_extraPriceInfo = Immutable.copy(extraPriceInfo);
        }

        public boolean isInactive() {
            return m_interactive;
        }

        public Decimal64 getQuantity() {
            return m_quantity;
        }

        public Quantity getUnitSize() {
            return m_unitSize;
        }

        public Money getNetPrice() {
            return m_netPrice;
        }

        public Money getNetValue() {
            return m_netValue;
        }

        public Money getTax() {
            return m_tax;
        }

        @Override
        public List<PriceInfoElement> getExtraPriceInfo() {
            return m_extraPriceInfo;
        }
    }
}
