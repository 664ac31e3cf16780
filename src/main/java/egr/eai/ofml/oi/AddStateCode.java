/*
 * Immutable domain/code pair bound to XML, with the domain as a required attribute and the code as
 * element text. Equality, hashing and ordering all use both fields, ordering by domain first and
 * then by code, so the three stay consistent with each other.
 */
package egr.eai.ofml.oi;

import egr.generic.NullArgumentException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name="AddStateCode")
public final class AddStateCode implements Comparable<AddStateCode> {
  public AddStateCode(String domain, String code) {
    if (domain == null)
      throw new NullArgumentException("domain");
    if (code == null)
      throw new NullArgumentException("code");
    // An empty code is accepted, but the domain must be non-empty.
    if (domain.isEmpty())
      throw new IllegalArgumentException("domain: must not be empty");
    m_domain = domain;
    m_code = code;
  }
  
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AddStateCode)) return false;
    AddStateCode code = (AddStateCode)o;
    return m_domain.equals(code.m_domain) && m_code.equals(code.m_code);
  }
  
  @Override
  public int hashCode() {
    return 47*(329 + m_domain.hashCode()) + m_code.hashCode();
  }
  
  @Override
  public int compareTo(AddStateCode o) {
    // Equal domains fall back to the code, e.g. (a,x) sorts before (a,y), which sorts before
    // (b,a).
    int sign = m_domain.compareTo(o.m_domain);
    if (sign == 0) sign = m_code.compareTo(o.m_code);
    return sign;
  }
  
  @XmlAttribute(required=true)
  public String getDomain() { return m_domain; }
  
  @XmlValue
  public String getCode() { return m_code; }
  
  private final String m_domain;
  private final String m_code;
}
