package egr.eai.basket.events;

import egr.eai.basket.IOFMLArticleItem;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;

/**
 * Implements the event that a <code>Basket's</code> OFML article item's geometry is to be
 * stored.
 */
public final class StoreItemGeometryEvent extends BasketEvent
{
	private static final long serialVersionUID = -6486327519915310455L;

	/**
	 * The item is transient and so is not serialized. After deserialization m_item is null, even
	 * though the constructor never accepts null.
	 */
	private transient final IOFMLArticleItem m_item;

	/**
	 * Constructs a <code>StoreItemGeometryEvent</code> with the provided project key and an
	 * OFML article item whose geometry will be stored.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 *    
	 * @param item
	 *    OFML item whose geometry is to be stored.
	 */
	public StoreItemGeometryEvent(ObjectKey projectKey, IOFMLArticleItem item)
	{
		super(projectKey);
		// The key is handed to the superclass first; the item is required and a null item is
		// rejected.
		if (item == null)
			throw new NullArgumentException("item");
		m_item = item;
	}

	/**
	 * Indicates the article item to whose geometry the event refers.
	 * 
	 * @return	the item referred to by this event
	 */
	public IOFMLArticleItem getItem()
	{
		return m_item;
	}
}
