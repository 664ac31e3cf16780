package egr.eai.impl.basket;

import egr.generic.NullArgumentException;

/**
 * 
 * Specifies where a basket item is to be inserted,
 * providing pointers to its siblings.
 *
 */
final class InsertPosition
{
  /** The item that shall become the father of the new item. Non-<code>null</code>. */
  final BasketItem  father;

  /** Indicates where the new item shall be inserted in the list of children
   * of {@link #father}. If this is <code>null</code>, it shall be appended
   * to the end of the list of children.
   * 
   * <p>Otherwise, this item must be a child of {@link #father}.
   * The new item shall be inserted just before it. */
  final BasketItem  before;


  InsertPosition (
    final BasketItem father,
    final BasketItem before )
  {
    this ( father, before, false );
  }


  InsertPosition (
    final BasketItem father,
    final BasketItem before,
    final boolean  force )
  {
    if ( father == null )
      throw new NullArgumentException ( "father" );

    // 'force' skips only the parent/child consistency checks. The item map checks always run.
    if ( before != null && ! force )
    {
      if ( before.getFather () != father )
        throw new IllegalArgumentException ( "'father' is not the parent of 'before'" );

      if ( ! father._getChildren ().contains ( before ) )
        throw new IllegalArgumentException ( "'before' not found in child list of 'father'" );
    }

    // Both items must be registered in the basket's item map.

    final Basket basket = father.getBasket ();

    // Compared by identity, so the registered instance must be this exact object, not an equal
    // one.
    if ( basket._getItem ( father.getItemId () ) != father )
      throw new IllegalStateException ( "father: not found in basket item map" );

    if ( before != null && basket._getItem ( before.getItemId () ) != before )
      throw new IllegalStateException ( "before: not found in basket item map" );

    this.father = father;
    this.before = before;
  }


  void  validate ( final Basket basket )
  {
    // These checks run only when assertions are enabled.
    assert basket._getItem ( father.getItemId () ) == father;

    if ( before != null )
    {
      assert basket._getItem ( before.getItemId () ) == before;
      assert before.getFather () == father;
      assert father._getChildren ().contains ( before );
    }
  }

}
