/*
 * The features of one basket item, keyed by the item ID as a string, with each domain feature
 * mapped through the WSArticleFeature constructor into an immutable list.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IdBase;
import egr.eai.ofml.oi.ArticleFeature;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleFeatures", propOrder = "features")
public final class WSArticleFeatures
{
    @XmlAttribute(required = true)
    public String itemId;

    @XmlElement
    public List<WSArticleFeature> features;

//----------------------------------------------------------------------------

    public WSArticleFeatures()
    {
        // For XML binding, itemId starts empty and features stays null.
        itemId = "";
    }

    WSArticleFeatures(IdBase itemId, List<ArticleFeature> features)
    {
        this.itemId = itemId.toString();
        this.features = Immutable.map(features, WSArticleFeature::new);
    }
}
