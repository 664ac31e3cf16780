package egr.eai.basket;

import egr.generic.Digest;
import egr.generic.Flags;

/**
 * Provides a cache of item-specific hash values for a basket. The basket's items are referenced by
 * IDs. This cache must be explicitly cleared when performing direct modifications to the items in
 * a basket!
 */
public interface IItemDigestCache {

    /** Removes all data record from the cache. */
    void clear();

    /** Stores the digest info for a basket item. If an old value was present, it is replaced
        without further notice. */
    void addBItemEntry(BItemId itemId, Flags<DigestFlag> flags, Digest digest) throws DigestMismatchException;

    /** Stores the digest info for a view item. If an old value was present, it is replaced without
        further notice. */
    void addVItemEntry(VItemId itemId, Flags<DigestFlag> flags, Digest digest) throws DigestMismatchException;

    /** Returns the digest for the given basket item, or null if not present in the cache. */
    Digest lookupBItemEntry(BItemId itemId, Flags<DigestFlag> flags);

    /** Returns the digest for the given view item, or null if not present in the cache. */
    Digest lookupVItemEntry(VItemId itemId, Flags<DigestFlag> flags);
}
