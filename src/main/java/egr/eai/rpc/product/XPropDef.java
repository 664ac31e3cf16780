/*
 * Describes the type and format of a property, sent as the GDC type "PropDef". The public
 * constructor copies type, custom type, width, decimal digits and choice-list type from a PropDef.
 * The GDCFactory path copies the same five values from factory fields of the same names. The
 * declared defaults are an empty custom type, zero width and digits, and choice-list type None.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropType;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, name = "PropDef", factoryClass = XPropDef.GDCFactory.class )
public final class XPropDef {
	@GDCElement( id = 1 )
	public final PropType type;
	@GDCElement( id = 2, defaultValue = "" )
	public final String customType;
	@GDCElement( id = 3, defaultValue = "0" )
	public final int width;
	@GDCElement( id = 4, defaultValue = "0" )
	public final int decDigits;
	@GDCElement( id = 5, defaultValue = "None" )
	public final ChoiceListType choiceListType;
	
	/**
	 * Copies every value one to one from the PropDef, with no conversion or checks.
	 */
	public XPropDef( final PropDef propDef ) {
		this.type = propDef.getType();
		this.customType = propDef.getCustomType();
		this.width = propDef.getWidth();
		this.decDigits = propDef.getDecDigits();
		this.choiceListType = propDef.getChoiceListType();
	}
	
	/**
	 * Only GDCFactory.createInstance calls this; the factory fields are taken as they stand.
	 */
	private XPropDef( GDCFactory factory ) {
		this.type = factory.type;
		this.customType = factory.customType;
		this.width = factory.width;
		this.decDigits = factory.decDigits;
		this.choiceListType = factory.choiceListType;
	}
	
	/* Factory */
	static final class GDCFactory {
		public PropType type;
		public String customType;
		public int width;
		public int decDigits;
		public ChoiceListType choiceListType;
		
		private GDCFactory() {}
		
		/**
		 * Builds the immutable XPropDef from whatever the factory fields hold at the time of the
		 * call.
		 */
		XPropDef createInstance() { return new XPropDef( this ); }
	}
}
