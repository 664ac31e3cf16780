/*
 * Current value of a property, sent as the GDC type "PropValue". It adds nothing to XPropValueBase
 * and is built from a PropSpec or from a GDCFactory that has only the base fields.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.PropSpec;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, name = "PropValue", factoryClass = XPropValue.GDCFactory.class )
public final class XPropValue extends XPropValueBase {
	
	public XPropValue( final PropSpec propSpec ) {
		super( propSpec );
	}
	
	private XPropValue( GDCFactory factory ) {
		super( factory );
	}
	
	/* Factory */
	static final class GDCFactory extends GDCFactoryBase {
		private GDCFactory() {}

		/**
		 * Builds an XPropValue from the inherited factory fields.
		 */
		XPropValue createInstance() { return new XPropValue( this ); }
	}
}
