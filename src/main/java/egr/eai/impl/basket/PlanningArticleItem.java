package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IPlanningArticleItem;

import java.util.List;

/**
 * Base class for planning article items. Visibility and expansion depend on the item type and the
 * display mode. Only child items that are planning items are disposed with it.
 */
abstract class PlanningArticleItem extends OFMLArticleItem
	implements IPlanningArticleItem {

	/**
	 * Creates a new instance of {@link PlanningArticleItem}.
	 *
	 * @param parent
	 *   The parent {@link Basket} object.
	 *
	 * @param nodeName
	 *   Not used.
	 *
	 * @throws UnsupportedOperationException
	 *   Always.
	 */
	PlanningArticleItem(Basket parent, String nodeName) {
		// Always throws after the superclass constructor has run, so no instance is ever completed
		// through this constructor.
		super(parent);
		throw new UnsupportedOperationException();
	}


	//\\ ========================================================================================
	//\\ Methods
	//\\ ========================================================================================

	/**
	 * Determines if the item is visible in a base item list.
	 *
	 * @param viewConfig
	 *   The {@link IBasketViewConfig} object with the view configuration data or <c>null</c>.
	 *
	 * @return
	 *   <c>true</c> if the item is visible.
	 */
	@Override
	public boolean isVisibleItem(IBasketViewConfig viewConfig) {
		// Hidden non-article items are never listed, but isExpandedItem reports them as expanded.
		if(isHiddenNonArticle(viewConfig)) {
			return false;
		}
		switch(getItemType()) {
		case Article:
			// An article is visible only if it has a non-empty base article specification.
			return !getArticleSpec(ArtSpecType.Base).isEmpty();

		case Group:
			// Without a view configuration, groups and partial plannings are visible and
			// isExpandedItem reports them as not expanded.
			if(viewConfig == null) {
				return true;
			}
			switch(viewConfig.getDisplayMode()) {
			case Planning:
				return !viewConfig.getExpandGroups();
			case Sorted:
				return false;
			default:
				// Only the Planning and Sorted display modes are handled; any other mode raises an
				// AssertionError.
				throw new AssertionError(viewConfig.getDisplayMode());
			}
		case PartialPlanning:
			if(viewConfig == null) {
				return true;
			}
			switch(viewConfig.getDisplayMode()) {
			case Planning:
				return true;
			case Sorted:
				return !viewConfig.testExpandPartialPlannings();
			default:
				throw new AssertionError(viewConfig.getDisplayMode());
			}
		case Aggregate:
			return true;

		default:
			throw new AssertionError(getItemType());
		}
	}

	/**
	 * Determines if the item is considered to be expanded in a base item list.
	 *
	 * @param viewConfig
	 *   The {@link IBasketViewConfig} object with the view configuration data or <c>null</c>.
	 *
	 * @return
	 *   <c>true</c> if the item is expanded.
	 */
	@Override
	public boolean isExpandedItem(IBasketViewConfig viewConfig) {
		if(viewConfig == null) {
			return false;
		}
		// Expanded is checked after the null check. So with a null configuration, even hidden
		// non-articles are reported as not expanded.
		if(isHiddenNonArticle(viewConfig)) {
			return true;
		}

		DisplayMode displayMode = viewConfig.getDisplayMode();
		switch(getItemType()) {
		case Article:
			switch(displayMode) {
			case Planning:
				return false;
			case Sorted:
				return true;
			default:
				throw new AssertionError(displayMode);
			}
		case Group:
			switch(displayMode) {
			case Planning:
				return viewConfig.getExpandGroups();
			case Sorted:
				return true;
			default:
				throw new AssertionError(displayMode);
			}
		case PartialPlanning:
			switch(displayMode) {
			case Planning:
				return false;
			case Sorted:
				return viewConfig.testExpandPartialPlannings();
			default:
				throw new AssertionError(displayMode);
			}
		case Aggregate:
			switch(displayMode) {
			case Planning:
				return false;
			case Sorted:
				return viewConfig.testExpandAggregates();
			default:
				throw new AssertionError(displayMode);
			}
		default:
			throw new AssertionError(getItemType());
		}
	}

	//-----------------------------------------------------------------------------------------

	/// See {@link BasketItem#dispose()}.
	@Override
	void dispose() {
		// Dispose children
		for(BasketItem child : getChildren()) {
			// Non-planning children are not disposed here.
			if(child.isPlanningItem()) {
				child.dispose();
			}
		}

		super.dispose();
	}

	/// See {@link BasketItem#getAncestor(IBasketViewConfig)}.
	@Override
	BasketItem getAncestor(IBasketViewConfig viewConfig) {
		// The view configuration is ignored; the ancestor is always the father.
		return getFather();
	}

	/// See {@link BasketItem#getDescendants(IBasketViewConfig)}.
	@Override
	List<? extends BasketItem> getDescendants(IBasketViewConfig viewConfig) {
		return planningItemGetDescendantsImpl(viewConfig);
	}

	/// See {@link BasketItem#isPlanningItem()}.
	@Override
	boolean isPlanningItem()
		{ return true; }

}
