/*
 * Access method that answers every fetch with one condition record holding a configured decimal
 * value. It is read from and written to the XML attributes 'value' and 'currency'. read builds it
 * from the current element, newInstance asserts the arguments, and fetchConditionRecords turns the
 * stored value into Money, using the document currency when none was configured.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.Currency;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class FixedValueAccessMethod extends AccessMethod {

    private final Decimal64 m_value;
    private final Currency m_currency;


    private FixedValueAccessMethod (String id, Decimal64 value, Currency currency) {
        super(id);
        m_value = value;
        m_currency = currency;
    }


    static FixedValueAccessMethod newInstance (String id, Decimal64 value, Currency currency) {
        assert id != null && value != null;
        return new FixedValueAccessMethod(id, value, currency);
    }

    static AccessMethod read (CalculationReader r, String id, String name)
    throws XMLStreamException, XMLSchemaException {
        final XMLStreamReader x = r.getStreamReader();

        Decimal64 value = XML.getDecimal64Attribute(x, "value", null);
        // Currency stays null when the attribute is absent.
        Currency curr = XML.getAttribute(x, "currency", XML.currencyParser(), null);
        // From format version 8 on, a missing value attribute is a schema error; older formats
        // fall back to zero.
        if (value == null) {
            if (r.getFormatVersion() >= 8) {
                 throw XML.newSchemaException(x, "fixed-value access method requires valid "
                                              + "'value' attribute");
            } else {
                value = Decimal64.ZERO;
            }
        }
        // The rest of the element is skipped so the reader is positioned after it.
        XML.skipElement(x);

        return newInstance(id, value, curr);
    }



    @Override
    String getType () { return "fixed_value"; }

    @Override
    boolean isBuiltin () { return false; }

    @Override
    public List<? extends IConditionRecord> fetchConditionRecords (ISession session,
                                                                   IItemCalculation calc,
                                                                   LanguageList searchLangs) {
        // The fallback is resolved at fetch time, so the record follows the currency of whichever
        // calculation it is fetched for. The record also takes that item's sales unit size.
        final Currency crcy = m_currency != null ? m_currency : calc.getDocumentCurrency();
        return Immutable.singletonList(ConditionRecord.newInstance("",
                                                                   new Money(m_value, crcy),
                                                                   calc.getSalesUnitSize()));
    }



    @Override
    protected void writeAttributes (IXMLWriter x) throws IOException {
        x.attribute("value", (Decimal) m_value);
        // Currency is written only when configured, so a method relying on the document currency
        // reads back with a null currency.
        if (m_currency != null) x.attribute("currency", m_currency.getCurrencyCode());
    }
}
