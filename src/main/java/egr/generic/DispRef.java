/*
 * Pairs a non-null reference with a dispose action. wrap without a disposer makes dispose do
 * nothing, and wrap with a disposer passes the stored reference to that disposer on each call.
 */
package egr.generic;

import java.util.function.Consumer;

public abstract class DispRef<T>
{
  private final T m_ref;

  public DispRef(T ref)
  {
    if (ref == null)
      throw new NullArgumentException("ref");
    m_ref = ref;
  }

  public final T get()
  {
    return m_ref;
  }

  public abstract void dispose();

  public static <T> DispRef<T> wrap(T ref)
  {
    return new DispRef<>(ref) {
      @Override
      public void dispose()
      {
        return;
      }
    };
  }

  public static<T, U extends T> DispRef<T> wrap(U ref, Consumer<U> disposer)
  {
    return new DispRef<>(ref) {
      @Override
      public void dispose()
      {
        disposer.accept(ref);
      }
    };
  }
}
