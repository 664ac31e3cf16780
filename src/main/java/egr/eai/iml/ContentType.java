/*
 * Element content categories that can serve as bit flags; each constant stores a one-bit value and
 * a Flags object built from itself.
 */
package egr.eai.iml;

import egr.generic.Flag;
import egr.generic.Flags;

public enum ContentType implements Flag<ContentType> {
  Block,
  Inline,
  ListItem;

  /*****************************************/

  private final int m_value;
  private final Flags<ContentType> m_flags;

  /*****************************************/

  public int value() { return m_value; }

  public Flags<ContentType> flags() { return m_flags; }

  /*****************************************/

  private ContentType() {
    // The value is a single bit at the constant's ordinal: Block is 1, Inline is 2 and ListItem is
    // 4, so values of different constants never overlap.
    m_value = (1 << ordinal());
    m_flags = new Flags<>(this);
  }
}
