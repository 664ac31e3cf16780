/*
 * Bit flag for article features with one member, Visible (bit 1); each constant builds its
 * single-flag Flags set once in its constructor.
 */
package egr.eai.ofml.oi;

import egr.generic.Flag;
import egr.generic.Flags;

public enum ArticleFeatureFlag implements Flag<ArticleFeatureFlag> {
  Visible(1);
  
  private ArticleFeatureFlag(int value) {
    m_value = value;
    m_flags = new Flags<>(this);
  }

  @Override
  public int value() { return m_value; }

  @Override
  public Flags<ArticleFeatureFlag> flags() { return m_flags; }
  
  /**
   * Maps an int mask to flags: 0 and 1 return shared instances, and any other value goes to
   * Flags.decode.
   */
  public static Flags<ArticleFeatureFlag> flags(int v) {
    switch (v) {
    case 0: return Flags.empty();
    case 1: return Visible.flags();
    default: return Flags.<ArticleFeatureFlag>decode(ArticleFeatureFlag.class, v);
    }
  }
  
  private final int m_value;
  private final Flags<ArticleFeatureFlag> m_flags;
}
