/*
 * Carries a list of scored catalog nodes together with a separate total hit count that the
 * constructor stores without checking; EMPTY is a shared instance built by the private constructor
 * with an empty list and zero hits.
 */
package egr.eai.product.catalog;

import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class TopCatalogNodes
{
	private final ImmutableList<ScoredCatalogNode> m_scoredNodes;
	private final long m_totalHits;
	
	public TopCatalogNodes(Collection<ScoredCatalogNode> scoredNodes,long totalHits)
	{
		m_scoredNodes = Immutable.copy(scoredNodes);
		m_totalHits = totalHits;
	}
	
	private TopCatalogNodes() // just for the initialization of EMPTY
	{
		m_scoredNodes = Immutable.emptyList();
		m_totalHits = 0;
	}
	
	public List<ScoredCatalogNode> getScoredNodes()
	{
		return m_scoredNodes;
	}
	
	public long getTotalNumberOfHits()
	{
		return m_totalHits;
	}
	
//	---
	
	public static final TopCatalogNodes EMPTY = new TopCatalogNodes();
}
