/*
 * Caches item digests keyed by item id and digest flag set, with one map for B item ids and one
 * for V item ids. The add methods store the first digest seen for a key and throw
 * DigestMismatchException if a later digest for that key differs. Lookups return the stored digest
 * or null, and clear empties both maps.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IdBase;
import egr.eai.basket.ItemDigestCacheFactory;
import egr.eai.basket.VItemId;
import egr.eai.fw.ISession;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.HashMap;

final class ItemDigestCache implements IItemDigestCache
{

  private final ISession m_session;
  /**
   * A key pairs the id with its flag set, so one item can hold a separate digest for each flag
   * set.
   */
  private final HashMap<Pair<BItemId, Flags<DigestFlag>>, Digest> m_bItemMap = new HashMap<> ();
  private final HashMap<Pair<VItemId, Flags<DigestFlag>>, Digest> m_vItemMap = new HashMap<> ();

  private ItemDigestCache ( final ISession session )
  {
    if ( session == null )
      throw new NullArgumentException ( "session" );
    m_session = session;
  }

  public void  clear()
  {
    m_bItemMap.clear();
    m_vItemMap.clear();
  }
  
  @Override
  public void  addBItemEntry(
    final BItemId itemId,
    final Flags<DigestFlag> flags,
    final Digest digest
    ) throws DigestMismatchException
    {
      // putIfAbsent keeps the first stored digest, so a mismatching digest throws and leaves the
      // cached value in place rather than replacing it.
      final Digest cachedDigest = m_bItemMap.putIfAbsent( makeKey( itemId, flags ), digest );
      if( cachedDigest != null && ! cachedDigest.equals( digest ) )
        throw new DigestMismatchException("newly computed and cached digest do not match");
    }
  
  
  public void  addVItemEntry(
    final VItemId itemId,
    final Flags<DigestFlag> flags,
    final Digest digest
    ) throws DigestMismatchException
    {
      final Digest cachedDigest = m_vItemMap.putIfAbsent( makeKey( itemId, flags ), digest );
      if( cachedDigest != null && ! cachedDigest.equals( digest ) )
        throw new DigestMismatchException("newly computed and cached digest do not match");
    }
  
  
  @Override
  public Digest  lookupBItemEntry(
    final BItemId itemId,
    final Flags<DigestFlag> flags
    )
    {
      // HashMap.get yields null when no digest has been added for this id and flag set.
      return m_bItemMap.get( makeKey( itemId, flags ) );
    }
  
  
  public Digest  lookupVItemEntry(
    final VItemId itemId,
    final Flags<DigestFlag> flags
    )
    {
      return m_vItemMap.get( makeKey( itemId, flags ) );
    }
  
  
  /**
   * Rejecting null here means null ids or flags fail on add and on lookup before either map is
   * touched.
   */
  private static< ID extends IdBase > Pair<ID,Flags<DigestFlag>> makeKey( final ID itemId, final Flags<DigestFlag> flags )
  {
    if ( itemId == null )
      throw new NullArgumentException ( "itemId" );
    if ( flags == null )
      throw new NullArgumentException ( "flags" );
    return new Pair<> ( itemId, flags );
  }
  
  
  public static final class Factory extends ItemDigestCacheFactory
  {

    /**
     * The constructor rejects a null session, so a null passed here throws NullArgumentException.
     */
    protected IItemDigestCache _newInstance ( final ISession session )
    {
      return new ItemDigestCache( session );
    }

  }

}
