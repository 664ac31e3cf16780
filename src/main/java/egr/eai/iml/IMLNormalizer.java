package egr.eai.iml;

import egr.eai.types.IMLText;
import egr.generic.CharIterator;
import egr.generic.Flags;

import java.text.ParseException;
import java.util.Map;

/**
 * Strips whitespace from isolated IML fragments where appropriate.
 */
public final class IMLNormalizer extends IMLParser {
  /**
   * Strips extraneous whitespace from the given IML text.
   * 
   * @param text the text to strip
   * @return the stripped text
   * @throws ParseException if <code>text</code> is malformed
   * @deprecated {@link IMLText#normalize(String, Flags)} should be called instead.
   */
  @Deprecated
  public static String normalize(String text) throws ParseException {
    return normalize(text, Flags.<Option>empty());
  }

  /**
   * Strips extraneous whitespace from the given IML text.
   * 
   * @param text the text to strip
   * @param options {@link Option parsing options}
   * @return the stripped text
   * @throws ParseException if <code>text</code> is malformed
   * @deprecated {@link IMLText#normalize(String, Flags)} should be called instead.
   */
  @Deprecated
  public static String normalize(String text, Flags<Option> options) throws ParseException {
    return IMLText.normalize(text, options).getText();
  }

  /*****************************************/

  private final StringBuilder m_normalized = new StringBuilder();
  /**
   * Index in m_normalized of the last space written by whitespace(), or -1 until one is written.
   */
  private int m_lastWS = -1;

  /*****************************************/

  public IMLNormalizer(CharIterator it) { super(it); }
  public IMLNormalizer(CharIterator it, Flags<Option> options) { super(it, options); }

  /*****************************************/

  @Override
  public String toString() { return m_normalized.toString(); }

  /*****************************************/

  @Override
  protected void beginElement(ElementType elemType, Map<String,String> attributes) {
    // Written as @tag[attrs]{ ... }; Block and Inline have no tag and must never arrive here.
    String tag = elemType.toTag();
    assert !tag.isEmpty();

    StringBuilder n = m_normalized;
    n.append('@').append(tag);
    appendAttributes(n, attributes);
    n.append('{');
  }

  @Override
  protected void endElement(ElementType elemType) {
    m_normalized.append('}');
  }

  @Override
  protected void emptyElement(ElementType elemType, Map<String,String> attributes) {
    String tag = elemType.toTag();
    assert !tag.isEmpty();

    StringBuilder n = m_normalized;    
    n.append('@').append(tag);
    appendAttributes(n, attributes);
    // Elements without content end in ';' instead of a braced body, e.g. "@br;".
    n.append(';');
  }

  @Override
  protected void whitespace() {
    StringBuilder n = m_normalized;
    // Records where this space goes so deleteTrailingWhitespace can remove exactly that character.
    m_lastWS = n.length();
    n.append(' ');
  }

  @Override
  protected void characters(char[] buf, int offs, int count) {
    StringBuilder n = m_normalized;
    int o1 = offs;
    for(int i=offs, end=offs + count; i<end; i++) {
      // A backslash, '@' or '}' gets a leading backslash, and the character itself stays in the
      // pending run; "a@b}" becomes "a\@b\}".
      switch(buf[i]) {
        case '\\':
        case '@':
        case '}':
          if(o1!=i) {
            n.append(buf, o1, i-o1);
            o1 = i;
          }
          n.append('\\');
      }
    }

    // Flush the final run, whose length is offs+count-o1.
    if(o1!=offs+count) n.append(buf, o1, offs+(count-o1));
  }
  
  @Override
  protected void deleteTrailingWhitespace() {
    // Removes the space recorded by the most recent whitespace() call.
    m_normalized.deleteCharAt(m_lastWS);
  }
  
  /*****************************************/

  private void appendAttributes(StringBuilder out, Map<String,String> attributes) {
    // No brackets at all when there are no attributes.
    if(attributes.isEmpty()) return;

    out.append('[');

    boolean first = true;
    for(Map.Entry<String,String> e : attributes.entrySet()) {
      String name = e.getKey();
      String value = e.getValue();

      if(first) first = false;
      else out.append(';');      

      out.append(name).append('=');
      // Use single quotes when that avoids doubling embedded double quotes
      char quote = '"';
      int q1 = value.indexOf('"');
      if((q1!=-1) && (value.indexOf('\'')==-1)) {
        quote = '\'';
        q1 = -1;
      }

      out.append(quote);
      if(q1==-1) out.append(value);
      else {
        int o1 = 0;
        // Each embedded double quote is written twice; a"b'c becomes "a""b'c".
        do {
          out.append(value, o1, ++q1).append(quote);
          o1 = q1;
          q1 = value.indexOf(quote, o1);
        } while(q1!=-1);
        out.append(value, o1, value.length());
      }
      out.append(quote);
    }

    out.append(']');
  }

}
