/*
 * Pairs one converted catalog item with its search score for XML output.
 */
package egr.eai.impl.ws.catalog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ScoredCatalogItem")
public final class ScoredCatalogItem
{
    @XmlElement(required = true)
    public final CatalogItem item;

    /**
     * The score is copied unchanged from the search result node.
     */
    @XmlAttribute
    public final float score;

    ScoredCatalogItem (CatalogItem item, float score)
    {
        this.item = item;
        this.score = score;
    }
}
