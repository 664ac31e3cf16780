/*
 * Abstract JAXB base for money, percentage and quantity values, which share one optional
 * BigDecimal value attribute. convert picks the matching subclass converter from the runtime type
 * of a domain Value.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Value")
@XmlSeeAlso({
    WSMoney.class,
    WSPercentage.class,
    WSQuantity.class
})
public abstract class WSValue {

    // <editor-fold defaultstate="collapsed" desc=".constructor">

    protected WSValue() {
    }

    // </editor-fold>

    private BigDecimal m_value;

    // Exposed through the getter so that JAXB writes it as an attribute; a null value leaves the
    // attribute out.
    @XmlAttribute(required = false)
    public BigDecimal getValue() {
        return m_value;
    }

    public void setValue(BigDecimal value) {
        m_value = value;
    }

    // <editor-fold defaultstate="collapsed" desc=".convert">

    static WSValue convert(Value value) {

        if (value == null) {
            return null;
        }

        if (value instanceof Money) {
            return WSMoney.convert((Money) value);
        }

        if (value instanceof Percentage) {
            return WSPercentage.convert((Percentage) value);
        }

        if (value instanceof Quantity) {
            return WSQuantity.convert((Quantity) value);
        }

        // A Value of any other type ends in an AssertionError, so each new subtype needs a branch
        // here.
        throw new AssertionError();
    }

    // </editor-fold>
}
