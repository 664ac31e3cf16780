package egr.eai.ofml.oi;

import egr.generic.NullArgumentException;

/**
 * Represents an article feature line as being returned by
 * {@link Article#getArticleFeatures(String) getArticleFeatures}.
 */
public final class ArticleFeatureLine {
  /**
   * @param name a non-null string containing a potentially empty name field
   * @param value a non-null string containing a potentially empty value field
   * 
   * @throws NullArgumentException if name or value is {@code null}
   */
  public ArticleFeatureLine(String name, String value) {
    if (name == null)
      throw new NullArgumentException("name");
    if (value == null)
      throw new NullArgumentException("value");
    m_name = name;
    m_value = value;
  }
  
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ArticleFeatureLine)) return false;
    final ArticleFeatureLine line = (ArticleFeatureLine)other;
    return m_name.equals(line.m_name) && m_value.equals(line.m_value);
  }
  
  @Override
  public int hashCode() {
    return 43*(301 + m_name.hashCode()) + m_value.hashCode();
  }
  
  @Override
  public String toString() {
    final String n = m_name;
    final String v = m_value;
    final int np = n.length();
    // If either part is empty, the other part is returned alone with no separator.
    if (np == 0) return v;
    final int vp = v.length();
    if (vp == 0) return n;
    // Sized for name, an optional two-character separator and value, e.g. "Color" + "red" = 5 + 2
    // + 3 chars, giving "Color: red".
    final char sb[] = new char[np + 2 + vp];
    int p = 0;
    n.getChars(0, np, sb, p); p += np;
    // A name ending in ':' only gets a space, and a name ending in ": " gets nothing, so "Color:"
    // and "Color: " also give "Color: red".
    if (p != 0 && sb[p-1] == ':')
      sb[p++] = ' ';
    else if (p < 2 || sb[p-2] != ':' || sb[p-1] != ' ') {
      sb[p++] = ':';
      sb[p++] = ' ';
    }
    v.getChars(0, vp, sb, p); p += vp;
    return new String(sb, 0, p);
  }
  
  public String getName() { return m_name; }
  public String getValue() { return m_value; }
  
  public boolean isEmpty() {
    // True only when both name and value are empty.
    return m_name.length() + m_value.length() == 0;
  }
  
  /**
   * Appends the same text that toString produces.
   */
  public void appendTo(StringBuilder sb) {
    final String n = m_name;
    final String v = m_value;
    sb.append(n);
    if (!(n.isEmpty() || v.isEmpty())) {
      if (n.charAt(n.length() - 1) == ':')
        sb.append(' ');
      else if (!n.endsWith(": "))
        sb.append(": ");
    }
    sb.append(v);
  }
  
  private final String m_name;
  private final String m_value;
}
