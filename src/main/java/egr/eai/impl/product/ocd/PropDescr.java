/*
 * Collects description and text pairs for one property value and writes them as text, one pair per
 * line.
 */
package egr.eai.impl.product.ocd;

import egr.generic.Pair;

import java.util.ArrayList;

final class PropDescr
{
  PropDescr(final Property prop, final PropValue propVal)
  {
    assert prop != null;
    assert propVal != null;

    m_prop = prop;
    m_value = propVal;
    m_descr = new ArrayList<>(1);
    m_visible = true;
  }

  void addDescription(final String desc, final String text)
  {
    m_descr.add(new Pair<>(desc, text));
  }

  void setVisible( final boolean isVisible )
  {
    m_visible = isVisible;
  }

  /**
   * Pairs are separated by '\n' with no trailing newline. A pair with empty text writes only its
   * description. Otherwise a colon is added unless the description already ends with one, followed
   * by a space and the text. Examples: ("Color","red") gives "Color: red" and ("Size:","") gives
   * "Size:".
   */
  void appendTo(final StringBuilder sb)
  {
    boolean firstLine = true;

    for( Pair<String,String> pair : m_descr ) {
      if( firstLine ) {
        firstLine = false;
      }
      else {
        sb.append('\n');
      }

      final String desc = pair.getFirst();
      final String text = pair.getSecond();

      sb.append(desc);
      if( !text.isEmpty() ) {
        if( !desc.endsWith(":") ) {
          sb.append(':');
        }
        sb.append(' ').append(text);
      }
    }
  }

  private final Property m_prop;
  private final PropValue m_value;
  private final ArrayList<Pair<String,String>> m_descr;
  private boolean m_visible;
}
