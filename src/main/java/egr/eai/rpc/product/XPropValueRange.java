/*
 * Numeric range for a property, with a nullable lower bound, upper bound and step size as
 * Decimal64, sent as the GDC type "PropValueRange". It is built either from a PropValueRange or
 * from a GDCFactory.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.PropValueRange;
import egr.epr.ieee754.Decimal64;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, name = "PropValueRange", factoryClass = XPropValueRange.GDCFactory.class )
public final class XPropValueRange {
	/**
	 * A null bound or step leaves that GDC element empty.
	 */
	@GDCElement( id = 1 )
	public final @GDCNullable Decimal64 lowerBound;
	@GDCElement( id = 2 )
	public final @GDCNullable Decimal64 upperBound;
	@GDCElement( id = 3 )
	public final @GDCNullable Decimal64 stepSize;
	
	/**
	 * Copies the three values one to one; XPropSpec calls this for each range of a PropSpec.
	 */
	public XPropValueRange( final PropValueRange pvRange ) {
		this.lowerBound = pvRange.getLowerBound();
		this.upperBound = pvRange.getUpperBound();
		this.stepSize = pvRange.getStepSize();
	}
	
	/**
	 * Only GDCFactory.createInstance calls this.
	 */
	private XPropValueRange( GDCFactory factory ) {
		this.lowerBound = factory.lowerBound;
		this.upperBound = factory.upperBound;
		this.stepSize = factory.stepSize;
	}
	
	/* Factory */
	static final class GDCFactory {
		public @GDCNullable Decimal64 lowerBound;
		public @GDCNullable Decimal64 upperBound;
		public @GDCNullable Decimal64 stepSize;
		
		private GDCFactory() {}
		
		/**
		 * Builds the range from the factory's three fields.
		 */
		XPropValueRange createInstance() { return new XPropValueRange( this ); }
	}
}
