/*
 * Mutable box whose public value field callers read and write directly.
 */
package egr.generic;

public class DoubleHolder
{
  public double value;

  public DoubleHolder()
  {
  }

  public DoubleHolder(double value)
  {
    this.value = value;
  }
}
