/*
 * Static argument checks that throw NullArgumentException naming the offending argument or
 * element, and otherwise return the checked value so callers can validate and assign in one
 * expression.
 */
package egr.eai.ofml.oap;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.List;

/*package*/ class Utilities {
  private Utilities() { }
  
  static <T> T checkArgument(T arg, String name) throws NullArgumentException {
    if (arg == null)
      throw new NullArgumentException(name);
    return arg;
  }
  
  /**
   * Also rejects a null half, reporting it by suffix, e.g. "pair.first" or "pair.second".
   */
  static <S,T> Pair<S,T> checkArgument(Pair<S,T> arg, String name) throws NullArgumentException {
    if (arg == null)
      throw new NullArgumentException(name);
    if (arg.getFirst() == null)
      throw new NullArgumentException(name + ".first");
    if (arg.getSecond() == null)
      throw new NullArgumentException(name + ".second");
    return arg;
  }
  
  /**
   * Reports the first null element as name[i], e.g. "objects[2]", and returns the result of
   * Immutable.copy rather than the argument itself.
   */
  static <T> ImmutableList<T> checkArgument(List<T> arg, String name) throws NullArgumentException {
    if (arg == null)
      throw new NullArgumentException(name);
    
    final int size = arg.size();
    for (int i=0; i < size; i++) {
      if (arg.get(i) == null)
        throw new NullArgumentException(name + '[' + i + ']');
    }
    
    return Immutable.copy(arg);
  }
}
