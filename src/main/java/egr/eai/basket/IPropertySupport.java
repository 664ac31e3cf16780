package egr.eai.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.OFMLException;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.SetPropValueFlag;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.ofml.IPropDef;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Provides access to the dynamic aspects of an article item that are supplied by an
 * underlying configurable product.
 */
public interface IPropertySupport {
    /** Returns a displayable title for the properties of this article item. */
    public String getPropertyTitle()
        throws DataRegistrationException, DatabaseException,
               OFMLException, ArticleDataNotFoundException,
               ArticleMigrationRequiredException, ArticleInstantiationException,
               InconsistentStateException;

    /** Returns the specified property definition. */
    public IPropDef getPropertyDefinition(PropId propId, LanguageList lcs, Flags<GetPropDefFlag> flags)
        throws DataRegistrationException, DatabaseException, DataProcessingException,
               OFMLException, UnknownPropertyException, ArticleDataNotFoundException,
               ArticleMigrationRequiredException, ArticleInstantiationException,
               InconsistentStateException;

    /** Returns a list of the property definitions that are associated to the
     * product of this item. */
    public List<? extends IPropDef> getPropertyDefinitions(LanguageList lcs, Flags<GetPropDefFlag> flags)
        throws DataRegistrationException, DatabaseException, DataProcessingException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /** Returns additional information about the specified property for the given value. */
    public String getPropInfo(PropId propId, GDRValue value, String langCode)
        throws DataRegistrationException, DatabaseException, DataProcessingException,
               PropertyValueException, OFMLException, ArticleDataNotFoundException,
               ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException;

    /** Sets the value for a property of this article item. */
    public default Flags<PropChangeFlag> setPropertyValue(PropId propId, GDRValue value)
        throws DataRegistrationException, DatabaseException, DataProcessingException,
               UnknownPropertyException, ReadOnlyPropertyException, PropertyValueException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException {
        // This overload asks for every change flag to be computed. Callers that need fewer of them
        // should pass narrower flags to the three-argument form, which every implementation must
        // provide.
        return setPropertyValue(propId, value, SetPropValueFlag.COMPUTE_ALL_CHANGE_FLAGS);
    }
    /**
     * Sets the value and returns the resulting changes as PropChangeFlag values. The
     * SetPropValueFlag bits decide which of those are computed, so with fewer bits the result may
     * report fewer changes. A property ID the product does not know, a read-only property and a
     * rejected value each raise their own exception. Instantiation and data lookup failures from
     * getting at the underlying object surface here as well.
     */
    public Flags<PropChangeFlag> setPropertyValue(PropId propId, GDRValue value, Flags<SetPropValueFlag> flags)
        throws DataRegistrationException, DatabaseException, DataProcessingException,
               UnknownPropertyException, ReadOnlyPropertyException, PropertyValueException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /** Returns a list of pairs describing the property groups for this product. */
    public List<Pair<String,String>> getPropertyGroups(LanguageList lcs)
        throws DataRegistrationException, DatabaseException, OFMLException,
               ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;
}
