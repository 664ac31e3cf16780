/*
 * Combines Collection and Serializable into one type, adding no methods.
 */
package egr.generic;

import java.io.Serializable;
import java.util.Collection;

public interface ImmutableCollection<E> extends Collection<E>, Serializable {}
