/*
 * Pairs a price-info selector, rendered as its toString text, with its value converted through
 * WSValue.convert. The static convert returns null for null input; otherwise the constructors
 * chain from the domain element to the selector/value pair.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.PriceInfoElement;
import egr.eai.basket.pricing.PriceInfoSelector;
import egr.eai.types.Value;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PriceInfoElement")
public final class WSPriceInfoElement {
	WSPriceInfoElement(PriceInfoElement pie) {
		this(pie.getSelector(), pie.getValue());
	}
	
	WSPriceInfoElement(PriceInfoSelector selector, Value value) {
		// The selector must be non-null here, since toString is called on it directly.
		this.selector = selector.toString();
		this.value = WSValue.convert(value);
	}
	
	@XmlAttribute(required = true)
	public String selector;
	
	@XmlElement(required = false)
	public WSValue value;

	static WSPriceInfoElement convert(PriceInfoElement pie) {
		return pie != null ? new WSPriceInfoElement(pie) : null;
	}
}
