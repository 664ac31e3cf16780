/*
 * Converts a scored search result into XML output: each scored node becomes a converted item
 * paired with its score, in the same order, plus the total hit count. Item creation is delegated
 * to a caller-supplied factory, so the caller decides which item subclass each node becomes. The
 * total is a long in the source and is clamped to fit the int attribute.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ScoredCatalogNode;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TopCatalogItems")
public final class TopCatalogItems
{
    @XmlElement
    public final List<ScoredCatalogItem> scoredItems;

    @XmlAttribute(required = true)
    public final int totalHits;

    TopCatalogItems (ImmutableList<ScoredCatalogItem> items, int totalHits)
    {
        scoredItems = items;
        this.totalHits = totalHits;
    }

    /**
     * A factory failure on any node aborts the whole conversion with no partial result.
     */
    static TopCatalogItems convert (TopCatalogNodes nodes, ItemFactory factory)
        throws CatalogDatabaseException
    {
        List<ScoredCatalogNode> scoredNodes = nodes.getScoredNodes ();

        ArrayList<ScoredCatalogItem> items = new ArrayList<> (scoredNodes.size ());

        for (ScoredCatalogNode node : scoredNodes)
        {
            CatalogItem item = factory.makeItem (node.getNode ());
            items.add (new ScoredCatalogItem (item, node.getScore ()));
        }

        return (new TopCatalogItems (Immutable.wrap (items), clampToInt (nodes.getTotalNumberOfHits ())));
    }

    /**
     * Lets callers pass a method reference that may throw CatalogDatabaseException, which a plain
     * Function could not.
     */
    @FunctionalInterface
    static interface ItemFactory
    {
        CatalogItem makeItem (ICatalogNode node)
            throws CatalogDatabaseException;
    }

    /**
     * Saturates instead of truncating: 5000000000 becomes 2147483647, whereas a plain cast would
     * wrap to a wrong value.
     */
    private static int clampToInt (long totalHits)
    {
        if (totalHits < Integer.MIN_VALUE)
        {
            return (Integer.MIN_VALUE);
        }

        if (totalHits > Integer.MAX_VALUE)
        {
            return (Integer.MAX_VALUE);
        }

        return (int)totalHits;
    }
}
