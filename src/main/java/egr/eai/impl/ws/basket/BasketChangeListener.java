/*
 * Registers itself with the given basket as soon as it is built, then reports the collected
 * changes as single flag letters; a move is recorded as a removal followed by an addition of the
 * same id.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.eai.basket.IBasket;

import java.util.Set;

public final class BasketChangeListener extends DefaultBasketChangeListener
{
  public BasketChangeListener( IBasket basket )
  {
    super( basket );

    register();
  }

  public void moveItem( BItemId itemId )
  {
    removeItem( itemId );
    addItem( itemId );
  }

  public void appendChangeFlags( StringBuilder sb, BItemId selfId )
  {
    Set<BItemId> addedItems = getAddedItems();
    if( !addedItems.isEmpty() )
      sb.append( 'a' );

    Set<BItemId> removedItems = getRemovedItems();
    if( !removedItems.isEmpty() )
      sb.append( 'r' );

    Set<BItemId> updatedItems = getUpdatedItems();
    int k = updatedItems.size();
    // 'u' is appended only when some updated item other than selfId exists: updated {selfId} gives
    // k = 1 and no flag, while {selfId, x} gives k = 2 and 'u'.
    if( k > 1 || k == 1 && !updatedItems.contains( selfId ) )
      sb.append( 'u' );
  }
}
