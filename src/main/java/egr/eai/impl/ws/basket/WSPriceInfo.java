/*
 * Flattens an IPriceInfo into a JAXB-bound snapshot with public fields. The IPriceInfo constructor
 * reads each accessor once and hands the values to the field-wise constructor, which converts the
 * decimal, quantity and money amounts into their web-service forms. Extra price infos are
 * converted element by element into a list. The static convert is the entry point that returns
 * null for null input.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
	name = "PriceInfo",
	propOrder = {
		"unitSize",
		"netPrice",
		"netValue",
		"tax",
		"extraPriceInfos"
	})
public final class WSPriceInfo {
	// Used by JAXB when reading XML; leaves every field at its default.
	public WSPriceInfo() { }
	
	WSPriceInfo(IPriceInfo pi) {
		this(
			pi.isInactive(),
			pi.getQuantity(),
			pi.getUnitSize(),
			pi.getNetPrice(),
			pi.getNetValue(),
			pi.getTax(),
			Immutable.map(
				pi.getExtraPriceInfo(),
				epi -> WSPriceInfoElement.convert(epi)));
	}
	
	WSPriceInfo(
		boolean inactive,
		Decimal64 quantity,
		Quantity unitSize,
		Money netPrice,
		Money netValue,
		Money tax,
		List<WSPriceInfoElement> extraPriceInfos) {

		this.inactive = inactive;
		this.quantity = BasketWebService.xsDecimal(quantity);
		this.unitSize = WSQuantity.convert(unitSize);
		// Money amounts that are null or not finite leave the element null, so it is left out of
		// the XML instead of carrying a non-finite value.
		if (netPrice != null && netPrice.isFinite()) {
			this.netPrice = WSMoney.convert(netPrice);
		}
		if (netValue != null && netValue.isFinite()) {
			this.netValue = WSMoney.convert(netValue);
		}
		if (tax != null && tax.isFinite()) {
			this.tax = WSMoney.convert(tax);
		}
		this.extraPriceInfos = extraPriceInfos;
	}
	
	@XmlAttribute(required = true)
	public boolean inactive;
	
	@XmlAttribute(required = true)
	public BigDecimal quantity;
	
	@XmlElement(required = true)
	public WSQuantity unitSize;
	
	@XmlElement
	public WSMoney netPrice;
	
	@XmlElement
	public WSMoney netValue;
	
	@XmlElement
	public WSMoney tax;
	
	@XmlElement
	public List<WSPriceInfoElement> extraPriceInfos;
	
	static WSPriceInfo convert(IPriceInfo pi) {
		return pi != null ? new WSPriceInfo(pi) : null;
	}
}
