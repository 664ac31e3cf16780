package egr.eai.basket;

import java.util.List;

///
/// Group of related `BItems` that belong to one article image.
///
public final class ArticleImageGroup
{
	///
	/// Collection of `BItemIds` which correspond to the visualized `BItems`.
	///
	private final java.util.ArrayList<BItemId> m_itemIds = new java.util.ArrayList<>();

	///
	/// Adds an item ID to the collection of related `BItems`.
	///
	public void addItemId(BItemId itemId)
	{
		// Rejecting null here keeps null out of getItemIds. Duplicate IDs are accepted and kept in
		// insertion order.
		if (itemId == null)
			throw new egr.generic.NullArgumentException("itemId");

		m_itemIds.add(itemId);
	}

	/// (Read-only collection) Returns a collection of related `BItem` IDs.
	public List<BItemId> getItemIds()
	{
		// Returns a read-only live view, so callers see later additions but cannot modify the
		// list.
		return java.util.Collections.unmodifiableList(m_itemIds);
	}
}
