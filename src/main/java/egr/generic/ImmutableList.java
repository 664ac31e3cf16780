/*
 * Combines List with ImmutableCollection, adding no methods of its own.
 */
package egr.generic;

import java.util.List;

public interface ImmutableList<E> extends List<E>, ImmutableCollection<E> {}
