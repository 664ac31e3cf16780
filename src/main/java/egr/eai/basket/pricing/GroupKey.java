/*
 * Defines an immutable, ordered key that pairs a LineKey with an access key string. Equality,
 * hashing, ordering and the text form are all final here, so subclasses compare by these two
 * fields alone. Instances of different subclasses with equal fields are therefore equal.
 */
package egr.eai.basket.pricing;

public abstract class GroupKey implements Comparable<GroupKey> {
  // DATA MEMBERS
  protected final LineKey m_lineKey;
  protected final String m_accessKey;

  // CTOR
  protected GroupKey(final LineKey lineKey, final String accessKey) {
    // Both arguments must be non-null, but this check runs only when assertions are enabled.
    assert(lineKey != null && accessKey != null);
    this.m_lineKey = lineKey;
    this.m_accessKey = accessKey;
  }

  // METHODS
  @Override
  public final String toString() {
    final StringBuilder str = new StringBuilder(m_accessKey.length() + 13);
    // For level 1, counter 20 and access key ABC this gives <1, 20, ABC>. The 13 extra capacity
    // covers the six separator characters and leaves seven for the two numbers.
    str.append('<').append(m_lineKey.getLevel()).append(", ").append(m_lineKey.getCounter()).append(", ").append(m_accessKey).append('>');

    return str.toString();
  }

  @Override
  public final boolean equals(final Object obj) {
    if(!(obj instanceof GroupKey))
      return false;
    final GroupKey gKey = (GroupKey) obj;

    return m_lineKey.equals(gKey.m_lineKey) && m_accessKey.equals(gKey.m_accessKey);
  }

  @Override
  public final int hashCode() {
    return (371 + m_lineKey.hashCode()) * 53 + m_accessKey.hashCode();
  }

  @Override
  public final int compareTo(final GroupKey grpKey) {
    int compare = m_lineKey.compareTo(grpKey.m_lineKey);
    if(compare == 0)
      compare = m_accessKey.compareTo(grpKey.m_accessKey);

    return compare;
  }

  // GETTERS
  public final LineKey getLineKey() {
    return m_lineKey;
  }

  public final String getAccessKey() {
    return m_accessKey;
  }
}
