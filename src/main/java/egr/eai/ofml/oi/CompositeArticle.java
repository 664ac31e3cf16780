package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;

import java.util.List;

/**
 * <code>CompositeArticle</code> interface<br>
 * <br>
 * Composite articles are articles based on a set of subordinate articles.<br>
 * The set of underlying subordinate articles is set exclusively by the provider.
 * Composite articles are using for furniture providers which make it possible to compile, in relatively small angular grids, completely provided furniture, the so called base unit.
 * Expenses for inserting together is entirely brought together.
 * A method access to the underlying sub article can only be done by the article ID in accordance with the PR PDR.
 * Functions equal to the base article.
 */
public interface CompositeArticle extends Article
{
   /**
    * Returns a reference to the sub article of a <code>CompositeArticle</code>.
    */
   ObjectPath getSubArticle(String id) throws OFMLException;
   
   /**
    * Returns the identifiers for the aggregative sub articles of a <code>CompositeArticle</code>.
    */
   List<String> getSubArticleIDs() throws OFMLException;
}
