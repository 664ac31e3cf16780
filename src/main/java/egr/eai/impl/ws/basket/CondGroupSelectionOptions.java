/*
 * Extends item selection with four optional Boolean switches for condition and group operations.
 * validate fills null switches with defaults and rejects contradictory inactive-item settings.
 * getFlags passes the Booleans into a GroupCalculationFlag set as they stand, so calling it after
 * validate gives it no null values.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;

import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Selection options for condition and group operations */
@XmlType(name = "CondGroupSelectionOptions")
@XmlSeeAlso(GetPriceCalculationSheetOptions.class)
public class CondGroupSelectionOptions extends ItemSelectionOptions
{
	@XmlAttribute
	public Boolean excludeInactiveItems;

	@XmlAttribute
	public Boolean includeInactiveItems;

	@XmlAttribute
	public Boolean groupPseudoArticleParts;

	@XmlAttribute
	public Boolean groupSubArticles;


	Flags<GroupCalculationFlag> getFlags()
	{
		return Flags.<GroupCalculationFlag>empty()
			.set(GroupCalculationFlag.ExcludeInactiveItems, excludeInactiveItems)
			.set(GroupCalculationFlag.IncludeInactiveItems, includeInactiveItems)
			.set(GroupCalculationFlag.GroupPseudoArticleParts, groupPseudoArticleParts)
			.set(GroupCalculationFlag.GroupSubArticles, groupSubArticles);
	}


	static CondGroupSelectionOptions validate(CondGroupSelectionOptions options) throws ArgumentException
	{
		return validate(options, CondGroupSelectionOptions::new);
	}

	/**
	 * The method is generic so a subclass can validate its own type, with supplier building a
	 * default instance when options is null. Otherwise the given object is changed in place and
	 * returned.
	 */
	protected static <T extends CondGroupSelectionOptions> T validate(T options, Supplier<T> supplier) throws ArgumentException
	{
		if(options == null) {
			options = supplier.get();
		}

		// by default, exclude inactive items
		if((options.excludeInactiveItems == null) && (options.includeInactiveItems == null)) {
			options.excludeInactiveItems = Boolean.TRUE;
			options.includeInactiveItems = Boolean.FALSE;
		} else {
			// If only one of the two is given, the other becomes false. For example,
			// includeInactiveItems=true alone gives exclude=false and include=true.
			if(options.excludeInactiveItems == null) {
				options.excludeInactiveItems = Boolean.FALSE;
			}
			if(options.includeInactiveItems == null) {
				options.includeInactiveItems = Boolean.FALSE;
			}
			// Both true is the only rejected combination, and the ArgumentException names the
			// parameter options.
			if(options.excludeInactiveItems && options.includeInactiveItems) {
				throw new ArgumentException("options", "can't exclude and include inactive items at the same time");
			}
		}

		if(options.groupPseudoArticleParts == null) {
			options.groupPseudoArticleParts = Boolean.FALSE;
		}
		if(options.groupSubArticles == null) {
			options.groupSubArticles = Boolean.FALSE;
		}

		return options;
	}
}
