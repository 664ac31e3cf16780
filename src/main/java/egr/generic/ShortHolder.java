/*
 * Wraps one mutable short in a public field so a method can hand a value back through an argument;
 * the no-argument constructor leaves it 0.
 */
package egr.generic;

/**
 * An out-parameter/return-type wrapper for shorts.
 */
public class ShortHolder
{
  /**
   * Public constructor.
   */
  public ShortHolder ()
  {
  }

  /**
   * Creates a new instance of the class with the specified value.
   */
  public ShortHolder (
      short value
  )
  {
    this.value = value;
  }


  /**
   * The value of the holder.
   */
  public short value;
}
