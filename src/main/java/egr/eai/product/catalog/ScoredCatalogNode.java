package egr.eai.product.catalog;

/**
 * ScoredCatalogNode is a result entry in a search response that was
 * assigned a score for its relevance to a given search query.
 */
public final class ScoredCatalogNode {
  /**
   * Neither field is checked. The node may be null and the score may be any float, including NaN
   * or negative values.
   */
  private final ICatalogNode m_node;
  private final float  m_score;

  /**
   * Constructs a ScoredCatalogNode.
   * @param node the catalog node corresponding to this score
   * @param score the relevance score
   */
  public ScoredCatalogNode(ICatalogNode node, float score) {
    m_node  = node;
    m_score = score;
  }

  /**
   * Returns the catalog node that was assigned this score
   * @return catalog node
   */
  public ICatalogNode getNode() {
    return m_node;
  }

  /**
   * Returns the relevance score assigned to the catalog node.
   * @return relevance score of the catalog node
   */
  public float getScore() {
    return m_score;
  }
}
