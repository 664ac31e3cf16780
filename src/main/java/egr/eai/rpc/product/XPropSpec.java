/*
 * Full description of one property, sent as the GDC type "PropSpec". The public constructors take
 * a PropSpec with its key, from a NamedPropSpec or directly, plus an optional choice list. They
 * convert nested parts into XPropDef, XPropValueRange and XPropValue, and turn the state flags
 * into three booleans. The GDCFactory path copies decoded fields and makes the two language maps
 * immutable. PProperties returns lists of these.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

@GDCType( extensible = false, name = "PropSpec", factoryClass = XPropSpec.GDCFactory.class )
public final class XPropSpec {
	@GDCElement( id = 1 )
	public final String propClass;
	@GDCElement( id = 2 )
	public final String propKey;
	@GDCElement( id = 3 )
	public final XPropDef propDef;
	@GDCElement( id = 4, defaultValue = "[]" )
	public final ImmutableList<XPropValueRange> valueRanges;
	@GDCElement( id = 5, defaultValue = "true" )
	public final boolean visible;
	@GDCElement( id = 6, defaultValue = "true" )
	public final boolean editable;
	@GDCElement( id = 7, defaultValue = "false" )
	public final boolean inputRequired;
	@GDCElement( id = 8 )
	public final int position;
	@GDCElement( id = 9, defaultValue = "{}" )
	public final LanguageMap<String> displayName;
	@GDCElement( id = 10, defaultValue = "{}" )
	public final LanguageMap<String> hint;
	@GDCElement( id = 11 )
	public final XPropValue value;
	@GDCElement( id = 12, defaultValue = "[]" )
	public final ImmutableList<XChoiceValue> choiceList;
	
	/**
	 * Splits the NamedPropSpec into its key and PropSpec and uses the two-argument constructor.
	 */
	public XPropSpec( final NamedPropSpec namedPropSpec ) {
		this( namedPropSpec.getPropKey(), namedPropSpec.getPropSpec() );
	}
	
	/**
	 * Uses an empty choice list, so choiceList matches its declared default "[]".
	 */
	public XPropSpec( final String propKey, final PropSpec propSpec ) {
		this( propKey, propSpec, Immutable.emptyList() );
	}
	
	/**
	 * Each nested object is converted here, so the result holds only X types and no PropSpec.
	 */
	public XPropSpec( final String propKey, final PropSpec propSpec, List<XChoiceValue> chList ) {
		this.propClass = propSpec.getPropClass();
		this.propKey = propKey;
		this.propDef = new XPropDef( propSpec.getPropDef() );
		// Builds one XPropValueRange for each range the PropSpec reports, in order.
		this.valueRanges = Immutable.map( propSpec.getPropRanges(), XPropValueRange::new );
		// The three booleans below are read from one set of flags; for example, flags holding
		// Visible and InputRequired but not Editable give visible=true, editable=false and
		// inputRequired=true.
		Flags propState = propSpec.getPropState();
		this.visible = propState.test( PropState.Visible );
		this.editable = propState.test( PropState.Editable );
		this.inputRequired = propState.test( PropState.InputRequired );
		this.position = propSpec.getPropPos();
		// These two maps are stored as the PropSpec returns them, while the factory path turns
		// both into immutable maps.
		this.displayName = propSpec.getPropName();
		this.hint = propSpec.getPropHintText();
		// XPropValue takes its value, display text and icon from the same PropSpec.
		this.value = new XPropValue( propSpec );
		// Copies chList into an immutable list, so later changes to the caller's list do not reach
		// this object.
		this.choiceList = Immutable.copy( chList );
	}
	
	/**
	 * Only GDCFactory.createInstance calls this; every field except the two language maps is taken
	 * as it stands.
	 */
	private XPropSpec( GDCFactory factory ) {
		this.propClass = factory.propClass;
		this.propKey = factory.propKey;
		this.propDef = factory.propDef;
		this.valueRanges = factory.valueRanges;
		this.visible = factory.visible;
		this.editable = factory.editable;
		this.inputRequired = factory.inputRequired;
		this.position = factory.position;
		// displayName and hint must be set on the factory, since asImmutableMap is called on each.
		this.displayName = factory.displayName.asImmutableMap();
		this.hint = factory.hint.asImmutableMap();
		this.value = factory.value;
		this.choiceList = factory.choiceList;
	}
	
	/* Factory */
	static final class GDCFactory {
		public String propClass;
		public String propKey;
		public XPropDef propDef;
		public ImmutableList<XPropValueRange> valueRanges;
		public boolean visible;
		public boolean editable;
		public boolean inputRequired;
		public int position;
		public LanguageMap<String> displayName;
		public LanguageMap<String> hint;
		public XPropValue value;
		public ImmutableList<XChoiceValue> choiceList;
		
		private GDCFactory() {}
		
		/**
		 * Builds the XPropSpec from the factory fields as they stand when called.
		 */
		XPropSpec createInstance() { return new XPropSpec( this ); }
	}
}
