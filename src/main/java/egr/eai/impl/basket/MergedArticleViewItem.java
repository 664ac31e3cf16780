package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PositionNumber;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.VItemId;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.OFMLException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * View item that merges several basket items. It keeps its own list of references and passes
 * BItemId.NULL to the base class.
 */
final class MergedArticleViewItem extends ArticleViewItem {

	private final ArrayList<BItemId> m_basketItemIds = new ArrayList<>(1);
	private final Digest m_mergeDigest;

	/**
	 * Creates a new basket view item referencing the given basket item.
	 */
	MergedArticleViewItem(BasketView view, BItemId bItemId, Digest mergeDigest) {
		super(view, BItemId.NULL);
		assert bItemId != null;
		assert mergeDigest != null;
		m_basketItemIds.add(bItemId);
		m_mergeDigest = mergeDigest;
	}

	/**
	 * Creates a new basket view item with the given ID and no basket item references yet.
	 */
	MergedArticleViewItem(VItemId id, BasketView view, Digest mergeDigest) {
		// Starts without references; they are added later by readBasketItemReference or
		// addBasketItemReference.
		super(id, view, BItemId.NULL);
		assert mergeDigest != null;
		m_mergeDigest = mergeDigest;
	}

	/**
	 * Creates a new basket view item and inserts it into the basket view.
	 *
	 * @param view The basket view
     * @param vp    The view insert position
	 * @param bItemId Basket item ID
	 * @param mergeDigest The virtual merge level digest
	 * @return The new basket view item
	 * @throws InconsistentStateException The basket view is inconsistent
	 */
	static MergedArticleViewItem newInstance(BasketView view, ViewInsertPosition vp, BItemId bItemId, Digest mergeDigest)
		throws	InconsistentStateException {

		MergedArticleViewItem viewItem = new MergedArticleViewItem(view, bItemId, mergeDigest);
		viewItem.initialize(vp);
		return viewItem;
	}

	/**
	 * Creates a new basket view item with a basket item reference for insertion into a basket view.
	 *
	 * @param viewId The ID to be assigned to the new view item
	 * @param view The basket view
	 * @param bItemBranchPoint Branch point basket view item (required)
	 * @param mergeDigest The virtual merge level digest of the new view item
	 * @return The new basket view item
	 * @throws InconsistentStateException The basket view is inconsistent
	 */
	static MergedArticleViewItem newInstance(VItemId viewId, BasketView view,
			BasketViewItem bItemBranchPoint, Digest mergeDigest)
		throws	InconsistentStateException {

		MergedArticleViewItem viewItem = new MergedArticleViewItem(viewId, view, mergeDigest);
		viewItem.initialize(new ViewInsertPosition(bItemBranchPoint, null));
		return viewItem;
	}

	@Override
	public boolean shouldBeHidden() {
		return getPositionNumber().equals(PositionNumber.NONE);
	}

	@Override
	public Collection<BItemId> getBasketItemIds() {
		return Collections.unmodifiableCollection(m_basketItemIds);
	}
	
	@Override
	public boolean isPriceDateEditable() throws InconsistentStateException {
		return m_basketItemIds.size() == 1 && super.isPriceDateEditable();
	}

	@Override
	public LocalDate getPriceDate() throws InconsistentStateException {
		if (m_basketItemIds.size() == 1) {
			return super.getPriceDate();
		}
		// With several items, returns their common price date. Returns null if any item has none,
		// if the dates differ, or if there are no references.
		LocalDate common = null;
		Basket basket = getBasket();
		for (BItemId bItemId : m_basketItemIds) {
			LocalDate date = basket._getItem(IArticleItem.class, bItemId).getPriceDate();
			if (date == null) {
				return null;
			}
			if (common == null) {
				common = date;
			} else if (!common.equals(date)) {
				// Different price dates
				return null;
			}
		}
		return common;
	}

	@Override
	public void setPriceDate(LocalDate date) throws OperationNotSupportedException, DataRegistrationException,
			DatabaseException, OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
			ArticleInstantiationException, InconsistentStateException {
		// With zero or one reference the base class handles the call.
		if (m_basketItemIds.size() > 1) {
			throw new OperationNotSupportedException(IArticleViewItem.class, "setPriceDate", "multiple referenced basket items");
		} else {
			super.setPriceDate(date);
		}
	}

	@Override
	public Decimal64 getQuantity() throws InconsistentStateException {
		// Sums the quantities of all referenced items under the view's set article mode; zero
		// without references.
		Decimal64 quantity = Decimal64.ZERO;
		Basket basket = getBasket();
		SetArticleMode setArticleMode = getBasketView().getSetArticleMode();
		for (BItemId bItemId : getBasketItemIds()) {
			quantity = quantity.add(getQuantity(basket._getItem(IArticleItem.class, bItemId), setArticleMode));
		}
		return quantity;
	}

	@Override
	BItemId getBasketItemId() {
		// Throws IndexOutOfBoundsException while no reference exists.
		return m_basketItemIds.get(0);
	}

	@Override
	boolean hasPositionNumber() {
		final BasketView basketView = getBasketView();
		assert basketView.getDisplayMode() == DisplayMode.Sorted;
		if (basketView.getMergeMode().isCompact() && !hasChildren()) {
			// In compact mode, a merged article without children is not
			// numbered if it consists solely of sub-articles.
			IBasket basket = basketView.getBasket();
			Collection<BItemId> itemIds = getBasketItemIds();
			int subItemCount = 0;
			for (BItemId bItemId : itemIds) {
				var item = basket.tryGetItem(bItemId);
				if (item instanceof IBasketArticleItem) {
					IBasketArticleItem baItem = (IBasketArticleItem)item;
					if (baItem.isSubArticleItem()) {
						++subItemCount;
					}
				}
			}
			// An empty reference list also counts as all sub-articles. Items that are not
			// IBasketArticleItem, including a null from tryGetItem, count as non-sub-articles.
			if (subItemCount == itemIds.size()) {
				return false;
			}
		}
		return super.hasPositionNumber();
	}
	
	@Override
	void save(BasketViewSaveContext context) throws IOException {
		context.startElement("mergedArticle", ElementFormat.MultiLine);
		saveAttributes(context);
		saveBasketItemReferences(context);
		saveChildren(context);
		context.endElement();
	}
	
	@Override
	void readBasketItemReference(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException, InconsistentStateException {
		BItemId bItemId = XML.getAttribute(reader, "itemId", BItemId.parser());
		XML.skipElement(reader);
		// The view registration runs before the list update, so if it throws, the list is
		// unchanged.
		getBasketView()._addBasketRefViewItem(bItemId, this);
		m_basketItemIds.add(bItemId);
	}
	
	Digest getMergeDigest() {
		return m_mergeDigest;
	}

	void addBasketItemReference(BItemId bItemId) throws InconsistentStateException {
		// A basket item may be referenced only once.
		if (m_basketItemIds.contains(bItemId)) {
			throw new InconsistentStateException("basket item already referenced");
		}
		getBasketView()._addBasketRefViewItem(bItemId, this);
		m_basketItemIds.add(bItemId);
	}
	
	boolean removeBasketItemReference(BItemId bItemId) throws InconsistentStateException {
		int index = m_basketItemIds.indexOf(bItemId);
		if (index == -1) {
			throw new InconsistentStateException("basket item not referenced");
		}
		getBasketView()._removeBasketRefViewItem(bItemId, this);
		m_basketItemIds.remove(index);
		// True once the last reference is removed, leaving the item without any.
		return m_basketItemIds.isEmpty();
	}
	
	@Override
	protected void saveAttributes(BasketViewSaveContext context) throws IOException {
		super.saveAttributes(context);
		context.attribute("digest", m_mergeDigest.toBase64());
	}

	@Override
	protected void initializeBasketRefViewItem() throws InconsistentStateException {
		// Skipped while the item has no references yet, as after the reference-less constructor.
		if (!m_basketItemIds.isEmpty()) {
			super.initializeBasketRefViewItem();
		}
	}
	
	@Override
	protected IArticleItem getUniqueBasketItem() throws InconsistentStateException {
		// Null unless exactly one item is referenced.
		return(m_basketItemIds.size() == 1 ? getBasketItem() : null);
	}

	// -------------------------------------------------------------------------
	
	private void saveBasketItemReferences(BasketViewSaveContext context) throws IOException {
		for (BItemId bItemId : m_basketItemIds) {
			context.startElement("bskItemRef", ElementFormat.SingleLine);
			context.attribute("itemId", bItemId.toString());
			context.endElement();
		}
	}

}
