/*
 * Holds the options of an item properties request and serves them as text manager options.
 * validate must run before use: it loads the project's effective languages into pdLangs, which
 * getLanguages dereferences, rejects TextFormat.None, and parses the extraPriceInfoSelectors
 * strings into PriceInfoSelector objects. The getters turn the nullable XML fields into plain
 * values, mostly by treating null as false.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.DescrType;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.pricing.PriceInfoSelector;
import egr.eai.exceptions.ArgumentException;
import egr.eai.types.TextFormat;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;
import egr.generic.Util;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetItemPropertiesOptions", propOrder = {
	"tmDescrMode",
	"extraPriceInfoSelectors"
})
public final class GetItemPropertiesOptions extends ItemSelectionOptions implements TextManagerOptions
{
	@XmlAttribute public Boolean priceInfo;
	@XmlAttribute public String pricingProcedureName;
	@XmlAttribute public Boolean positionNumbers;
	@XmlAttribute public Boolean addStateCodes;
	@XmlAttribute public GetItemPropertiesTextMode textMode;
	@XmlAttribute public TextFormat textFormat;
	@XmlAttribute public Boolean preservePlainText;
	@XmlAttribute public Boolean omitTMRows;
	@XmlAttribute public Boolean preferUserDescriptions;
	@XmlAttribute public Boolean separateCurrencies;
	@XmlAttribute public Boolean inactivePositionState;
	@XmlAttribute public Boolean articleClassifications;
	@XmlAttribute public Boolean includeCalculationErrorsInInconsistencies;
	
	@XmlElement public List<DescrType> tmDescrMode;
	@XmlElement public List<String> extraPriceInfoSelectors;
	
	// pdLangs is set in validate from the call context, not from the request, so it stays null
	// until validate runs.
	LanguageList pdLangs;
	// Parsed form of extraPriceInfoSelectors in the same order; only validate fills it.
	List<PriceInfoSelector> _extraPriceInfoSelectors;
	
	boolean isPriceInfoEnabled() { return Boolean.TRUE.equals(priceInfo); }
	String getPricingProcedureName() { return Strings.gEnsureNonNull(pricingProcedureName); }
	
	boolean getPositionNumbersEnabled() { return Boolean.TRUE.equals(positionNumbers); }
	boolean getAddStateCodesEnabled() { return Boolean.TRUE.equals(addStateCodes); }
	boolean getOmitTextManagerRows() { return Boolean.TRUE.equals(omitTMRows); }
	boolean getPreferUserDescriptions() { return Boolean.TRUE.equals(preferUserDescriptions); }
	boolean getSeparateCurrencies() { return Boolean.TRUE.equals(separateCurrencies); }
	boolean getInactivePositionState() { return Boolean.TRUE.equals(inactivePositionState); }
	boolean getArticleClassifications() { return Boolean.TRUE.equals(articleClassifications); }
	
	// Unlike the other flags this one defaults to true: only an explicit false turns it off, while
	// null and true both give true.
	boolean getIncludeCalculationErrorsInInconsistencies() { return !Boolean.FALSE.equals(includeCalculationErrorsInInconsistencies); }
	
	// A missing textMode means Legacy.
	GetItemPropertiesTextMode getTextMode() { return Util.gEnsureNonNull(textMode, GetItemPropertiesTextMode.Legacy); }
	@XmlTransient @Override public Optional<TextFormat> getTextFormat() { return Optional.ofNullable(textFormat); }
	@XmlTransient @Override public boolean getPreservePlainText() { return Boolean.TRUE.equals(preservePlainText); }
	// Product texts are always omitted and a single language is used, whatever the request
	// contains.
	@XmlTransient @Override public TMProductTextMode getProductTextMode() { return TMProductTextMode.Omit; }
	@XmlTransient @Override public TMLanguageMode getLanguageMode() { return TMLanguageMode.Single; }
	@XmlTransient @Override public LanguageList getLanguages() { return pdLangs.withDefault(); }
	// A null or empty tmDescrMode list gives an empty flag set rather than null.
	Flags<DescrType> getTextManagerDescriptionMode() { return Util.gIsNullOrEmpty(tmDescrMode) ? Flags.empty() : new Flags<DescrType>(tmDescrMode); }
	
	List<String> getExtraPriceInfoSelectors() { return Util.gEnsureNonNull(extraPriceInfoSelectors); }
	
	static GetItemPropertiesOptions validate(BasicWebService<BasketServiceFault>.CallContext ctx, GetItemPropertiesOptions options) throws BasketServiceFault, ArgumentException
	{
		if ( options == null )
			options = new GetItemPropertiesOptions();

		// pdLangs is filled even when the options object was created just above, so getLanguages
		// also works for a request sent without options.
		options.pdLangs = ctx.getProject().getEffectiveLanguages();
		
		if ( options.textFormat == TextFormat.None )
			throw new ArgumentException("options", "invalid text format");
		
		List<String> extraPriceInfoSelectors = options.getExtraPriceInfoSelectors();
		int count =  extraPriceInfoSelectors.size();
		// A missing or empty selector list gets the shared empty list and skips parsing.
		if ( count == 0 )
			options._extraPriceInfoSelectors = Immutable.emptyList();
		else
		{
			// Parsing into a preallocated array keeps the selectors in request order; the first
			// string that PriceInfoSelector.fromString rejects aborts the whole validation with an
			// ArgumentException on options carrying the parser's message.
			PriceInfoSelector[] selectors = new PriceInfoSelector[count];
			int i = 0;
			for( String selectorStr: extraPriceInfoSelectors )
			{
				PriceInfoSelector selector;
				try
				{
					selector = PriceInfoSelector.fromString(selectorStr);
				}
				catch( IllegalArgumentException ex )
				{
					throw new ArgumentException("options", ex.getMessage());
				}
				selectors[i++] = selector;
			}
			assert i == selectors.length;
			options._extraPriceInfoSelectors = Immutable.wrap(selectors);
		}
		
		return options;
	}
}
