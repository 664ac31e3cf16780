/*
 * Writes the basket's calculation block during a save. Purchase and sale totals come from the
 * basket when price data is enabled, and VAT comes from the basket with 0% as fallback. These are
 * emitted as one multi-line bskCalc element holding totalPrice entries, fixed header discount and
 * extra-charge modifiers, and zero-valued totalDiscount entries. Each helper opens and closes its
 * own child element inside bskCalc.
 */
package egr.eai.impl.basket;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.ObjectHolder;

import java.io.IOException;
import java.util.Currency;

final class BasketCalculation {
    private final ISession  m_session;
    private final Basket         m_basket;

    BasketCalculation(final Basket basket) {
        m_session = basket.getSession();
        m_basket  = basket;
    }

    public void reset() {

    }

    void update() {

    }

    void roundingModeChanged() {

    }

    /**
     ** 장바구니 합계, 할인 및 부가세를 담은 'bskCalc' 요소를 씀.
     ** 
     ** @param context 문서 요소를 쓰기위한 컨텍스트 
     **/
    void write(final BasketSaveContext context) throws IOException {
        final Currency currency = m_basket.getCurrency();

        // Both holders start at zero in the basket currency, so when price data writing is
        // disabled the purchase, sale, artNetTotal and net entries are written as zero amounts
        // rather than left out.
        final Money zero = Money.zero(currency);
        final ObjectHolder<Money> purchase = new ObjectHolder<>(zero);
        final ObjectHolder<Money> sale = new ObjectHolder<>(zero);
        if (context.isWritingOfPriceDataEnabled()) {
            try {
                // getTotals fills both holders in place; the zero defaults only survive if it
                // leaves a holder untouched.
                m_basket.getTotals(purchase, sale);
            }
            catch (final DatabaseException | DataProcessingException
                    | InconsistentStateException ex)
            {
                log().errp(ex, "failed to get purchase and sales price totals");
                // 잘못된 합계는 기록되지 않음
                purchase.value = Money.INVALID;
                sale.value     = Money.INVALID;
            }
        }
        Percentage VAT;
        try {
            // If the tax type or category is unknown, VAT falls back to 0%, so the save continues.
            VAT = m_basket.getVAT();
        }
        catch (final UnknownTaxTypeException | UnknownTaxCategoryException ex) {
            // 부가세를 알 수 없으면 0%
            VAT = Percentage.ZERO;
        }

        // bskCalc is opened before its attributes and children and closed only by the final
        // endElement, so every helper call below must stay between the two.
        context.startElement("bskCalc", ElementFormat.MultiLine);
        context.attribute("fixed", 0);

        context.attribute("currency", currency.getCurrencyCode());

        writeTotalPrice(context, "purchase", purchase.value);
        writeTotalPrice(context, "sale", sale.value);
        // artNetTotal and, further down, net both repeat the sale total; no separate net value is
        // computed here.
        writeTotalPrice(context, "artNetTotal", sale.value);
        // Each modifier element carries only a label and a base number; no value attribute is
        // written.
        writePriceModifier(context, "headerDiscount", "Discount 1", 16);
        writePriceModifier(context, "headerDiscount", "Discount 2", 16);
        writePriceModifier(context, "headerAddCharge", "Extra Charge 1", 4);
        writePriceModifier(context, "headerAddCharge", "Extra Charge 2", 4);
        // Relative entries pass a null currency and are written with "%", absolute ones with the
        // basket currency code; every value is zero.
        writeTotalDiscount(context, "relNet", null);
        writeTotalDiscount(context, "absNet", currency);
        writeTotalDiscount(context, "relGross", null);
        writeTotalDiscount(context, "absGross", currency);
        writeTotalPrice(context, "net", sale.value);
        writeTotalPrice(context, "VAT", VAT);
        writeTotalPrice(context, "gross", sale.value.add(VAT).round());

        context.endElement();
    }

    private ILogger log() {
        return (m_basket.log());
    }

    private void writeTotalPrice(final BasketSaveContext context,
        final String type, final Money value) throws IOException {
        // An invalid amount writes nothing at all, not even an empty totalPrice element.
        if (value.isValid()) {
            context.startElement("totalPrice", ElementFormat.SingleLine);

            context.attribute("type", type);

            final Currency currency = value.getCurrency();
            // The currency attribute is left out only for the unknown currency marker.
            if (currency != Money.UNKNOWN_CURRENCY) {
                context.attribute("currency", currency.getCurrencyCode());
            }

            context.attribute("value", (Decimal) value.getValue());

            context.endElement();
        }
    }

    private void writeTotalPrice(final BasketSaveContext context,
        final String type, final Percentage value) throws IOException {
        // The percentage overload always writes "%" as the currency, for example the VAT entry.
        if (value.isValid()) {
            context.startElement("totalPrice", ElementFormat.SingleLine);

            context.attribute("type", type);
            context.attribute("currency", "%");
            context.attribute("value", (Decimal) value.getValue());

            context.endElement();
        }
    }

    private void writePriceModifier(final BasketSaveContext context, final String element,
                                    final String label, final int base) throws IOException {
        context.startElement(element, ElementFormat.SingleLine);

        context.attribute("label", label);
        context.attribute("base", base);

        context.endElement();
    }

    private void writeTotalDiscount(final BasketSaveContext context, final String type,
                                    final Currency currency) throws IOException {
        context.startElement("totalDiscount", ElementFormat.SingleLine);

        context.attribute("type", type);
        context.attribute("currency", currency != null ? currency.getCurrencyCode() : "%");
        context.attribute("value", (Decimal) Decimal64.ZERO);

        context.endElement();
    }
}
