package egr.eai.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.ofml.OFMLException;
import egr.generic.Flags;

import java.util.Set;

/**
 * A basket article item that represents a composition of one or several sub-article items.
 */
public interface ISetArticleItem extends IBasketArticleItem, IUserArticleItem {
    /** Returns a set of the item IDs of all sub-article items that are immediate
        children of this set article item. */
    public Set<BItemId> getSetArticlePartIds();

    /** Returns a set of the item IDs of all sub-article items that are descendants
        of this set article item. */
    public Set<BItemId> getAllSetArticlePartIds() throws InconsistentStateException;

    /** Returns if this set article is collapsed in the table view. */
    public boolean isSetArticleCollapsed(IBasketViewConfig config);


    /** Returns a helper object holding the composed geometries of the set's parts. */
    public ICompositeCacheItem getComposedPartGeometries(Flags<GetObjectPathFlag> flags)
        throws ServiceNotSupportedException, PartCompositionException, DataRegistrationException,
               OFMLException, ArticleInstantiationException, InconsistentStateException;
}
