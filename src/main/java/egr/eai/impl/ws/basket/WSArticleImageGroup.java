/*
 * A group of basket item IDs as strings; convert maps each domain group one-for-one into an
 * immutable list.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ArticleImageGroup;
import egr.eai.basket.IdBase;
import egr.generic.Immutable;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleImageGroup")
public final class WSArticleImageGroup
{
    @XmlElement(required = true)
    public List<String> itemIds;

//----------------------------------------------------------------------------

    public WSArticleImageGroup()
    {
    }

    private WSArticleImageGroup(ArticleImageGroup grp)
    {
        this.itemIds = Immutable.map(grp.getItemIds(), IdBase::toString);
    }

    static List<WSArticleImageGroup> convert(Collection<ArticleImageGroup> groups)
    {
        return Immutable.map(groups, WSArticleImageGroup::new);
    }
}
