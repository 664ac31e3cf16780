/*
 * Describes how a property value is edited: optional numeric bounds, a format string and a type
 * code whose prefixes are tested to classify the input. The constructors and setType reject a null
 * type, and the full constructor rejects a null format. The bounds may be null, and the
 * no-argument constructor leaves them null.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.ofml.IPropEditSpec;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;

final class PropEditSpec implements IPropEditSpec, Cloneable
{
  PropEditSpec()
  {
    m_fmt = "";
    m_type = "";
  }

  PropEditSpec(final Decimal64 minVal, final Decimal64 maxVal, final String fmt, final String type)
  {
    if( fmt == null ) {
      throw new NullArgumentException("fmt");
    }

    if( type == null ) {
      throw new NullArgumentException("type");
    }

    m_min = minVal;
    m_max = maxVal;
    m_fmt = fmt;
    m_type = type;
  }

  /**
   * A shallow copy, so the clone shares the Decimal64 bound references and the strings.
   */
  public PropEditSpec clone()
  {
    try {
      return (PropEditSpec)super.clone();
    }
    catch( final CloneNotSupportedException ex ) {
      throw new UnsupportedOperationException("PropEditSpec.clone() not supported");
    }
  }

  public Decimal64 getMinValue()
  {
    return m_min;
  }

  /*package*/ void setMinValue(final Decimal64 value)
  {
    m_min = value;
  }

  public Decimal64 getMaxValue()
  {
    return m_max;
  }

  /*package*/ void setMaxValue(final Decimal64 value)
  {
    m_max = value;
  }

  public String getFormat()
  {
    return m_fmt;
  }

  public String getType()
  {
    return m_type;
  }

  /*package*/ void setType(final String type)
  {
    if( type == null ) {
      throw new NullArgumentException("type");
    }

    m_type = type;
  }

  /*package*/ boolean isEditable()
  {
    // True when ".edit" occurs anywhere in the type, e.g. "ch.edit".
    return m_type.indexOf(".edit") != -1;
  }

  /*package*/ boolean isNumeric()
  {
    if( m_type.startsWith("u ch") ) {
      // "u ch" の場合は接頭辞に続く文字で判定する。
      if( m_type.length() == 4 )
        return false;

      final char ch = m_type.charAt(4);
      return (ch == 'f' || ch == 'i');
    }

    // For other types the first character decides: f, i or b count as numeric. "ch" is therefore
    // not numeric, and "u chi" is numeric by the rule above.
    if( !m_type.isEmpty() ) {
      final char ch = m_type.charAt(0);
      return (ch == 'f' || ch == 'i' || ch == 'b');
    }

    return false;
  }

  /*package*/ boolean isChoice()
  {
    // Any type starting with "ch", "mch" or "u ch" is a choice.
    if( m_type.startsWith("ch") ) {
      return true;
    }

    if( m_type.startsWith("mch") ) {
      return true;
    }

    if( m_type.startsWith("u ch") ) {
      return true;
    }

    return false;
  }

  /*package*/ boolean isDirectInputType()
  {
    // Only an exact match counts, so "i.edit" is not direct input.
    return (m_type.equals("s"))
        || (m_type.equals("i"))
        || (m_type.equals("f"));
  }

  private Decimal64 m_min;
  private Decimal64 m_max;
  private String m_fmt;
  private String m_type;
}
