/*
 * Extends the condition group selection options with three calculation sheet flags, which validate
 * defaults to false and getFlags adds to the flags of the base class.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetPriceCalculationSheetOptions")
public final class GetPriceCalculationSheetOptions extends CondGroupSelectionOptions
{
	@XmlAttribute public Boolean sumUpComposite;
	@XmlAttribute public Boolean itemCondAmountPerUnit;
	@XmlAttribute public Boolean headerCondAmountPerUnit;

	@Override Flags<GroupCalculationFlag> getFlags() {
		return super.getFlags().set(GroupCalculationFlag.SumUpComposite, sumUpComposite).set(GroupCalculationFlag.ItemCondAmountPerUnit, itemCondAmountPerUnit).set(GroupCalculationFlag.HeaderCondAmountPerUnit, headerCondAmountPerUnit);
	}
	
	@SuppressWarnings("null")
	static GetPriceCalculationSheetOptions validate(GetPriceCalculationSheetOptions options) throws ArgumentException
	{
		// The inherited validate is given a constructor reference, so a null argument becomes an
		// instance of this subclass; the three flags are then defaulted on whatever it returns.
		options = validate(options, GetPriceCalculationSheetOptions::new);
		if( options.sumUpComposite == null )
			options.sumUpComposite = false;
		if( options.itemCondAmountPerUnit == null )
			options.itemCondAmountPerUnit = false;
		if( options.headerCondAmountPerUnit == null )
			options.headerCondAmountPerUnit = false;
		return options;
	}
	
	/**
	 * Switches to a compact sheet by turning on wholeComposite, a field of the base class,
	 * together with sumUpComposite.
	 */
	void setCompactCalculationOptions()
	{
		this.wholeComposite = true;
		this.sumUpComposite = true;
	}
}
