/*
 * Group of property keys with a name and a per-language display name, sent as the GDC type
 * "PropGroupSpec". The public constructor copies from a PropGroupSpec. The GDCFactory path takes
 * the decoded fields; in both paths the display name is turned into an immutable map first.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.PropGroupSpec;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, name = "PropGroupSpec", factoryClass = XPropGroupSpec.GDCFactory.class )
public final class XPropGroupSpec {
	@GDCElement( id = 1 )
	public final String name;
	@GDCElement( id = 2 )
	public final ImmutableList<String> propKeys;
	@GDCElement( id = 3, defaultValue = "{}" )
	public final LanguageMap<String> displayName;
	
	public XPropGroupSpec( final PropGroupSpec pgs ) {
		this.name = pgs.getName();
		// Immutable.copy turns the group's key list into the ImmutableList this field needs.
		this.propKeys = Immutable.copy( pgs.getPropKeys() );
		// The display-name map is stored in immutable form.
		this.displayName = pgs.getDisplayName().asImmutableMap();
	}
	
	private XPropGroupSpec( GDCFactory factory ) {
		this.name = factory.name;
		this.propKeys = factory.propKeys;
		// The decoded key list is stored as given, but displayName is passed through
		// asImmutableMap like in the public constructor.
		this.displayName = factory.displayName.asImmutableMap();
	}
	
	
	/* Factory */
	static final class GDCFactory {
		public String name;
		public ImmutableList<String> propKeys;
		public LanguageMap<String> displayName;
		
		/**
		 * This factory has no explicit constructor, so it keeps the default one, unlike the other
		 * GDC factories here.
		 */
		XPropGroupSpec createInstance() { return new XPropGroupSpec( this ); }
	}
}
