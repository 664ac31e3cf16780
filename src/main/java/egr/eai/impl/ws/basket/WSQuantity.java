/*
 * Maps quantities between the domain type and a web-service value with a unit string. Outbound, an
 * invalid quantity leaves the value unset and the unit empty. Inbound, the decimal value and the
 * unit are checked together and give INVALID, NULL, a quantity with a unit, or an
 * ArgumentException tagged with the name the caller supplies.
 */
package egr.eai.impl.ws.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Quantity")
public final class WSQuantity extends WSValue {
	private String m_unit;
	
	public WSQuantity() {
		this.m_unit = "";
	}
	
	@XmlAttribute(required = true)
	public String getUnit() {
		return m_unit;
	}

	public void setUnit(String unit) {
		m_unit = Strings.gEnsureNonNull(unit);
	}

	/**
	 * Create a WSQuantity from a quantity
	 */
	static WSQuantity convert(Quantity quantity) {
		if (quantity == null) {
			return null;
		}
		WSQuantity thiz = new WSQuantity();
		if (quantity.isValid()) {
			thiz.setValue(BasketWebService.xsDecimal(quantity.getValue()));			
			// When isNull reports true the unit is not read and stays the empty string.
			if (!quantity.isNull()) {
				thiz.setUnit(quantity.getUnit().toString());
			}
		}
		return thiz;
	}
	
	/**
	 * Convert a WSQuantity to a quantity
	 */
	static Quantity convert(String name, WSQuantity wsQuantity) throws ArgumentException {
		if (wsQuantity == null) {
			return Quantity.INVALID;
		}
		Decimal64 d = Decimal64.valueOf(wsQuantity.getValue());
		String unitString = wsQuantity.getUnit();
		// NaN with an empty unit gives INVALID, a number with a unit gives the quantity if it is
		// valid, and zero with an empty unit gives NULL. Every other combination, such as NaN with
		// a unit, a nonzero number without a unit, or an invalid result, falls through to the
		// exception at the end. Example: value 0 with unit "" returns Quantity.NULL, while value 5
		// with unit "" throws.
		if (d.isNaN()) {
			if (unitString.isEmpty()) {
				return Quantity.INVALID;
			}
		} else {
			// value is a number
			if (!unitString.isEmpty()) {
				try {
					UnitOfMeasure unit = UnitOfMeasure.getInstance(unitString);
					Quantity result = new Quantity(d, unit);
					if (result.isValid()) return result;					
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from the unit lookup or the Quantity constructor
					// is rewrapped with the parameter name.
					throw new ArgumentException(name, e, e.getMessage());
				}
			} else {
				if (d.isZero()) {
					// d is zero and unit is empty -> "null" quantity
					return Quantity.NULL;
				}
			}
		}
		throw new ArgumentException(name, "invalid quantity");
	}

}
