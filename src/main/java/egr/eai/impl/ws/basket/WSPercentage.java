/*
 * Converts percentages in both directions between the domain type and its web-service form, which
 * carries the number in the decimal value inherited from WSValue.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Percentage;
import egr.epr.ieee754.Decimal64;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Percentage")
public final class WSPercentage extends WSValue {
	static WSPercentage convert(Percentage value) {
		if (value == null) {
			return null;
		}
		WSPercentage thiz = new WSPercentage();
		// Invalid percentages skip setValue, so only a null input returns null.
		if (value.isValid()) {
			thiz.setValue(BasketWebService.xsDecimal(value.getValue()));
		}
		return thiz;
	}
	
	static Percentage convert(WSPercentage value) {
		if (value == null) {
			return Percentage.INVALID;
		} else {
			Decimal64 d = Decimal64.valueOf(value.getValue());
			// A NaN decimal maps back to INVALID instead of constructing a Percentage.
			if (d.isNaN()) {
				return Percentage.INVALID;
			} else {
				return new Percentage(d);
			}
		}
	}
}
