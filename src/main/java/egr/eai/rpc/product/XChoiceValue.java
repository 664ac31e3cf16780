/*
 * Choice-list entry for a property, sent as the GDC type "ChoiceValue". To the inherited value,
 * display text and icons it adds a validity flag, a hidden flag and an optional extra charge. It
 * is built either from a ChoiceValueSpec or from a GDCFactory filled with element values.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.types.Money;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, name = "ChoiceValue", factoryClass = XChoiceValue.GDCFactory.class )
public final class XChoiceValue extends XPropValueBase {
	
	/**
	 * The element ids start at 10, leaving ids 1 to 4 to the elements inherited from
	 * XPropValueBase.
	 */
	@GDCElement( id = 10, defaultValue = "true" )
	public final boolean valid;
	@GDCElement( id = 11, defaultValue = "false" )
	public final boolean hidden;
	@GDCElement( id = 12 )
	public final @GDCNullable Money extraCharge;

	public XChoiceValue( final ChoiceValueSpec chValue ) {
		super( chValue );
		this.valid = chValue.isValueValid();
		// Built from a ChoiceValueSpec, an entry is never hidden; only the factory path can set
		// this to true.
		this.hidden = false;
		// A surcharge that reports itself invalid becomes null, so the nullable extraCharge
		// element is left empty rather than sent with an invalid Money.
		this.extraCharge = validOrNull( chValue.getSurcharge() );
	}
	
	private XChoiceValue( GDCFactory factory ) {
		super( factory );
		this.valid = factory.valid;
		this.hidden = factory.hidden;
		this.extraCharge = factory.extraCharge;
	}
	
	/**
	 * Returns m when m.isValid() holds and null otherwise; m itself must not be null.
	 */
	private Money validOrNull( Money m ) { return m.isValid() ? m : null; }
	
	/* Factory */
	static final class GDCFactory extends GDCFactoryBase {
		/**
		 * These three fields, together with the inherited ones, hold the element values that
		 * createInstance copies into a new XChoiceValue.
		 */
		public boolean valid;
		public boolean hidden;
		public @GDCNullable Money extraCharge;
		
		private GDCFactory() {}
		
		XChoiceValue createInstance() { return new XChoiceValue( this ); }
	}
}
