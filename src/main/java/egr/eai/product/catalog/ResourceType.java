package egr.eai.product.catalog;

import egr.generic.CType;
import egr.generic.Strings;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ResourceType object represents a resource-type identifier as used by the
 * XCF or OAS standard (e.g., XCF:URL, OAS:HTML, OAS:MIME).
 *
 * ResourceType instances are guaranteed to be unique, so instances can be
 * compared using the <code>==</code> operator.
 *
 * ResourceType also implements the following operators:
 * <ul>
 *   <li>Comparable - for comparisons using natural order</li>
 *   <li>hashcode, equals - for use in Hashtable and HashSet</li>
 * </ul>
 */
public abstract class ResourceType implements Comparable<ResourceType> {
  private final String m_name; // "XCF:type" or "OAS:type"

  /**
   * Identity equality is enough because the factory methods hand out one instance per key while it
   * is reachable. It is final so subclasses cannot break that.
   */
  @Override public final boolean equals(Object other) {
    return super.equals(other);
  }

  @Override public final int hashCode() {
    return super.hashCode();
  }

  protected ResourceType(String name) {
    m_name = name;
  }

  /**
   * Returns a string representation of this resource type ("XCF:type" or
   * "OAS:type").
   *
   * @return a string representation of this resource type
   */
  @Override public String toString() {
    return m_name;
  }

  /**
   * Returns this here. Only XCF types with an OAS equivalent map to another instance.
   */
  public ResourceType canonicalize() {
    return this;
  }

  public abstract boolean isXCFResource();

  public abstract String getXCFResourceName(); // or "" if this is not an XCF resource

  public abstract boolean isOASResource();

  public abstract String getOASResourceName(); // or "" if this is not an OAS resource

  /**
   * Returns the ResourceType instance for the specified XCF resource. If
   * necessary, a new instance is created and saved. Resource types are unique,
   * so instances can be compared using the <code>==</code> operator.
   *
   * @param xcfName the XCF resource name without prefix
   * @return a ResourceType instance
   * @throws IllegalArgumentException if xcfName is not a legal XCF resource name
   */
  public static ResourceType getXCFInstance(String xcfName)
  throws IllegalArgumentException {
    // Create a key for this resource type
    XCFKey key = new XCFKey(xcfName);

    // See if it's already in our table
    ResourceType rt = fetch(key);
    // Only names missing from the table are validated; cached ones were checked when stored.
    if (rt != null)
      // Return found resource type
      return rt;

    // Not found - create a new instance of that resource type
    // after verifying that it's a legal resource name
    if (!isLegalXCFResourceName(xcfName))
      throw new IllegalArgumentException("invalid XCF resource name");

    // store may return an instance inserted by another thread instead of the new one.
    return store(key, new XCFResourceType(xcfName));
  }

  /**
   * Returns the ResourceType instance for the specified OAS resource. If
   * necessary, a new instance is created and saved. Resource types are unique,
   * so instances can be compared using the <code>==</code> operator.
   *
   * @param oasName the OAS resource name without prefix
   * @return a ResourceType instance
   * @throws IllegalArgumentException if oasName is not a legal ANSI C identifier
   */
  public static ResourceType getOASInstance(String oasName)
  throws IllegalArgumentException {
    // Create a key for this resource type
    OASKey key = new OASKey(oasName);

    // See if it's already in our table
    ResourceType rt = fetch(key);
    if (rt != null)
      // Return found resource type
      return rt;

    // Not found - create a new instance of that resource type
    // after verifying that it's a legal resource name
    if (!Strings.gIsAnsiCIdentifier(oasName))
      throw new IllegalArgumentException("invalid OAS resource name");

    return store(key, new OASResourceType(oasName));
  }

  /**
   * Returns a ResourceType instance for the specified XCF resource name or
   * OAS resource name. If necessary, a new instance is created and saved.
   * Resource types are unique, so instances can be compared using the ==
   * operator.
   * A name without prefix is treated as an XCF resource name; otherwise the
   * prefix must be "XCF:" or "OAS:".
   *
   * @param resName a resource name, optionally with the XCF: or OAS: prefix
   * @return a ResourceType instance
   * @throws IllegalArgumentException if the prefix is neither XCF: nor OAS:,
   *                                  or the name is not legal
   * @see #getOASInstance(String)
   * @see #getXCFInstance(String)
   */
  public static ResourceType getInstance(String resName)
  throws IllegalArgumentException {
    // Only the first colon splits the name, so "OAS:a:b" yields the name "a:b", which fails the
    // identifier check.
    int index = resName.indexOf(':');
    if (index == -1)
      // No prefix - treat as an XCF resource name
      return getXCFInstance(resName);

    // Check if the same instance already exists
    final PrefixKey key = new PrefixKey(resName);
    final ResourceType rt = fetch(key);
    if (rt != null)
      return rt;

    String prefix = resName.substring(0, index);
    String name = resName.substring(index+1);

    switch (prefix) {
    case "XCF":
      return getXCFInstance(name);

    case "OAS":
      return getOASInstance(name);

    default:
      throw new IllegalArgumentException(
        "invalid resource name prefix (must be 'XCF:' or 'OAS:')"
      );
    }
  }

  /**
   * Compares two potentially-null resource-type objects.
   *
   * @param rt1
   * @param rt2
   * @return the result of rt1.compareTo(rt2) if both are defined, 0 if both
   * are null - null values are considered less than defined values.
   */
  public static int compare(ResourceType rt1, ResourceType rt2) {
    // Null sorts first: compare(null, x) is -1, compare(x, null) is 1, and compare(null, null) is
    // 0.
    if ((rt1 == null) || (rt2 == null)) {
      if (rt1 != rt2)
        return (rt1 == null) ? -1 : 1;
      // else both are null - fall through to return 0
    } else {
      return rt1.compareTo(rt2);
    }
    return 0;
  }

  //
  // Map management
  //

  // key = ResourceType key object (uniquely identifies the object)
  // value = weak ref to unique resource-type instance
  private static final ConcurrentHashMap<Key,WeakRef> s_map =
      new ConcurrentHashMap<Key,WeakRef>(16, 0.75f, 1);

  // Calling s_refQueue.poll() returns next ref in the queue whose referent has
  // been cleared, or null if no such ref exists.
  private static final ReferenceQueue<ResourceType> s_refQueue =
      new ReferenceQueue<ResourceType>();

  /**
   * These constants must stay below s_map and s_refQueue. Static fields initialize in textual
   * order, and getOASInstance needs the map to exist.
   */
  public static final ResourceType OAS_HTML =
      ResourceType.getOASInstance("HTML");

  public static final ResourceType OAS_MIME =
      ResourceType.getOASInstance("MIME");

  public static final ResourceType OAS_URL =
      ResourceType.getOASInstance("URL");

  public static final ResourceType OAS_Graphics =
      ResourceType.getOASInstance("Graphics");

  public static final ResourceType XCF_PEC =
      ResourceType.getXCFInstance("PEC");

  /**
   * Returns the ResourceType instance from the table, or null if not found.
   */
  private static ResourceType fetch(Key refRes) {
    // get() returns null when the referent was collected but the entry not yet cleaned up, which
    // callers treat as a miss.
    WeakRef ref = s_map.get(refRes);
    return (ref != null) ? ref.get() : null;
  }

  /**
   * Stores a weak reference to the resource-type instance into the table,
   * using the specified key. If the entry already exists, it returns the
   * already-existing value. Otherwise, it returns the instance just stored into
   * the table.
   */
  private static ResourceType store(Key key, ResourceType inst) {
    // Remove entries in the ref queue whose referents have been cleared by
    // the garbage collector.
    cleanup();

    // Add new entry to the table
    WeakRef newRef = new WeakRef(key, inst);
    // Loops until our ref is inserted or a live instance stored by another thread is found.
    // remove(key, putVal) drops only that stale ref, so a fresh one put meanwhile survives.
    for (;;) {
      WeakRef putVal = s_map.putIfAbsent(key, newRef);
      if (putVal == null)
        // successfully added
        return inst;

      // Some other thread added a ResourceType object for the same key,
      // so return it if the earlier one has not been cleared.
      ResourceType inst2 = putVal.get();
      if (inst2 != null)
        return inst2;

      // The earlier instance has been cleared - remove it from the table,
      // giving our newRef instance a chance to get into the map.
      s_map.remove(key, putVal);
    }
  }

  private static void cleanup() {
    // Remove entries in the ref queue whose referents have been cleared.
    WeakRef rtRef;
    // The key is kept in the WeakRef because a cleared reference no longer yields its referent.
    // remove(key, ref) leaves a newer entry for the same key alone.
    while ((rtRef = (WeakRef) s_refQueue.poll()) != null) {
      s_map.remove(rtRef.getKey(), rtRef);
    }
  }

  /**
   * Returns true if the specified string is a legal XCF resource-name,
   * else false.
   *
   * An XCF resource name consists of an uppercase letter followed by one or
   * more uppercase letters or digits.
   *
   * @param str String to check
   * @return true if string contains a valid resource name
   */
  private static boolean isLegalXCFResourceName(String str) {
    int len = str.length();
    // Needs at least two chars: "PEC" and "HF" pass, while "H", "pec" and "P-1" fail.
    if (len < 2)
      return false;

    // First char
    char ch = str.charAt(0);
    if (!CType.isAsciiUpper(ch))
      return false;

    for (int i = 1; i < len; ++i) {
      ch = str.charAt(i);
      if (!CType.isAsciiUpper(ch) && !CType.isAsciiDigit(ch))
        return false;
    }
    return true;
  }

  /*==== PRIVATE HIDDEN INNER CLASSES ====*/

  /**
   * Base key object for looking up ResourceType instances.
   */
  private static abstract class Key {
    // Base name (XCFKey, OASKey) or prefixed name (PrefixKey, e.g., "XCF:URL")
    protected final String m_name;

    // Precalculated hash code of the name
    protected final int m_hash;

    Key(String name) {
      m_name = name;
      // This calls the overridable hash() from the constructor, so overrides must not use subclass
      // fields, which are not set yet.
      m_hash = this.hash(name);
    }

    public abstract boolean equals(Object other);

    @Override public int hashCode() {
      return m_hash;
    }

    protected int hash(String name) {
      int hash = 0;
      // Chars run from last to first, so the base name after the prefix is hashed first and the
      // four prefix chars are folded in last. Together with the subclass offsets, this lets a
      // PrefixKey for "XCF:URL" hash like XCFKey("URL").
      for (int pos = name.length()-1; pos >= 0; --pos) {
        hash = hash*31 + name.charAt(pos);
      }
      return hash;
    }
  }

  /**
   * OASKey objects hold an OAS resource name without prefix, e.g., "URL".
   * They are used to look up already loaded instances of resource types for OAS
   * identifiers.
   */
  private static final class OASKey extends Key {
    OASKey(String name) {
      super(name);
    }

    public boolean equals(Object anObject) {
      // This stays symmetric because PrefixKey.equals applies the same matches() test in the other
      // direction.
      if (anObject instanceof OASKey)
        return m_name.equals(((OASKey) anObject).m_name);

      // If anObject is PrefixKey, let it use its matches() method
      if (anObject instanceof PrefixKey)
        return ((PrefixKey) anObject).matches(this);

      return false;
    }

    /**
     * Returns the hash code of the name, combined with an offset that
     * differs from the one of XCFKey.
     */
    @Override protected int hash(String nam) {
      // Must equal the hash of the PrefixKey "OAS:" + nam. The four factors of 31 cover the four
      // prefix chars, and changing the constant breaks prefixed lookups.
      return super.hash(nam)*31*31*31*31 + 1809735;
    }
  }

  /**
   * XCFKey objects hold an XCF resource name without prefix, e.g., "URL".
   * They are used to look up already loaded instances of resource types for XCF
   * identifiers.
   */
  private static final class XCFKey extends Key {
    XCFKey(String name) {
      super(name);
    }

    public boolean equals(Object anObject) {
      if (anObject instanceof XCFKey)
        return m_name.equals(((XCFKey) anObject).m_name);

      // If anObject is PrefixKey, let it use its matches() method
      if (anObject instanceof PrefixKey)
        return ((PrefixKey) anObject).matches(this);

      return false;
    }

    /**
     * Returns the hash code of the name, combined with an offset that
     * differs from the one of OASKey.
     */
    @Override protected int hash(String nam) {
      // Must equal the hash of the PrefixKey "XCF:" + nam. The four factors of 31 cover the four
      // prefix chars, and changing the constant breaks prefixed lookups.
      return super.hash(nam)*31*31*31*31 + 1797313;
    }
  }

  /**
   * PrefixKey objects hold a prefixed resource name (e.g., "XCF:URL",
   * "OAS:URL").
   */
  private static final class PrefixKey extends Key {
    PrefixKey(String name) {
      super(name);
    }

    @Override public boolean equals(Object anObject) {
      if (anObject instanceof OASKey)
        return matches((OASKey) anObject);

      if (anObject instanceof XCFKey)
        return matches((XCFKey) anObject);

      if (anObject instanceof PrefixKey)
        return m_name.equals(((PrefixKey) anObject).m_name);

      return false;
    }

    /**
     * Returns true if this prefixed resource name matches the XCF key.
     *
     * @param xcfResKey xcf-resource key object
     * @return true if the objects match
     */
    boolean matches(XCFKey xcfResKey) {
      String resName = xcfResKey.m_name;
      // The length test plus startsWith and endsWith mean the name is exactly the prefix followed
      // by the base name. "XCF:URL" matches XCFKey("URL") but not XCFKey("RL").
      if (m_name.length() != 4 + resName.length())
        return false;

      return m_name.startsWith("XCF:") && m_name.endsWith(resName);
    }

    /**
     * Returns true if this prefixed resource name matches the OAS key.
     *
     * @param oasResKey open-standards resource key object
     * @return true if the objects match
     */
    boolean matches(OASKey oasResKey) {
      String resName = oasResKey.m_name;
      if (m_name.length() != 4 + resName.length())
        return false;

      return m_name.startsWith("OAS:") && m_name.endsWith(resName);
    }
  }

  /**
   * WeakRef extends WeakReference to include a reference to the key for
   * this ResourceType object. (The WeakReference object's peek() and get()
   * are not used because they return null if the Reference object has been
   * cleared.)
   */
  private static final class WeakRef extends WeakReference<ResourceType> {
    private final Key m_key;

    WeakRef(Key refableKey, ResourceType resType) {
      super(resType, s_refQueue);
      m_key = refableKey;
    }

    Key getKey() {
      return m_key;
    }
  }

  /**
   * This subclass is in charge of XCF resource types.
   */
  private static final class XCFResourceType extends ResourceType {
    private final String m_xcfName; // base name - neither prefixed nor canonicalized

    private XCFResourceType(String xcfName) {
      super("XCF:" + xcfName);
      m_xcfName = xcfName;
    }

    /**
     * OAS types report "" as their XCF name, so every XCF type sorts after every OAS type.
     */
    @Override public int compareTo(ResourceType other) {
      return m_xcfName.compareTo(other.getXCFResourceName());
    }

    /**
     * Returns the unique OAS resource-type instance for XCF resource types that
     * have an equivalent in OAS. Otherwise, return 'this' unchanged.
     *
     * @return the OAS equivalent, if any, else this resource type
     */
    @Override public ResourceType canonicalize() {
      // Convert "HF" to "OAS:HTML", "MT" to "OAS:MIME", "URL" to "OAS:URL"
      // and "ZF" to "OAS:Graphics".
      switch (m_xcfName) {
      // Returns one of the shared OAS constants, so after canonicalizing, == against OAS_HTML and
      // the others works.
      case "HF":  return OAS_HTML;
      case "MT":  return OAS_MIME;
      case "URL": return OAS_URL;
      case "ZF":  return OAS_Graphics;
      }

      return this;
    }

    @Override public boolean isXCFResource() {
      return true;
    }

    @Override public String getXCFResourceName() {
      return m_xcfName;
    }

    @Override public boolean isOASResource() {
      return false;
    }

    @Override public String getOASResourceName() {
      return "";
    }
  }

  /**
   * This subclass is in charge of OAS resource types.
   */
  private static final class OASResourceType extends ResourceType {
    private final String m_oasName; // base name - without OAS prefix

    private OASResourceType(String oasName) {
      super("OAS:" + oasName);
      m_oasName = oasName;
    }

    @Override public int compareTo(ResourceType other) {
      // Non-OAS resource types sort after OAS resource types
      String oasName = other.getOASResourceName();
      // This agrees with XCFResourceType.compareTo, which also puts OAS types before XCF types.
      return !oasName.isEmpty() ? m_oasName.compareTo(oasName) : -1;
    }

    @Override public boolean isXCFResource() {
      return false;
    }

    @Override public String getXCFResourceName() {
      return "";
    }

    @Override public boolean isOASResource() {
      return true;
    }

    @Override public String getOASResourceName() {
      return m_oasName;
    }
  }
}
