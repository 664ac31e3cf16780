package egr.eai.ofml.oi;

/**
 * Defines the type of description to fetch.
 */
public enum ArticleTextType {
  /** indicates the {@code short} description of the {@link Article} */
  Short,
  /** indicates the {@code long} description of the {@link Article} */
  Long;
}
