/*
 * Combines Set with ImmutableCollection, adding no methods of its own.
 */
package egr.generic;

import java.util.Set;

public interface ImmutableSet<E> extends Set<E>, ImmutableCollection<E> {}
