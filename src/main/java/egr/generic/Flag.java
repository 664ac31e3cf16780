/*
 * Enums implementing this interface expose an int value and a Flags set of their own type.
 */
package egr.generic;

public interface Flag<T extends Enum<T> & Flag<T>>
{
  int value();
  Flags<T> flags();
}
