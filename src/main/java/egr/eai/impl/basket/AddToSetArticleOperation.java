/*
 * Adds the selected basket items as parts of set articles in two phases. prepare checks that the
 * feature is enabled, validates item types, then runs the inherited set-article analysis steps in
 * order, filling the shared maps setArticleMap, newPartMap and remainingItems; it returns FALSE
 * when a check or the user aborts, and null when perform should proceed. perform then breaks up
 * selected set articles that move under another one, redirects their parts, and adds the parts to
 * each target set article with one call per target. The message overrides supply the wording used
 * by the inherited steps, and getAncestorSetArticleId decides which set article an item would
 * join.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.IMessageBox;
import egr.eai.util.Funcs;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class AddToSetArticleOperation extends SetArticleOperation<Boolean>
{
	private final Collection<BItemId> itemIds;
	
	AddToSetArticleOperation(BasketOperationInterface basketIf, Flags<OperationMode> opMode,
		Collection<BItemId> itemIds)
	{
		super(basketIf, opMode);
		// A null collection is rejected at once; an empty one is accepted here.
		if (itemIds == null) throw new NullArgumentException("itemIds");
		this.itemIds = itemIds;
	}
	
	/**
	 * The order matters: later steps read the maps filled by earlier ones, and
	 * removeSubArticleItems runs only after reportProblems lets the operation continue. Null, not
	 * TRUE, signals that nothing aborted.
	 */
	@Override
	Boolean prepare()
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException
	{
		Funcs.checkFeatureEnabled(session, "egr.eai.basket.SetArticles");
		if (!checkItemTypes()) return Boolean.FALSE;
		if (!processSetArticleItems()) return Boolean.FALSE;
		processSetArticleParts();
		processNonSubArticles();
		if (!processSubArticles()) return Boolean.FALSE;
		if (!reportProblems()) return Boolean.FALSE;
		removeSubArticleItems();
		return null;
	}
	
	@Override
	Boolean perform() throws InconsistentStateException
	{
		//
		// First merge all set-articles that were selected among the
		// parts items.
		//
		try {
			// Example: setArticleMap maps S1 to S2, and newPartMap holds S1 to S2 and P to S1.
			// Breaking up S1 yields id B, so newPartMap becomes B to S2 and P to S2, moving both
			// under S2.
			for (Map.Entry<BItemId, BItemId> entry : setArticleMap.entrySet()) {
				BItemId newSetArticleId = entry.getValue();
				if (newSetArticleId.isNull()) continue;
				BItemId setArticleId = entry.getKey();
				// These checked exceptions are not expected once prepare has succeeded, so they
				// are rethrown as AssertionError.
				BItemId brokenUpId = basket.breakUpSetArticle(setArticleId, Flags.<OperationMode>empty());
				// The broken-up set article must have been mapped to the same target; its entry is
				// replaced by one for the id returned from breakUpSetArticle.
				BItemId prev = newPartMap.remove(setArticleId);
				assert newSetArticleId.equals(prev);
				newPartMap.put(brokenUpId, newSetArticleId);
				for (Map.Entry<BItemId, BItemId> part : newPartMap.entrySet()) {
					// Updating through the entry re-points parts of the broken-up set article
					// without adding or removing keys while iterating.
					if (part.getValue().equals(setArticleId)) part.setValue(newSetArticleId);
				}
			}
		}
		catch (FeatureNotEnabledException | UnknownItemIdException | ArgumentException e) {
			throw new AssertionError(e);
		}
		//
		// Create the reverse mapping from set-article id -> list of
		// parts.
		//
		HashMap<BItemId, ArrayList<BItemId>> revPartMap = new HashMap<BItemId, ArrayList<BItemId>>();
		// Inverting the map groups parts by target, for example B and P both under S2, so each set
		// article receives all its new parts in a single addSetArticleParts call.
		for (Map.Entry<BItemId, BItemId> entry : newPartMap.entrySet()) {
			BItemId partId = entry.getKey();
			BItemId setArtId = entry.getValue();
			ArrayList<BItemId> revSetItems = revPartMap.get(setArtId);
			if (revSetItems == null) {
				revSetItems = new ArrayList<BItemId>();
				revPartMap.put(setArtId, revSetItems);
			}
			revSetItems.add(partId);
		}
		//
		// Now add parts to all necessary set-articles _in_ _one_ _go_.
		//
		for (Map.Entry<BItemId, ArrayList<BItemId>> entry : revPartMap.entrySet()) {
			BItemId setArticleItemId = entry.getKey();
			Collection<BItemId> partIds = entry.getValue();
			SetArticleItem setArticleItem = basket._getItem(SetArticleItem.class, setArticleItemId);
			setArticleItem.addSetArticleParts(partIds);
		}
		return Boolean.TRUE;
	}
	
	private boolean checkItemTypes() throws UnknownItemIdException, ArgumentException, InconsistentStateException
	{
		boolean hasTopFolder = false, hasInvalidType = false;
		for (BItemId id : itemIds) {
			BasketItem item = basket.getItem(id);
			// The top-folder can't become a subordinate of an existing
			// set-article because of two reasons:
			//
			// - as a top folder it is the root of the hierarchy,
			// - as a top folder it can't have any father, that's illegal
			//   in a hierarchy of set-articles.
			if (item.getFather() == null) {
				// Only the top folder may lack a father; any other fatherless item means the
				// basket hierarchy is broken.
				if (!id.equals(topFolderId)) {
					throw new InconsistentStateException("item without parent");
				}
				// The top folder is not added to remainingItems, and its error is raised only
				// after the loop, taking priority over invalid types.
				hasTopFolder = true;
				continue;
			}
			// Check item type.
			switch (item.getItemType()) {
				case AddText:
				case BasketFolder:
				case UserArticle:
				case SetArticle:
				case OCDArticle:
				case BasketArticle:
				case BasketPartialPlanning:
				case BasketAggregate:
					break;
				case Undefined:
				case Article:
				case Group:
				case PartialPlanning:
				case Aggregate:
				case Folder:
				case deprBasketSubArticle:
				case PriceSum:
					hasInvalidType = true;
					break;
				default: throw new AssertionError(item.getItemType());
			}
			// Items of an invalid type are still recorded, since the loop only sets a flag and the
			// decision is made after all ids are seen.
			remainingItems.put(id, item);
		}
		if (hasTopFolder)
			throw new ArgumentException("itemIds", "top folder can't become part of set article");
		if (hasInvalidType) {
			// Outside interactive mode an invalid type is an argument error; in interactive mode
			// the user gets a warning and prepare returns FALSE.
			if (!opMode.test(OperationMode.Interactive_Mask))
				throw new ArgumentException("itemIds", "invalid item type for set article part");
			String text = i18n("One or more selected positions can't become part of a set article.").toString();
			MessageBox.warning(log(), "", text);
			return false;
		}
		else return true;
	}

	@Override
	protected IMessageBox.Button askBreakUpSetArticle()
	{
		return MessageBox.question(
			log(), "",
			i18n(
				"Do you want to break up selected set articles to become " +
				"part\nof another set article?"
			).toString()
		);
	}

	@Override
	protected IMessageBox.Button askMissingMainArticle()
	{
		return MessageBox.question(
			log(), "",
			i18n(
				"The set of selected items contains at least one sub-article that belongs\n" +
				"to a composite article whose main article has not been selected. Do\n" +
				"you want to add the main article, and thus the whole composite article,\n" +
				"to its nearest set-article ancestor?"
			).toString()
		);
	}

	@Override
	protected String getNoSetArticleAncestorForSetArticleItemMessage()
	{
		return i18n(
			"At least one selected set-article will not become paret of another\n" +
			"set-article as there is no higher level position that is either\n" +
			"another set-article or part of another set-article."
		).toString();
	}

	@Override
	protected String getOtherSetArticlePartMessage()
	{
		return i18n(
			"At least one selected item that is already part of a set-article\n" +
			"will not be added to another set-article."
		).toString();
	}

	@Override
	protected String getNoSetArticleAncestorMessage()
	{
		return i18n(
			"At least one selected item will not become part of a set-article\n" +
			"as there is no higher level position that is either a set-article\n" +
			"or part of a set-article."
		).toString();
	}

	@Override
	protected String getMissingMainArticleMessage()
	{
		return i18n(
			"At least one selected sub-article will not become part of a\n" +
			"set-article as it belongs to a composite article whose main\n" +
			"article is not added to a set-article."
		).toString();
	}

	@Override
	protected BItemId getAncestorSetArticleId(BasketItem item) throws InconsistentStateException
	{
		// Walks up the fathers. A father that is a set-article part yields that part's set
		// article, unless a set article would find itself, in which case the walk goes on; a
		// father that is a set article yields its own id; reaching the top folder yields
		// BItemId.NULL. Example: an item under folder F under set article S returns the id of S.
		BasketItem father = item.getFather();
		while (true) {
			// Running out of fathers before the top folder means a broken hierarchy.
			if (father == null) throw new InconsistentStateException("item without father");
			if (father.isSetArticlePart()) {
				BItemId ancestor = father.getSetArticleId();
				if (item instanceof SetArticleItem && ancestor.equals(item.getItemId())) {
					// The father belongs to the item itself, so look further up.
					father = father.getFather();
					continue;
				}
				return ancestor;
			}
			else {
				BItemId id = father.getItemId();
				if (father instanceof SetArticleItem) return id;
				if (id.equals(topFolderId)) return BItemId.NULL;
				father = father.getFather();
			}
		}
	}
	
	/**
	 * Translates with this class as context for every message text above.
	 */
	private static MsgStr i18n(String text)
	{
		return Translator.i18n(AddToSetArticleOperation.class, text);
	}
}
