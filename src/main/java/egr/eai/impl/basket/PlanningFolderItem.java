package egr.eai.impl.basket;

import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IPlanningFolderItem;
import egr.eai.basket.ItemType;

import java.util.List;

/**
 * Base class for planning folder items. A folder is either listed itself or expanded, never both.
 */
abstract class PlanningFolderItem extends FolderItem
	implements IPlanningFolderItem {

	/**
	 * Creates a new instance of {@link PlanningFolderItem}.
	 *
	 * @param parent
	 *   The parent {@link Basket} object.
	 */
	PlanningFolderItem(Basket parent) {
		super(parent);
	}


	//\\ ========================================================================================
	//\\ Properties
	//\\ ========================================================================================

	/**
	 * Gets the representation of the basket item type.
	 *
	 * @return
	 *   An {@link ItemType}<c>.Folder</c> value.
	 */
	@Override
	public ItemType getItemType()
		{ return ItemType.Folder; }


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
		// Visible exactly when not expanded, so the folder and its expanded contents never appear
		// together.
		return !isExpandedItem(viewConfig);
	}

	/**
	 * Determines if the folder item is considered to be expanded.
	 *
	 * @param viewConfig
	 *   The {@link IBasketViewConfig} object with the view configuration data or <c>null</c>.
	 *
	 * @return
	 *   <c>true</c> if the item is expanded.
	 */
	@Override
	public boolean isExpandedItem(IBasketViewConfig viewConfig) {
		// With no view configuration the folder is not expanded, and therefore visible.
		if(viewConfig == null) {
			return false;
		}

		switch(viewConfig.getDisplayMode()) {
		case Planning:
			return false;
		case Sorted:
			// Folders can expand only in Sorted mode, and only when the configuration asks for it.
			return viewConfig.getExpandPlanningFolders();
		default:
			throw new AssertionError(viewConfig.getDisplayMode());
		}
	}

	/// See {@link BasketItem#dispose()}.
	@Override
	void dispose() {
		// Dispose children
		for(BasketItem child : getChildren()) {
			// Only children that are planning items are disposed with the folder.
			if(child.isPlanningItem()) {
				child.dispose();
			}
		}

		super.dispose();
	}

	/// See {@link BasketItem#getAncestor(IBasketViewConfig)}.
	@Override
	BasketItem getAncestor(IBasketViewConfig viewConfig) {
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
