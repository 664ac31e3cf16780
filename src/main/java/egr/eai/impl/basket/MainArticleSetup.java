/*
 * Article setup for a basket main article that keeps the item's create parameters and
 * pre-configuration data, both read once at construction.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PreConfigurationData;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.MetaType;

final class MainArticleSetup extends ArticleSetup {

    private final BasketMainArticleItem.CreateParams m_createParams;
    private final PreConfigurationData m_preConfigData;

    MainArticleSetup(BasketMainArticleItem ba) throws InconsistentStateException {
        super(ba);
        m_createParams = ba.getCreateParams();
        m_preConfigData = ba.getPreConfigurationData();
    }

    BasketMainArticleItem.CreateParams createParams() {
        return m_createParams;
    }

    @Override
    void restoreConfiguration(ObjectPath va, boolean reCreate)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException,
            ArticleDataNotFoundException, ArticleMigrationRequiredException,
            InconsistentStateException {
        // Runs after the base restore, so the pre-configuration action starts on the already
        // restored article at va; without pre-configuration data nothing more happens.
        super.restoreConfiguration(va, reCreate);
        if (m_preConfigData != null) {
            getBasket().getArticleInterface(MetaType.class, va)
                    .startPreConfiguration(m_preConfigData.getActionId());
        }
    }

}
