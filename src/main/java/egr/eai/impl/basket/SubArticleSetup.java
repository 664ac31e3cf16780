package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;

/**
 * Setup for a sub article item that also carries the item's sub article ID.
 */
final class SubArticleSetup
    extends ArticleSetup {
    private final String m_subArtId;

    SubArticleSetup(BasketSubArticleItem subArtItem)
        throws InconsistentStateException {
        super(subArtItem);
        m_subArtId = subArtItem.getSubArticleId();
    }

    String getSubArticleId() {
        return m_subArtId;
    }

    /**
     * Order matters: IDs are set up first, the item is then registered in the object cache, and
     * the base restore runs last.
     */
    @Override
    void restoreConfiguration(ObjectPath opChild, boolean linewise)
        throws ObjectNotFoundException, NoSuchInterfaceException,
        OFMLException, ArticleDataNotFoundException,
        ArticleMigrationRequiredException, InconsistentStateException {
        // partial planning takes its IDs from the main child setup,
        // if there is one; otherwise this setup is used
        SubArticleSetup setup;
        if (getItemType() != ItemType.BasketPartialPlanning) {
            setup = this;
        } else if ((setup = getMainChildSetup()) == null) {
            setup = this;
        }
        // setup IDs based on the chosen setup, but with this object path
        setupConfiguration(opChild, setup.getBaseArtNr(), setup.getVarCode(),
            setup.getOFMLVarCode(), linewise);
        // register the sub article item in the object cache
        BasketSubArticleItem childItem = (BasketSubArticleItem) getBasketArticle();
        BasketMainArticleItem itemArt = childItem.getMainArticleItem();
        getBasket().getArticleObjCache().addSubArticleItem(itemArt, opChild, childItem);
        super.restoreConfiguration(opChild, linewise);
    }
}
