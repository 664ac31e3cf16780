/*
 * Base for search parameter sets that holds a display mode, search flags and a sorted,
 * unmodifiable set of view names, all checked for null at construction. Subclasses must implement
 * equals(Object), and the final equals(BasicSearchParameterSet) compares the shared fields for
 * them. They may extend computeHashCode. hashCode computes the value once, on first call, and
 * caches it in a field.
 */
package egr.eai.product.catalog;

import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;

public abstract class BasicSearchParameterSet {
  private final DisplayMode m_displMode;
  private final Flags<SearchFlag> m_flags;
  private final SortedSet<String> m_views;
  /**
   * Zero marks "not computed yet". A computed zero is stored as Integer.MIN_VALUE so that the
   * cache is not recomputed on every call.
   */
  private int m_hashCode;

  protected BasicSearchParameterSet(final DisplayMode displMode, final Flags<SearchFlag> flags, final Collection<String> views) {
    if (displMode == null) {
      throw new NullArgumentException("displMode");
    }
    if (flags == null) {
      throw new NullArgumentException("flags");
    }
    // A single null element counts as a null argument too, so the stored set never holds null.
    if ((views == null) || views.stream().anyMatch(s -> s == null)) {
      throw new NullArgumentException("views");
    }
    m_displMode = displMode;
    m_flags = flags;
    m_views = BasicSearchParameterSet.immutableSortedSet(views);
  }

  @Override
  public abstract boolean equals(Object other);

  @Override
  public final int hashCode() {
    int hashCode = m_hashCode;
    if (hashCode == 0) {
      // Example: if computeHashCode returns 0, the method stores and returns Integer.MIN_VALUE
      // instead.
      if ((hashCode = computeHashCode()) == 0) {
        hashCode = Integer.MIN_VALUE;
      }
      m_hashCode = hashCode;
    }
    return hashCode;
  }

  public DisplayMode getDisplayMode() {
    return m_displMode;
  }

  public Flags<SearchFlag> getFlags() {
    return m_flags;
  }

  public SortedSet<String> getViews() {
    return m_views;
  }

  /**
   * Compares only these three fields, so a subclass with extra state must compare that state
   * itself. A null other throws NullPointerException on field access.
   */
  public final boolean equals(final BasicSearchParameterSet other) {
    return m_displMode.equals(other.m_displMode) && m_flags.equals(other.m_flags) && m_views.equals(other.m_views);
  }

  protected int computeHashCode() {
    int result = 7;
    result = (79 * result) + m_displMode.hashCode();
    result = (79 * result) + m_flags.hashCode();
    result = (79 * result) + m_views.hashCode();
    return result;
  }

  private static <T extends Comparable<T>> SortedSet<T> immutableSortedSet(final Collection<T> coll) {
    // An empty input gives the shared empty sorted set. Otherwise a new SortedArraySet built from
    // coll is wrapped as unmodifiable, so callers of getViews cannot change it.
    return coll.isEmpty() ? Collections.emptySortedSet() : Collections.unmodifiableSortedSet(new SortedArraySet<>(coll));
  }
}
