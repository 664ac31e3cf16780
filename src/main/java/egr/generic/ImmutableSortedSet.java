/*
 * Combines SortedSet with ImmutableSet, adding no methods of its own.
 */
package egr.generic;

import java.util.SortedSet;

public interface ImmutableSortedSet<E> extends SortedSet<E>, ImmutableSet<E> {}
