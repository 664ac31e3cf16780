package egr.eai.ofml.oi;

/**
 * Determines which type of article code {@link Article#getXArticleSpec getXArticleSpec()}
 * retrieves and {@link Article#setXArticleSpec setXArticleSpec()} sets.
 */
public enum ArticleCodeType {
  /**
   * Implementations may reject some types, and getXArticleSpec then throws OFMLException.
   */
  Base, Final, VarCode, OFMLVarCode, OdbParams;
}
