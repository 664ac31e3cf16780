package egr.generic;

/**
 * @brief Generic object cache
 * 
 * Defines an abstract interface for a cache of objects.  Typically objects
 * which are not often recreated and are large and/or expensive to create
 * should use this class to limit memory allocation and deallocation.
 */
public abstract class Cache<K, V> {
  /**
   * @brief Protected Constructor
   * 
   * Constructor for the cache is protected
   */
  protected Cache() {
  }

  /**
   * @brief Identify an entry of the cache
   * 
   * Return the result pointed to by \a key.
   * 
   * @param key Result identifier
   * @return Cached result with identifier \a key; null otherwise
   */
  public abstract V get(K key);

  /**
   * @brief Insert an entry into the cache
   * 
   * Place \a val into the cache and archive it under the identifier \a key.
   * 
   * @param key Identifier of the cached result
   * @param val  Cached result under identifier \a key
   * @return Cached result with identifier \a key; null if the insertion failed
   */
  public abstract V insert(K key, V val);

  /**
   * @brief Acquire an entry of the cache
   * 
   * Claim ownership of the cached result identified by \a key.
   * 
   * @param key Identifier of the cached result
   * @return Acquired object of the cache
   */
  public abstract V acquire(K key);

  /**
   * @brief Release object back into the cache
   * 
   * Release \a val back into the cache, relinquishing ownership.
   * 
   * @param val Object to release back into the cache
   */
  public abstract void release(V val);

  /**
   * @brief Remove cached object from the cache
   * 
   * Remove the cached result identified by \a key from the cache.  The removed
   * object should have been released by the existing owner beforehand.
   * 
   * @param key Identifier of the cached result
   * @return Removed object; null is none
   */
  public abstract V remove(K key);

  /**
   * @brief Clear the cache
   * 
   * Erases the contents of the cache and all indexed objects not currently
   * being reference.
   */
  public abstract void clear();

  /**
   * @brief Creates a new cache object
   * 
   * The included implementation of this method creates nothing and leaves
   * the object creation up to the implementer.
   * 
   * @param key Cache lookup key
   * @return The created object; null if object creation failed
   */
  protected V create(K key) {
    // The default returns null, which the contract of create treats as creation failure. A
    // subclass that does not override it never builds an object through this method, and a lookup
    // relying on create yields nothing for a missing key.
    return null;
  }
}
