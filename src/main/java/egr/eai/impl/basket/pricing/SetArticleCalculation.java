package egr.eai.impl.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.ISetArticleCalculation;
import egr.eai.basket.pricing.ISetArticleCallbacks;
import egr.eai.basket.pricing.LineKey;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.Collection;
import java.util.UUID;

/**
 * Part identifiers, quantity and the inactive flag are fetched from the callbacks on first use.
 * They are kept until invalidate().
 */
final class SetArticleCalculation
extends ItemGroupCalculation implements ISetArticleCalculation {

   private final ISetArticleCallbacks m_setArtCB;
   private final UUID m_setArtId;
   private ImmutableList<UUID> m_partIds;
   private Decimal64 m_setArtCount;
   /**
    * A null value means the flag has not been fetched yet.
    */
   private Boolean m_setArtInactive;

   // The identifiers of the article parts of the set article used
   // during the last validateSetOfLines() call are recorded:
   private ImmutableList<UUID> m_lastUpdatedItemIds =
      Immutable.emptyList();

   /**
    * Constructor.
    * @param documentCalculation Document calculation to which the set article
    * calculation is going to belong to.
    * @param setArtCB Calculation callbacks.
    */
   SetArticleCalculation(final DocumentCalculation documentCalculation,
      final ISetArticleCallbacks setArtCB) {
      super(documentCalculation, CalculationLevel.SetArticle);
      assert setArtCB != null;

      m_setArtCB = setArtCB;
      // The identifier is fetched once here and, unlike the other callback values, is never
      // refreshed.
      m_setArtId = m_setArtCB.getSetArticleIdentifier();
   }

   //==================================================================================================================
   // overrides for ISetArticleCalculation-specific members of the Calculation
   // abstract base class
   //==================================================================================================================

   /**
    * {@inheritDoc}
    */
   @Override public void invalidate() {
      super.invalidate();

      // m_lastUpdatedItemIds is kept, so the next validation updates the map only if the part list
      // actually changed.
      m_partIds = null;
      m_setArtCount = null;
      m_setArtInactive = null;
   }

   /**
    * Retrieves the identifier of the set article.
    * @return Identifier of the set article.
    */
   public UUID getSetArticleIdentifier() { return m_setArtId; }

   /**
    * {@inheritDoc}
    */
   @Override public ImmutableList<UUID> getArticlePartIdentifiers()
   throws InconsistentStateException {
      checkDisposed();

      if( m_partIds == null ) {
         final Collection<UUID> coll = m_setArtCB.getArticlePartIdentifiers();

         // A null result is rejected rather than cached. The next call asks the callbacks again.
         if( coll == null )
            throw new NullPointerException();
         m_partIds = Immutable.copy(coll);
      }

      return m_partIds;
   }

   /**
    * {@inheritDoc}
    */
   @Override public Decimal64 getQuantity() {
      checkDisposed();

      if( m_setArtCount == null ) {
         m_setArtCount = m_setArtCB.getSetArticleQuantity();
         // On a null quantity m_setArtCount stays null, so the next call asks the callbacks again.
         if( m_setArtCount == null )
            throw new NullPointerException();
      }

      return m_setArtCount;
   }

   /**
    * {@inheritDoc}
    */
   @Override public Quantity getSalesUnitSize() { return Quantity.ONE_PIECE; }

   /**
    * Indicates whether the set article is inactive.
    * @param attrName Unused.
    * @return <tt>true</tt> if the set article is inactive; otherwise,
    * <tt>false</tt>.
    */
   public boolean isInactiveSetArticle(final String attrName) {
      checkDisposed();

      final boolean inactive;

      // optimisation: we retrieve & store "inactive" status upon first call:
      if( m_setArtInactive != null )
         inactive = m_setArtInactive;
      else {
         // The callback receives the pricing procedure name, not attrName.
         inactive = m_setArtCB.isInactiveSetArticle(getPricingProcedure().getName());
         m_setArtInactive = inactive;
      }

      return inactive;
   }

   //==================================================================================================================
   // other overrides implementing abstract methods of the Calculation abstract
   // base class
   //==================================================================================================================

   /**
    * {@inheritDoc}
    */
   @Override protected void disposeImpl() {
      // super.disposeImpl() runs even if removing the set article calculation from the document
      // calculation throws.
      try {
         getDocumentCalculation().removeSetArticleCalculation(m_setArtId);
      } finally {
         super.disposeImpl();
      }
   }

   //==================================================================================================================
   // implementation/overrides of protected ItemGroupCalculation methods
   //==================================================================================================================

   /**
    * Performs an additional consistency check of the item calculation map.
    * @throws InconsistentStateException In case of an internal inconsistency.
    */
   @Override void validateSetOfLines() throws InconsistentStateException {
      // (1) Update the item calculation map if the parts of the set article
      // have changed since the last call:
      final ImmutableList<UUID> partIds = getArticlePartIdentifiers();

      if( !m_lastUpdatedItemIds.equals(partIds) ) {
         updateItemCalculationMap(partIds);
         // This is recorded only after the update returns. If the update throws, the next call
         // tries again.
         m_lastUpdatedItemIds = partIds;
      }

      super.validateSetOfLines();
   }

   /**
    * Constructs a new aggregated condition.
    * @param ppLine Pricing procedure line to which the condition will relate.
    * @param key Line key of the aggregated condition to be created.
    * @return Newly constructed condition.
    */
   @Override protected ItemGroupCondition newAggregateCondition(
      final PricingProcedureLine ppLine, final LineKey key) {
      return new SetArticleCondition(this, ppLine, key);
   }
}
