package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ITextManager;
import egr.eai.basket.IdBase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.TaxInfoKey;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.product.oap.IOAPManager;
import egr.eai.project.IProject;
import egr.eai.server.ServerBase;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.eai.ws.BasicWebService;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Strings;
import egr.generic.Util;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import javax.jws.WebService;

// This file is an excerpt of the class BasketWebService. It holds helper methods for pricing
// conditions and subtotals, item and view selection, and parsing of request arguments.
// Members of the class used here but declared elsewhere in it:
//   ServerBase getServerBase()
//   private static List<IBasketItem> getAllItems(IBasket basket) throws InconsistentStateException
//   private static List<IBasketViewItem> getAllViewItems(IBasketView view) throws InconsistentStateException
//   private static int selectWholeComposite(IBasketView view, ArrayList<IBasketViewItem> list, HashSet<VItemId> set, int i) throws InconsistentStateException
//   private static int addSelectedItem(ArrayList<IBasketViewItem> list, HashSet<VItemId> set, IBasketViewItem item)
//   private static String toString(URI uri)
@WebService(serviceName = "BasketService", name = "Basket", targetNamespace = "http://basket.ws.eai.egr/")
public class BasketWebService extends BasicWebService<BasketServiceFault> {

	private ICondition getCondition(CallContext ctx, ICalculation calculation, String conditionTypeName,
									int counter) throws BasketServiceFault {
		try {
			IPricingProcedureLine condLine = calculation.getPricingProcedure().getLine(conditionTypeName);
			if (condLine == null)
				throw new BasketServiceFault("pricing procedure does not contain condition type");

			ICondition condition = null;
			LineKey key = condLine.getKey();

			if (counter >= 0) {
				// Find the specified condition.
				if (counter != key.getCounter()) {
					int min = condLine.getCounter();
					// Valid counters run from the line's own counter up to, but not including,
					// that counter plus maxOccurs; for example, counter 10 with maxOccurs 3 allows
					// 10, 11 and 12. The check is skipped when the requested counter already
					// equals the key's counter.
					int max = min+condLine.getMaxOccurs();
					if (counter < min || counter >= max)
						throw new BasketServiceFault("counter out of range");

					key = key.withCounter(counter);
				}

				condition = (ICondition)calculation.getLine(key);
			}
			else {
				// Make sure there is at most one condition.
				int max = condLine.getMaxOccurs();
				// Probes every possible occurrence key, starting at the line's key, and faults if
				// more than one is present. When none is present, null is returned rather than a
				// fault.
				for (int i = 0; i < max; ++i) {
					ICalculationLine line = calculation.getLine(key);
					if (line != null) {
						if (condition != null)
							throw new BasketServiceFault("must use counter to disambiguate conditions");

						condition = (ICondition)line;
					}

					key = key.next();
				}
			}

			return condition;
		}
		catch (InvalidUnicodeIdentifierException e) {
			throw new BasketServiceFault(e, "invalid condition type name: %s", conditionTypeName);
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}
	}

	private List<IItemCondition> getItemConditions(
		CallContext ctx, IItemCalculation calculation, IPricingProcedureLine condLine, int counter)
		throws BasketServiceFault {

		try {
			final ImmutableList<IItemCondition> condition;
			// A negative counter returns the lines for every counter of this condition type.
			if (counter < 0) {
				// Return lines for *all* counters.
				condition = Immutable.map(
					calculation.getConditionLines(condLine.getConditionType().getName()),
					old -> (IItemCondition)old);
			}
			else {
				// Return the line for exactly this counter.
				LineKey key = condLine.getKey();
				if (counter != key.getCounter()) {
					final int min = condLine.getCounter();
					final int max = min+condLine.getMaxOccurs();
					if (counter < min || counter >= max)
						throw new BasketServiceFault("counter out of range");

					key = key.withCounter(counter);
				}

				final IItemCondition itemCondition = (IItemCondition)calculation.getLine(key);
				// When no line exists for the counter, an empty list is returned rather than a
				// fault.
				condition =
					itemCondition != null ?
					Immutable.singletonList(itemCondition) :
					Immutable.<IItemCondition>emptyList();
			}

			return condition;
		}
		catch (InvalidUnicodeIdentifierException e) {
			// The condition type is taken from an existing pricing procedure line.
			throw new AssertionError(e);
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}
	}

	private ICalculationLine getCalculationLine(
		CallContext ctx, ICalculation calculation, int level, int counter)
		throws BasketServiceFault {

		try {
			for (Iterator it = calculation.getLineIterator(); it.hasNext(); ) {
				final ICalculationLine line = (ICalculationLine)it.next();
				final LineKey key = line.getLineKey();
				// This is a linear scan that returns the first line matching both level and
				// counter.
				if (key.getLevel() == level && key.getCounter() == counter)
					return line;
			}
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}

		// Reached only when no line matched, so a missing line is reported as a fault and never as
		// null.
		throw new BasketServiceFault(
			"line %s not found in calculation",
			LineKey.toString(level, counter));
	}

	private void setConditionAmount(ICondition condition, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Value amount = makeAmount(condition, condition.getCalculationRule(), value, unit);
			condition.setManualConditionAmount(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "amount and/or currency invalid for condition");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "modification of condition amount or currency is prohibited");
		}
	}

	private void adjustConditionValue(ICondition condition, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Money amount = makeMoney(condition.getCalculation(), value, unit);
			condition.adjustManualConditionValue(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "value and/or currency invalid for condition");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of condition value is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of condition value failed");
		}
	}

	private void adjustSubtotalAmount(ISubtotal subtotal, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Value amount = makeAmount(
				subtotal,
				subtotal.getSubtotalType().getCalculationRule(),
				value,
				unit);

			subtotal.adjustAmount(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "amount and/or currency invalid for subtotal");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal amount is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal amount failed");
		}
	}

	private void adjustSubtotalValue(ISubtotal subtotal, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Money amount = makeMoney(subtotal.getCalculation(), value, unit);
			subtotal.adjustValue(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "value and/or currency invalid for subtotal");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal value is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal value failed");
		}
	}

	// Helper method for setConditionAmount and adjustSubtotalAmount.
	private static Value makeAmount(
		ICalculationLine conditionOrSubtotal,
		CalculationRule calculationRule, BigDecimal value, String unit)
		throws BasketServiceFault {

		final Currency currency;
		if (!unit.isEmpty()) {
			// A "%" unit always yields a Percentage, whatever the line's calculation rule.
			if (unit.equals("%")) {
				currency = null;
			}
			else {
				try {
					currency = Util.gGetCurrencyInstance(unit);
				}
				catch (IllegalArgumentException e) {
					throw new BasketServiceFault(e, "invalid or unknown currency code");
				}
			}
		}
		else {
			switch (calculationRule) {
				case Invalid:
					throw new BasketServiceFault(
						"cannot derive currency for line with invalid calculation rule");

				case Percent:
					// If no unit is specified, and the calculation rule is percentage,
					// then we assume that the user wants a percentage amount.
					currency = null;
					break;

				default:
					// The old amount is reused only if it is a valid non-null Money. A Percentage
					// or an unset amount falls back to the document currency.
					final Money oldAmount = (Money)Util.gDynamicCast(Money.class, conditionOrSubtotal.getAmount());
					if (oldAmount != null && oldAmount.isValidNonNull()) {
						// Reuse the currency of the current amount.
						currency = oldAmount.getCurrency();
					}
					else {
						// Fall back to the document currency.
						currency = conditionOrSubtotal.getCalculation().getDocumentCurrency();
					}
			}
		}

		// A null currency here means a percentage was chosen above, either by "%" or by the
		// Percent rule.
		return currency == null ? new Percentage(value) : new Money(value, currency);
	}

	// Helper method for adjustConditionValue and adjustSubtotalValue.
	private static Money makeMoney(ICalculation calculation, BigDecimal value, String unit)
		throws BasketServiceFault {

		final Currency currency;
		// Values are always money. An empty unit means the document currency, and there is no
		// percentage case as in makeAmount.
		if (unit.isEmpty()) {
			currency = calculation.getDocumentCurrency();
		}
		else {
			try {
				currency = Util.gGetCurrencyInstance(unit);
			}
			catch (IllegalArgumentException e) {
				throw new BasketServiceFault(e, "invalid or unknown currency code");
			}
		}

		return new Money(value, currency);
	}

	private String tryResolveURI(CallContext ctx, IBasketColumn column, String value) {
		switch (column.getItemAttrId()) {
			case CatalogImage:
			case ArticleImage:
			case GeneratedImage:
				break;

			case UserDefined:
				// A user-defined column falls through to the default case unless it is an image
				// column.
				if (column.getColumnType() == ColumnType.Image)
					break;

			default:
				// Not a column that might contain a URI.
				return value;
		}

		// The column might contain a URI.
		// Make sure we return a full URI to be retrieved by the client directly.
		try {
			final ServerBase server = getServerBase();
			// The value is trimmed before parsing, but on any failure the untrimmed original is
			// returned.
			final URI oldURI = new URI(Strings.gTrim(value));
			final URI newURI = ctx.session.getClientAccessibleURL(server, oldURI);
			return toString(newURI);
		}
		catch (URISyntaxException e) {
			// Seems not to be a URI after all.
			return value;
		}
		catch (Throwable e) {
			log(ctx).debug(e);
			return value;
		}
	}

	private static void condUpdateOFMLArticleTaxInfo(
		IBasket basket, ITaxConfiguration taxConfig, TaxInfoKey expectedTaxInfoKey) {

		// Recalculate the tax info of the OFML articles if the tax info key has changed.
		if (!taxConfig.getCurrentTaxScheme().getTaxInfoKey().equals(expectedTaxInfoKey))
			updateOFMLArticleTaxInfo(basket);
	}

	private static void updateOFMLArticleTaxInfo(IBasket basket) {
		final List<BItemId> itemIds = getOFMLArticleItemIds(basket);
		try {
			basket.updateArticleTaxInfo(itemIds, Flags.empty());
		}
		catch (UnknownItemIdException e) {
			throw new AssertionError(e);
		}
	}

	private static List<BItemId> getOFMLArticleItemIds(IBasket basket) {
		final List<BItemId> itemIds = new ArrayList<BItemId>();

		final ArrayDeque<IBasketItem> stack = new ArrayDeque<IBasketItem>();

		final BItemId topFolderId = basket.getTopFolderId();
		if (topFolderId.isNull())
			return Immutable.emptyList(); // empty basket

		try {
			stack.add(basket.getItem(topFolderId));

			IBasketItem item;
			// The deque is used first-in first-out, so items are visited breadth-first from the
			// top folder, and IDs come out in that order. The loop ends when poll returns null on
			// an empty deque.
			while ((item = stack.poll()) != null) {
				assert item != null;

				if (item instanceof IOFMLArticleItem)
					itemIds.add(item.getItemId());

				stack.addAll(item.getChildren());
			}
		}
		catch (UnknownItemIdException e) {
			// This should never happen.
			throw new AssertionError(e);
		}

		return itemIds;
	}

	//-------------------------------------------------------------------------
	// Text management
	//-------------------------------------------------------------------------

	private static Object getTextManagerObject(
		IBasket basket, String vId, String bId)
		throws BasketServiceFault, UnknownItemIdException {
		return getTextManagerObject(basket, getView(basket, vId), bId);
	}

	private static Object getTextManagerObject(
		IBasket basket, IBasketView view, String bId)
		throws BasketServiceFault, UnknownItemIdException {

		if (view != null) { // base on a view
			final VItemId vid = parseId(bId, VItemId::fromString, "itemId");
			// A null item ID addresses the view itself; otherwise a view item is returned.
			return vid.isNull() ? view : view.getItem(vid);
		}
		else { // base on a basket
			final BItemId bid = parseId(bId, BItemId::fromString, "itemId");
			// A null item ID addresses the basket itself; otherwise a basket item is returned.
			return bid.isNull() ? basket : basket.getItem(bid);
		}
	}

	private static ITextManager getTextManager(IBasket basket, Object obj) {
		// Items use the article text manager, while the basket or a view uses the basket text
		// manager. Any other object is treated as impossible.
		if (obj instanceof IBasketItem || obj instanceof IBasketViewItem)
			return basket.getArticleTextManager();
		else if (obj instanceof IBasket || obj instanceof IBasketView)
			return basket.getBasketTextManager();
		else
			throw new AssertionError(obj != null ? obj.getClass() : null);
	}

	//-------------------------------------------------------------------------
	// OAP
	//-------------------------------------------------------------------------

	private static IOAPManager getOAPManager(IProject project) {
		return project.getOFMLManager().getOAPManager();
	}

	//-------------------------------------------------------------------------
	//  Languages
	//-------------------------------------------------------------------------

	private static LanguageList getPricingProcedureLanguages(IBasket basket) {
		// Pricing procedure languages are the product data languages plus the default language.
		return getPricingProcedureLanguages(basket.getProject());
	}

	private static LanguageList getPricingProcedureLanguages(IProject project) {
		// The product data languages including the default language.
		return getProductDataLanguages(project).withDefault();
	}

	private static LanguageList getProductDataLanguages(IBasket basket) {
		return getProductDataLanguages(basket.getProject());
	}

	private static LanguageList getProductDataLanguages(IProject project) {
		return project.getEffectiveLanguages();
	}

	//-------------------------------------------------------------------------
	//  Item and view selection options
	//-------------------------------------------------------------------------

	private static IBasketView getView(IBasket basket, ItemSelectionOptions options)
		throws BasketServiceFault {

		// Null options mean no view, so callers then work on the basket.
		return options != null ? getView(basket, options.viewId) : null;
	}

	private static IBasketView getView(IBasket basket, String viewId)
		throws BasketServiceFault {

		try {
			final ViewId vid = ViewId.fromString(viewId);
			// A null view ID yields null, meaning the basket itself rather than a view.
			return vid.isNull() ? null : basket.getView(vid);
		}
		catch (IllegalArgumentException | ArgumentException e) {
			throw new BasketServiceFault(e, "invalid view ID");
		}
	}

	/**
	 * Gets the IDs of the view items that correspond to the given basket item
	 * IDs, skipping items that are not visible or hidden in the view.
	 */
	private static Collection<VItemId> getViewItemIds(
		IBasketView view, Collection<BItemId> itemIds)
		throws InconsistentStateException {

		try {
			final IBasket basket = view.getBasket();
			final HashSet<VItemId> vItemSet = new HashSet<VItemId>(itemIds.size());
			// Basket items that are not visible in the view, or whose view item should be hidden,
			// are left out of the result.
			for (BItemId id : itemIds) {
				IBasketItem item = basket.getItem(id);
				if (item.isVisibleItem(view)) {
					IBasketViewItem vitem = view.getViewItem(id);
					if (!vitem.shouldBeHidden())
						vItemSet.add(vitem.getItemId());
				}
			}
			return vItemSet; // set, not list (from basket item id, duplicates possible)
		}
		catch (UnknownItemIdException e) {
			// This should not happen at this point.
			throw new InconsistentStateException(e,
				"no view item found for part of expandedset-article");
		}
	}

	//-------------------------------------------------------------------
	// Other utilities
	//-------------------------------------------------------------------

	private static final <T extends IdBase> T parseId(
		final String string, Function<String, T> parser, final String name)
		throws BasketServiceFault {

		try {
			return parser.apply(string);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	/** Parses a list of IDs given as strings. */
	private static final <T extends IdBase> List<T> parseIdList(
		final List<String> strings, Function<String, T> parser, final String name)
		throws BasketServiceFault {
		try {
			// The parser is applied to each string. The first string that is rejected faults the
			// whole call with the argument name.
			return Immutable.map(strings, parser);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	private static final <T extends IdBase> List<String> toStringList(
		final Collection<T> ids) {
		final int size = ids.size();
		// Sizes 0 and 1 avoid allocating an array. Larger sizes copy in the collection's iteration
		// order.
		switch (size) {
		case 0:
			return Immutable.emptyList();
		case 1:
			return Immutable.singletonList(ids.iterator().next().toString());
		default:
			final String[] array = new String[size];
			int i = 0;
			for (T id : ids)
				array[i++] = id.toString();
			assert i == size;
			return Immutable.wrap(array);
		}
	}

	private static LanguageTag parseLanguageTag(
		final String string, final String name)
		throws BasketServiceFault {

		try {
			return LanguageTag.getInstance(string);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	private static CatalogId parseCatalogId(
		final String string, final String name)
		throws BasketServiceFault {
		// An empty string means no catalog and returns null.
		if (string.isEmpty()) {
			return null;
		}
		else {
			try {
				return CatalogId.parse(string);
			}
			catch (ParseException e) {
				throw new BasketServiceFault(e, "invalid argument: %s", name);
			}
		}
	}

	private static List<CatalogId> parseCatalogIds(
		final List<String> strings, final String name)
		throws BasketServiceFault {

		final List<CatalogId> ids = new ArrayList<CatalogId>(strings.size());
		for (String s : strings) {
			CatalogId id = parseCatalogId(s, name);
			// Unlike a single catalog ID, an empty entry in the list is rejected.
			if(id ==null) {
				throw new BasketServiceFault(String.format(Locale.ROOT,
						"invalid argument: %s (catalog ID must not be empty)", name));
			}
			ids.add(id);
		}
		return ids;
	}

	/** Parses a package ID. Returns null for the empty string. */
	private static PackageId parsePackageId(
		final String string, final String name)
		throws BasketServiceFault {

		// An empty string means no package. Any version detail is accepted when parsing.
		if (string.isEmpty()) {
			return null;
		}
		else {
			try {
				return PackageId.parse(string, PackageId.VersionDetail.Any);
			}
			catch (ParseException e) {
				throw new BasketServiceFault(e, "invalid argument: " + name);
			}
		}
	}

	/**
	 * Depending on the options, gets the items whose IDs are specified as well as
	 * their composite, sub and parent items. If no options are specified, returns
	 * only the specified items. If no IDs are specified, returns all items.
	 *
	 * @return the selected items in basket order
	 */
	private static List<IBasketItem> selectItems(
		IBasket basket, Collection<BItemId> itemIds, ItemSelectionOptions options)
		throws InconsistentStateException, BasketServiceFault {

		// With no IDs, every item is returned and the options are not applied.
		if (itemIds.isEmpty())
			return getAllItems(basket);

		final ArrayList<IBasketItem> items = new ArrayList<IBasketItem>();
		final HashSet<BItemId> idSet = new HashSet<BItemId>();
		for (BItemId id : itemIds) {
			// Duplicates are an error only when expansion options are given; otherwise the
			// repeated ID is skipped silently.
			if (!idSet.add(id)) {
				if (options != null)
					throw new BasketServiceFault("duplicate item id");
				continue;
			}

			try {
				items.add(basket.getItem(id));
			}
			catch (UnknownItemIdException e) {
				throw new BasketServiceFault(e, "unknown item id");
			}
		}

		if (options != null) {
			// items explicitly selected
			int newCount = items.size();

			if (options.wholeComposite()) {
				// The composite pass runs first so that the sub-item and parent passes below also
				// expand the items it adds.
				newCount = selectWholeComposite(items, idSet, newCount);
			}

			if (options.subItems()) {
				// The bound newCount grows while looping, so items added in this pass are visited
				// too. Children of children are therefore reached, not just direct children.
				for (int i = 0; i < newCount; ++i) {
					for (IBasketItem subItem : items.get(i).getChildren())
						newCount += addSelectedItem(items, idSet, subItem);
				}
			}

			if (options.parentItems()) {
				// This runs after the sub-item pass and also walks the fathers added here, so all
				// ancestors are selected. Siblings reached only through an added father are not.
				for (int i = 0; i < newCount; ++i) {
					final IBasketItem father = items.get(i).getFather();
					if (father != null)
						newCount += addSelectedItem(items, idSet, father);
				}
			}
		}

		// Order: same as in the basket
		items.clear();
		for (IBasketItem item : getAllItems(basket)) {
			if (idSet.contains(item.getItemId()))
				items.add(item);
		}

		return items;
	}

	// Adds the main article items and the sub article items of the selected article items.
	private static int selectWholeComposite(
		ArrayList<IBasketItem> items,
		HashSet<BItemId> idSet, int newCount)
		throws InconsistentStateException {

		// The first pass adds the main article of each selected article item. The second pass then
		// collects sub-articles from those main items as well.
		for (int i = 0; i < newCount; ++i) {
			final IBasketItem item = items.get(i);
			if (item instanceof IBasketArticleItem) {
				final IBasketArticleItem mainItem = ((IBasketArticleItem)item).getMainArticleItem();
				if(mainItem != null) {
					newCount += addSelectedItem(items, idSet, mainItem);
				}
			}
		}

		// Here too newCount grows during the loop, so sub-articles of newly added sub-articles are
		// also collected.
		for (int i = 0; i < newCount; ++i) {
			final IBasketItem item = items.get(i);
			if (item instanceof IBasketArticleItem) {
				for (IBasketArticleItem subItem : ((IBasketArticleItem)item).getSubArticleItems())
					newCount += addSelectedItem(items, idSet, subItem);
			}
		}

		return newCount;
	}

	private static int addSelectedItem(ArrayList<IBasketItem> items, HashSet<BItemId> idSet, IBasketItem item) {
		// Returns the number of items added, 0 or 1, so callers can keep newCount equal to
		// items.size().
		if (!idSet.add(item.getItemId()))
			return 0;

		items.add(item);
		return 1;
	}

	/**
	 * Depending on the options, gets the view items whose IDs are specified as
	 * well as their composite, sub and parent items. If no options are
	 * specified, returns only the specified items. If no IDs are specified,
	 * returns all view items.
	 *
	 * @return the selected view items in view order
	 */
	private static List<IBasketViewItem> selectItems(
		IBasketView view, Collection<VItemId> itemIds, ItemSelectionOptions options)
		throws BasketServiceFault, InconsistentStateException {

		// With no IDs, every view item is returned and the options are not applied.
		if (itemIds.isEmpty())
			return getAllViewItems(view);

		final ArrayList<IBasketViewItem> items = new ArrayList<IBasketViewItem>();
		final HashSet<VItemId> idSet = new HashSet<VItemId>();
		for (VItemId id : itemIds) {
			if (!idSet.add(id)) {
				// Unlike the basket variant, a duplicate ID here always faults, even without
				// options.
				throw new BasketServiceFault("duplicate item id");
			}

			try {
				items.add(view.getItem(id));
			}
			catch (UnknownItemIdException e) {
				throw new BasketServiceFault(e, "unknown item id");
			}
		}

		if (options != null) {
			// items explicitly selected
			int newCount = items.size();

			if (options.wholeComposite()) {
				newCount = selectWholeComposite(view, items, idSet, newCount);
			}

			if (options.subItems()) {
				for (int i = 0; i < newCount; ++i) {
					for (IBasketViewItem subItem : items.get(i).getChildren())
						newCount += addSelectedItem(items, idSet, subItem);
				}
			}

			if (options.parentItems()) {
				for (int i = 0; i < newCount; ++i) {
					final IBasketViewItem father = items.get(i).getFather();
					if (father != null)
						newCount += addSelectedItem(items, idSet, father);
				}
			}

			// Clears the expansion fields on the caller's options object after they have been
			// applied.
			options.wholeComposite = null;
			options.subItems = null;
			options.parentItems = null;
		}

		// Order: same as in the view
		items.clear();
		for (IBasketViewItem item : getAllViewItems(view)) {
			if (idSet.contains(item.getItemId()))
				items.add(item);
		}

		return items;
	}
}
