/*
 * Shared base for property values and choice values: a GDR value, a per-language display text, an
 * icon ORI and two icon URIs. Subclasses build it from a PropSpec, from a ChoiceValueSpec or from
 * a subclass of GDCFactoryBase. Element ids 1 to 4 are used here, and XChoiceValue starts its own
 * ids at 10.
 */
package egr.eai.rpc.product;

import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.util.ORI;
import egr.generic.LanguageMap;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;

import java.net.URI;

public abstract class XPropValueBase {
	@GDCElement( id = 1 )
	public final GDRValue value;
	@GDCElement( id = 2, defaultValue = "{}" )
	public final LanguageMap<String> displayValue;
	/**
	 * Has no GDCElement, so it is not part of the GDC data; the factory constructor sets it to
	 * null.
	 */
	public final ORI iconORI;
	/**
	 * smallIcon and largeIcon are not final and are not set by the PropSpec or ChoiceValueSpec
	 * constructors, so they stay null there until code assigns them.
	 */
	@GDCElement( id = 3 )
	public @GDCNullable URI smallIcon;
	@GDCElement( id = 4 )
	public @GDCNullable URI largeIcon;
	
	/**
	 * Takes value, display text and icon ORI from the PropSpec; the icon URIs are not filled in.
	 */
	protected XPropValueBase( final PropSpec propSpec ) {
		this.value = propSpec.getPropValue();
		this.displayValue = propSpec.getPropValueText();
		this.iconORI = propSpec.getPropValueIcon();
	}
	
	/**
	 * The same three parts come from a choice value, with its description serving as the display
	 * text.
	 */
	protected XPropValueBase( final ChoiceValueSpec chValue ) {
		this.value = chValue.getValue();
		this.displayValue = chValue.getDescription();
		this.iconORI = chValue.getIcon();
	}
	
	/**
	 * Decoded data has no icon ORI, so iconORI is null here; only this path fills in the icon
	 * URIs.
	 */
	protected XPropValueBase( GDCFactoryBase factory ) {
		this.value = factory.value;
		this.displayValue = factory.displayValue.asImmutableMap();
		this.iconORI = null;
		this.smallIcon = factory.smallIcon;
		this.largeIcon = factory.largeIcon;
	}
	
	/**
	 * Subclass factories extend this to inherit the four element fields that the factory
	 * constructor reads.
	 */
	protected static abstract class GDCFactoryBase {
		public GDRValue value;
		public LanguageMap<String> displayValue;
		public @GDCNullable URI smallIcon;
		public @GDCNullable URI largeIcon;
		
		protected GDCFactoryBase() {}
	}
}
