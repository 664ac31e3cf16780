package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.GetFieldFlag;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.PMLText;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.Collection;

/**
 * A view item that references a basket item by its basket item ID.
 */
abstract class BasketRefViewItem extends BasketViewItem {
  
   private final BItemId m_basketItemId;

   /**
    * These flags control images and sub-articles. If the caller's flags fail the test against
    * them, the compact merge mode in getField may add WithSubArticles.
    */
   private static final Flags<GetFieldFlag> IMG_CTRL_FLAGS = new Flags<>(GetFieldFlag.NoImages, GetFieldFlag.WithSubArticles, GetFieldFlag.WithoutSubArticles);

    /**
     * Creates a basket reference view item with an undefined view item ID and the basket item ID passed as argument.
     */
    protected BasketRefViewItem(BasketView basketView, BItemId basketItemId) {
        super(basketView);
        assert basketItemId != null;
        m_basketItemId = basketItemId;
    }

    /**
     * Creates a basket reference view item with the view item ID passed as argument and a basket item ID.
     */
    protected BasketRefViewItem(VItemId id, BasketView basketView, BItemId basketItemId) {
        super(id, basketView);
        assert basketItemId != null;
        m_basketItemId = basketItemId;
    }

   /** {@inheritDoc} */
   @Override
   public ItemType getItemType() throws InconsistentStateException {
      return getBasketItem().getItemType();
   }

   /** {@inheritDoc} */
   @Override
   public PMLText getLabel(LanguageList languages) throws InconsistentStateException {
      return getBasketItem().getLabel(languages);
   }

   /** {@inheritDoc} */
   @Override
   public void setField(ColumnId columnId, String value, boolean isXML) throws ArgumentException, ReadOnlyException, InconsistentStateException {
      getBasketItem().setField(columnId, value, isXML);
   }

   /**
    * Gets the basket item's data field, falling back to the base implementation if it is empty.
    * Variables in user-defined fields are expanded if requested.
    */
   @Override
   public String getField(ColumnId columnId, Flags<GetFieldFlag> flags) throws ArgumentException, InconsistentStateException {
      // In a compact merge mode the field includes sub-articles, unless the caller's flags already
      // pass the test against IMG_CTRL_FLAGS.
      if (!flags.test(IMG_CTRL_FLAGS) && getBasketView().getMergeMode().isCompact()) {
         flags = flags.set(GetFieldFlag.WithSubArticles);
      }
      String value = getBasketItem().getField(columnId, flags);
      // An empty basket value falls back to the base implementation, and no variable expansion is
      // done on the result.
      if (value.isEmpty()) {
         return super.getField(columnId, flags);
      }
      // Only user-defined fields are expanded. A null expansion keeps the raw value.
      if (flags.test(GetFieldFlag.ExpandVariables) && BasketItemAttrId.ofColumnId(columnId) == BasketItemAttrId.UserDefined) {
         String expanded = expandVariables(value);
         if (expanded != null) {
            value = expanded;
         }
      }
      return value;
   }

   /** {@inheritDoc} */
   @Override
   public Collection<BItemId> getBasketItemIds() {
      assert !m_basketItemId.isNull();
      return Immutable.singletonList(m_basketItemId);
   }

   /** {@inheritDoc} */
   @Override
   public IBasketItem getBasketItem() throws InconsistentStateException {
      IBasket basket = getBasket();
      try {
         return basket.getItem(getBasketItemId());
      } catch (UnknownItemIdException exc) {
         // A view item must always reference an existing basket item, so a missing one is reported
         // as an inconsistent state.
         throw new InconsistentStateException(exc, "referenced basket item not found");
      }
   }

   /** {@inheritDoc} */
   @Override
   public boolean isSetArticlePart() throws InconsistentStateException {
      boolean setArticlePart = getBasketItem().isSetArticlePart();
      // When set articles are broken up in the view, their parts appear as ordinary items.
      if (setArticlePart && getBasketView().getSetArticleMode() == SetArticleMode.BreakUp) {
         setArticlePart = false;
      }
      return setArticlePart;
   }

   /**
    * Gets the view item ID of the set article item the referenced basket item belongs to.
    * Returns the null view item ID if there is no such set article or if set articles are broken up in the view.
    */
   @Override
   public VItemId getSetArticleId() throws InconsistentStateException {
      BItemId basketSetArticleId = getBasketItem().getSetArticleId();
      if (basketSetArticleId.isNull())
         return VItemId.NULL;
      BasketView basketView = getBasketView();
      if (basketView.getSetArticleMode() == SetArticleMode.BreakUp)
         return VItemId.NULL;
      try {
         return basketView.getViewItem(basketSetArticleId).getItemId();
      } catch (UnknownItemIdException exc) {
         throw new InconsistentStateException(exc, "no view item found for basket item ID");
      }
   }

   /**
    * Gets the basket item Id of the referenced basket item.
    */
   BItemId getBasketItemId() {
      return m_basketItemId;
   }

   /**
    * Removes the view item from the basket view.
    * At the same time the bindings between the basket view and the referenced basket item are removed.
    */
   @Override
   void dispose() {
      // Dispose does nothing when called again. The finally block makes sure the base dispose runs
      // even if getting the view fails. A failure to remove one binding is logged and the loop
      // goes on.
      if (!isDisposed()) {
         try {
            BasketView basketView = getBasketView();
            for (BItemId itemId : getBasketItemIds()) {
               try {
                  basketView._removeBasketRefViewItem(itemId, this);
               } catch (InconsistentStateException | RuntimeException | AssertionError exc) {
                  log().debug(exc);
               }
            }
         } finally {
            super.dispose();
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void initializeHook() throws InconsistentStateException {
      initializeBasketRefViewItem();
   }

   @Override
   protected void saveAttributes(BasketViewSaveContext context) throws IOException {
      super.saveAttributes(context);
      // A null basket item ID is not written, so the saved element then has no basketId attribute.
      if (!m_basketItemId.isNull()) {
         context.attribute("basketId", m_basketItemId.toString());
      }
   }

   /**
    * Establishes the relationship with the referenced basket item.
    */
   protected void initializeBasketRefViewItem() throws InconsistentStateException {
      // Registers the binding that dispose removes again through _removeBasketRefViewItem.
      assert getBasketItemIds().size() == 1;
      getBasketView()._addBasketRefViewItem(getBasketItemId(), this);
   }
}
