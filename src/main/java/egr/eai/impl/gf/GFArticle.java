/*
 * Exposes an OFML article object through the Article interface by forwarding every interface
 * method, unchanged, to a method of the same name with an Impl suffix that this class inherits
 * rather than defines. The class keeps no state of its own; the context and object path given to
 * the constructor go to the superclass, and the Impl methods then work on them. The interface type
 * and category symbol reported here feed the inherited initialize check. That check asks the
 * object isCat with the category symbol and throws NoSuchInterfaceException when the answer is
 * false.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.ArticleTextType;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.util.PackageId;
import egr.generic.LanguageList;

import java.time.LocalDate;
import java.util.List;

/**
 * Implementation of the interface XOI {@code IF_Article}.
 *
 * @exclude
 */
class GFArticle extends GFInterface implements Article {
    /**
     * Category symbol passed to the remote isCat test during initialization; being static, one
     * instance serves all article wrappers.
     */
    private static final Symbol IF_Article = new Symbol("IF_Article");

    /**
     * Passes the context and object path straight to the superclass; this class adds no fields.
     */
    GFArticle(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    /**
     * Declared with a wildcard bound so that subclasses such as GFCompositeArticle and GFMetaType
     * can report their narrower interface types; the value is the type named in
     * NoSuchInterfaceException when the category test fails.
     */
    @Override
    Class<? extends Article> getInterface() {
        return Article.class;
    }

    /**
     * Not final, so each subclass overrides it and initialize then tests for the subclass category
     * instead of IF_Article.
     */
    @Override
    Symbol getInterfaceCategory() {
        return IF_Article;
    }

    /**
     * This and the following interface methods up to getPropVarCode are final, so subclasses
     * cannot override these entry points; each only forwards its arguments and returns the result
     * or lets the exception through.
     */
    @Override
    public final PackageId getProgram() throws OFMLException {
        return getProgramImpl();
    }

    @Override
    public final void setOrderID(String orderId) throws OFMLException {
        setOrderIDImpl(orderId);
    }

    @Override
    public final String getOrderID() throws OFMLException {
        return getOrderIDImpl();
    }

    @Override
    public final String getArticleSpec() throws OFMLException {
        return getArticleSpecImpl();
    }

    /**
     * The code type selects which kind of article code is read; the plain getArticleSpec has no
     * such selector.
     */
    @Override
    public final String getXArticleSpec(ArticleCodeType codeType) throws OFMLException {
        return getXArticleSpecImpl(codeType);
    }

    @Override
    public final void setArticleSpec(String articleId) throws OFMLException {
        setArticleSpecImpl(articleId);
    }

    @Override
    public final void setXArticleSpec(ArticleCodeType codeType, String spec) throws OFMLException {
        setXArticleSpecImpl(codeType, spec);
    }

    @Override
    public final boolean setupConfiguration(String manuId, String seriesId, ArticleCodeType codeType, boolean preset) throws OFMLException {
        return setupConfigurationImpl(manuId, seriesId, codeType, preset);
    }

    @Override
    public final boolean startPreConfiguration(String storeId) throws OFMLException {
        return startPreConfigurationImpl(storeId);
    }

    @Override
    public final void finishPreConfiguration() throws OFMLException {
        finishPreConfigurationImpl();
    }

    @Override
    public final Object getArticleParams() throws OFMLException {
        return getArticleParamsImpl();
    }

    @Override
    public final LocalDate getPriceDate() throws OFMLException {
        return getPriceDateImpl();
    }

    @Override
    public final void setPriceDate(LocalDate priceDate) throws OFMLException {
        setPriceDateImpl(priceDate);
    }

    /**
     * The variant ID is passed through untouched, as in the other per-variant queries below for
     * text, features and feature descriptions.
     */
    @Override
    public final ArticlePrice getArticlePrice(String variantId) throws OFMLException {
        return getArticlePriceImpl(variantId);
    }

    @Override
    public final List<String> getArticleText(String variantId, ArticleTextType textType) throws OFMLException {
        return getArticleTextImpl(variantId, textType);
    }

    @Override
    public final List<ArticleFeatureLine> getArticleFeatures(String variantId) throws OFMLException {
        return getArticleFeaturesImpl(variantId);
    }

    @Override
    public final List<ArticleFeature> getAllArticleFeatures(String variantId) throws OFMLException {
        return getAllArticleFeaturesImpl(variantId);
    }

    @Override
    public final List<ArticleFeatureDescr> getArticleFeaturesDescr(String variantId) throws OFMLException {
        return getArticleFeaturesDescrImpl(variantId);
    }

    @Override
    public final int checkConsistency() throws OFMLException {
        return checkConsistencyImpl();
    }

    @Override
    public final void setUpdateState(UpdateState state) throws OFMLException {
        setUpdateStateImpl(state);
    }

    @Override
    public final UpdateState getUpdateState() throws OFMLException {
        return getUpdateStateImpl();
    }

    @Override
    public final String getAddStateCode(String propId) throws OFMLException {
        return getAddStateCodeImpl(propId);
    }

    @Override
    public final void setAddStateCode(String propId, String stateCode) throws OFMLException {
        setAddStateCodeImpl(propId, stateCode);
    }

    @Override
    public final List<AddStateCode> getAddStateCodes() throws OFMLException {
        return getAddStateCodesImpl();
    }

    @Override
    public final void setAddStateCodes(List<AddStateCode> addStateCodes) throws OFMLException {
        setAddStateCodesImpl(addStateCodes);
    }

    @Override
    public final CatalogInfo getCatalogInfo() throws OFMLException {
        return getCatalogInfoImpl();
    }

    @Override
    public final void setCatalogInfo(CatalogInfo catalogInfo) throws OFMLException {
        setCatalogInfoImpl(catalogInfo);
    }

    @Override
    public final ObjectPath getArticleObj() throws OFMLException {
        return getArticleObjImpl();
    }

    @Override
    public final boolean isSalesOnlyArticle() throws OFMLException {
        return isSalesOnlyArticleImpl();
    }

    @Override
    public final boolean isPseudoArticle() throws OFMLException {
        return isPseudoArticleImpl();
    }

    @Override
    public final boolean isNonOfferArticle() throws OFMLException {
        return isNonOfferArticleImpl();
    }

    @Override
    public final boolean isNonOrderArticle() throws OFMLException {
        return isNonOrderArticleImpl();
    }

    @Override
    public final Object getArticleAttribute(String attribute) throws OFMLException {
        return getArticleAttributeImpl(attribute);
    }

    @Override
    public final String getPropVarCode(int objId) throws OFMLException {
        return getPropVarCodeImpl(objId);
    }

    /**
     * Unlike the methods above, the classification and GLDF accessors are not final, so a subclass
     * may override them.
     */
    @Override
    public List<ArticleClassification> getArticleClassifications() throws OFMLException {
        return getArticleClassificationsImpl();
    }

    /**
     * Language-specific overload; the list goes to its own Impl variant rather than to a filter
     * over the result of the no-argument call.
     */
    @Override
    public List<ArticleClassification> getArticleClassifications(LanguageList languages) throws OFMLException {
        return getArticleClassificationsImpl(languages);
    }

    @Override
    public GLDFInfo getGLDFInfo() throws OFMLException {
        return getGLDFInfoImpl();
    }

}
