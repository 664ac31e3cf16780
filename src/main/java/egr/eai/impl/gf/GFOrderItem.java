/*
 * Adapts a remote OFML order item, reached through the context's object calls, to the OrderItem
 * interface. The constructor only stores the context and path, and initialize must then confirm
 * that the remote object is an order item before the wrapper is used. Nearly every interface
 * method forwards unchanged to a same-named helper with the Impl suffix inherited from the base
 * class, so the behaviour of those methods lives there. Only the planning-element and
 * complete-data queries call the remote object directly from here, and GLDF information is not
 * provided.
 */
package egr.eai.impl.gf;

import egr.eai.fapi.FApiException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.ArticleTextType;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.ofml.xoi.OrderData;
import egr.eai.ofml.xoi.OrderItem;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

import java.time.LocalDate;
import java.util.List;

/**
 * EAI wrapper for an OrderItem object.
 */
public final class GFOrderItem extends GFObject implements OrderItem {
	/**
	 * Creates a new EAI GFOrderItem object.
	 * 
	 * @param ctx			Context the object belongs to
	 * @param path			The object path
	 */
	GFOrderItem(GFContext ctx, ObjectPath path) {
		// No remote call happens here, so a wrapper built from a path stays unchecked until
		// initialize runs.
		super(ctx, path);
	}

	/**
	 * Validates the wrapper.
	 */
	@Override
	void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
		try {
			// Asks the remote object whether it is an instance of the XOI order-item class; a
			// false answer means the object exists but lacks the interface.
			if (! m_gfCtx.<Boolean>callObject(boolean.class, m_obj, "isA", XOI_OrderItem)) {
				throw new NoSuchInterfaceException(m_obj, OrderItem.class);
			}
		} catch (FApiException e) {
			// A failed remote call is sorted out afterwards: if the object cannot be found, the
			// caller gets ObjectNotFoundException, and otherwise the original FApiException
			// propagates unchanged.
			if (! m_gfCtx.objectExists(m_obj)) {
				throw new ObjectNotFoundException(m_obj);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Each override from here through getArticleClassifications passes its arguments straight
	 * through, so argument checks and conversions happen in the inherited helper, not in this
	 * class.
	 */
	@Override
	public PackageId getProgram() throws OFMLException {
		return getProgramImpl();
	}

	@Override
	public void setOrderID(String orderId) throws OFMLException {
		setOrderIDImpl(orderId);
	}

	@Override
	public String getOrderID() throws OFMLException {
		return getOrderIDImpl();
	}

	@Override
	public String getArticleSpec() throws OFMLException {
		return getArticleSpecImpl();
	}

	@Override
	public String getXArticleSpec(ArticleCodeType type) throws OFMLException {
		return getXArticleSpecImpl(type);
	}

	@Override
	public void setArticleSpec(String articleSpec) throws OFMLException {
		setArticleSpecImpl(articleSpec);
	}

	@Override
	public void setXArticleSpec(ArticleCodeType type, String articleSpec) throws OFMLException {
		setXArticleSpecImpl(type, articleSpec);
	}

	@Override
	public boolean setupConfiguration(String articleSpec, String configuration, ArticleCodeType type, boolean completeData) throws OFMLException {
		return setupConfigurationImpl(articleSpec, configuration, type, completeData);
	}

	@Override
	public boolean startPreConfiguration(String configuration) throws OFMLException {
		return startPreConfigurationImpl(configuration);
	}

	@Override
	public void finishPreConfiguration() throws OFMLException {
		finishPreConfigurationImpl();
	}

	@Override
	public Object getArticleParams() throws OFMLException {
		return getArticleParamsImpl();
	}

	@Override
	public LocalDate getPriceDate() throws OFMLException {
		return getPriceDateImpl();
	}

	@Override
	public void setPriceDate(LocalDate priceDate) throws OFMLException {
		setPriceDateImpl(priceDate);
	}

	@Override
	public ArticlePrice getArticlePrice(String priceList) throws OFMLException {
		return getArticlePriceImpl(priceList);
	}

	@Override
	public List<String> getArticleText(String languages, ArticleTextType type) throws OFMLException {
		return getArticleTextImpl(languages, type);
	}

	@Override
	public List<ArticleFeatureLine> getArticleFeatures(String languages) throws OFMLException {
		return getArticleFeaturesImpl(languages);
	}

	@Override
	public List<ArticleFeature> getAllArticleFeatures(String languages) throws OFMLException {
		return getAllArticleFeaturesImpl(languages);
	}

	@Override
	public List<ArticleFeatureDescr> getArticleFeaturesDescr(String languages) throws OFMLException {
		return getArticleFeaturesDescrImpl(languages);
	}

	@Override
	public int checkConsistency() throws OFMLException {
		return checkConsistencyImpl();
	}

	@Override
	public void setUpdateState(UpdateState updateState) throws OFMLException {
		setUpdateStateImpl(updateState);
	}

	@Override
	public UpdateState getUpdateState() throws OFMLException {
		return getUpdateStateImpl();
	}

	@Override
	public String getAddStateCode(String identifier) throws OFMLException {
		return getAddStateCodeImpl(identifier);
	}

	@Override
	public void setAddStateCode(String identifier, String value) throws OFMLException {
		setAddStateCodeImpl(identifier, value);
	}

	@Override
	public List<AddStateCode> getAddStateCodes() throws OFMLException {
		return getAddStateCodesImpl();
	}

	@Override
	public void setAddStateCodes(List<AddStateCode> addStateCodes) throws OFMLException {
		setAddStateCodesImpl(addStateCodes);
	}

	@Override
	public CatalogInfo getCatalogInfo() throws OFMLException {
		return getCatalogInfoImpl();
	}

	@Override
	public void setCatalogInfo(CatalogInfo catalogInfo) throws OFMLException {
		setCatalogInfoImpl(catalogInfo);
	}

	@Override
	public ObjectPath getArticleObj() throws OFMLException {
		return getArticleObjImpl();
	}

	@Override
	public boolean isSalesOnlyArticle() throws OFMLException {
		return isSalesOnlyArticleImpl();
	}

	@Override
	public boolean isPseudoArticle() throws OFMLException {
		return isPseudoArticleImpl();
	}

	@Override
	public boolean isNonOfferArticle() throws OFMLException {
		return isNonOfferArticleImpl();
	}

	@Override
	public boolean isNonOrderArticle() throws OFMLException {
		return isNonOrderArticleImpl();
	}
	
	@Override
	public Object getArticleAttribute(String attrId) throws OFMLException {
		return getArticleAttributeImpl(attrId);
	}

	@Override
	public String getPropVarCode(int partNumber) throws OFMLException {
		return getPropVarCodeImpl(partNumber);
	}

	@Override
	public List<ArticleClassification> getArticleClassifications() throws OFMLException {
		return getArticleClassificationsImpl();
	}

	@Override
	public List<ArticleClassification> getArticleClassifications(LanguageList languageList) throws OFMLException {
		return getArticleClassificationsImpl(languageList);
	}

	@Override
	public GLDFInfo getGLDFInfo() throws OFMLException {
		// Returns null for every item, so callers must handle a missing GLDF result.
		return null;
	}
	
	@Override
	public ObjectPath getPlElement() throws OFMLException {
		// The remote method's return value is converted to an ObjectPath by callMethod; no
		// arguments are sent.
		return callMethod(ObjectPath.class, "getPlElement");
	}

	@Override
	public OrderData getCompleteData(String language) throws OFMLException {
		// Validation runs before any remote call, so a null or malformed language never reaches
		// the remote object.
		if (language == null) throw new NullArgumentException("lang");
		// A language that fails the ISO language code check is rejected with
		// IllegalArgumentException, naming the offending value.
		if (! IDCheck.isValidISOLanguageCode(language)) {
			throw new IllegalArgumentException("lang: not a valid ISO language code: " + language);
		}
		// The interface method maps onto the remote method getCompleteData2, with the validated
		// language as its single argument.
		return callMethod(OrderData.class, "getCompleteData2", language);	
	}
}
