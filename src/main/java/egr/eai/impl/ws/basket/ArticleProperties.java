/*
 * Transfer object exchanged by the basket web service, bound to XML by JAXB and used in both
 * directions. For reading, the set* methods fill its public fields from an IArticleItem or
 * IArticleViewItem, shaped by GetItemPropertiesOptions. For writing, validate checks incoming
 * display texts and setOnItem applies the fields to an item. Identity and price fields are applied
 * only to user and set articles, while texts, packaging, price date and quantity are applied to
 * any item. Fields left null are generally skipped on write, so a null means "leave unchanged".
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.DescrType;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.IUserArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.PreConfigurationData;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.fw.ILogger;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IEditableArticlePackagingInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.ws.BasicWebService;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;
import egr.generic.Util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder, not declaration order, fixes the element order: addStateCodes is declared early but
 * serialized near the end. JAXB rejects a class whose mapped properties and propOrder entries
 * differ, so a new field must also be listed here.
 */
@XmlType(name = "ArticleProperties", propOrder = {
	"catalogId",
	"manufacturerId",
	"manufacturerName",
	"seriesId",
	"seriesName",
	"manufacturer",
	"program",
	"distributionRegion",
	"baseArticleNumber",
	"finalArticleNumber",
	"variantCode",
	"ofmlVariantCode",
	"useFinalArticleNumber",
	"shortText",
	"longText",
	"featureText",
	"descriptionMode",
	"productDescription",
	"userDescription",
	"currency",
	"purchaseCurrency",
	"salesCurrency",
	"purchasePrice",
	"salesPrice",
	"priceDateSupported",
	"priceDateEditable",
	"priceDate",
	"quantity",
	"alternativePosition",
	"excludedCalculations",
	"inactivePositionState",
	"inconsistencyFlag",
	"inconsistencyReason",
	"priceInfo",
	"packagingInfo",
	"pseudoArticle",
	"nonOfferArticle",
	"nonOrderArticle",
	"articleClassifications",
	"ofmlUpdateState",
	"geometryId",
	"subArticles",
	"addStateCodes",
	"discountable",
	"hasGLDFInfoHint",
	"preConfigurationData"
})
public final class ArticleProperties {
	@XmlElement
	public String              catalogId;
	@XmlElement
	public String              manufacturerId;
	@XmlElement
	public WSDisplayText       manufacturerName;
	@XmlElement
	public String              seriesId;
	@XmlElement
	public WSDisplayText       seriesName;
	@XmlElement
	public String              manufacturer;
	@XmlElement
	public String              program;
	@XmlElement
	public String              distributionRegion;
	@XmlElement
	public String              baseArticleNumber;
	@XmlElement
	public String              finalArticleNumber;
	@XmlElement
	public String              variantCode;
	@XmlElement
	public String              ofmlVariantCode;
	@XmlElement
	public Boolean             useFinalArticleNumber;
	@XmlElement
	public List<AddStateCode>  addStateCodes;
	// Legacy plain-text description; filled only in Legacy text mode, and written back as an
	// undetermined-language user description.
	@XmlElement
	public String              shortText;
	@XmlElement
	public String              longText;
	@XmlElement
	public String              featureText;
	@XmlElement
	public ArticleDescriptionMode descriptionMode;
	// Filled only in non-legacy text modes and only for items that are not user articles.
	@XmlElement
	public WSArticleDescription productDescription;
	// Filled in every non-legacy text mode; on write, each non-null list replaces the user
	// description of its type.
	@XmlElement
	public WSArticleDescription userDescription;
	// Single currency code used when separate currencies are not requested; it is "" when no
	// currency could be selected. On write it sets both purchase and sales currency unless a
	// specific one overrides it.
	@XmlElement
	public String              currency;
	// Filled only when separate currencies are requested; on write it overrides currency for the
	// purchase price only.
	@XmlElement
	public String              purchaseCurrency;
	@XmlElement
	public String              salesCurrency;
	// Expressed in currency or purchaseCurrency, depending on the currency mode; on write it needs
	// one of them, or setOnItem throws.
	@XmlElement
	public BigDecimal          purchasePrice;
	@XmlElement
	public BigDecimal          salesPrice;
	@XmlElement
	public Boolean             priceDateSupported;
	@XmlElement
	public Boolean             priceDateEditable;
	// Written back only when pricing is applied, and validate can reject it for items that do not
	// support or allow editing it.
	@XmlElement
	@XmlSchemaType(name = "date")
	public LocalDate           priceDate;
	// Applied only when the target item is an IBasketArticleItem.
	@XmlElement
	public BigDecimal          quantity;
	// Filled, together with excludedCalculations, only when the options do not ask for the
	// structured inactivePositionState list.
	@Deprecated
	@XmlElement
	public Boolean             alternativePosition;
	@XmlElement
	public List<String>        excludedCalculations;
	@XmlElement
	public List<WSInactivePositionState> inactivePositionState;
	@XmlElement
	public Boolean             inconsistencyFlag;
	// Empty, not null, when the item is consistent.
	@XmlElement
	public List<WSDisplayText> inconsistencyReason;
	@XmlElement
	public WSPriceInfo         priceInfo;
	@XmlElement
	public WSPackagingInfo     packagingInfo;
	@XmlElement
	public Boolean             pseudoArticle;
	@XmlElement
	public Boolean             nonOfferArticle;
	@XmlElement
	public Boolean             nonOrderArticle;
	@XmlElement
	public Boolean             discountable;
	// The list is wrapped in one articleClassifications element, with each entry named
	// articleClassification.
	@XmlElementWrapper
	@XmlElement(name = "articleClassification")
	public List<WSArticleClassification> articleClassifications;
	@XmlElement
	public OFMLUpdateState     ofmlUpdateState;
	@XmlElement
	public String              geometryId;
	@XmlElement
	public Boolean             hasGLDFInfoHint;
	@XmlElement
	public List<ArticleProperties> subArticles;
	@XmlElement
	public PreConfigurationData preConfigurationData;


	// The plain field checks run first. The price date is checked only when asked for, when it is
	// set, and when an item is given. "Not supported" is tested before "not editable", so an
	// article lacking both reports the first reason.
	void validate(final IArticleItem item, final boolean checkPriceDate) throws ArgumentException, InconsistentStateException {
		this.validate();

		if( checkPriceDate && (this.priceDate != null) && (item != null) ) {
			final String paramName = "priceDate";

			if( !item.isPriceDateSupported() ) {
				throw new ArgumentException(paramName, "article does not support price date");
			}

			if( !item.isPriceDateEditable() ) {
				throw new ArgumentException(paramName, "price date of article not editable");
			}
		}
	}

	// Only the display-text fields are checked here; ids, currencies and prices are checked later
	// in setOnItem.
	void validate() throws ArgumentException {
		WSDisplayText.checkNullable("manufacturerName", this.manufacturerName);
		WSDisplayText.checkNullable("seriesName",       this.seriesName);

		final WSArticleDescription userDescription = this.userDescription;
		if( userDescription != null ) {
			WSDisplayText.checkNullable("userDescription.shortText",   userDescription.shortText);
			WSDisplayText.checkNullable("userDescription.longText",    userDescription.longText);
			WSDisplayText.checkNullable("userDescription.featureText", userDescription.featureText);
		}
	}

	// Legacy mode flattens each description type to one plain string chosen by pdLangs and leaves
	// both description objects null. Other modes give user articles only a user description and
	// other articles both. mode.isMulti is asked separately for product (true) and user (false)
	// texts, so the two can differ. The description mode is copied in every mode.
	void setDescription(final IArticleItem a, final GetItemPropertiesOptions o) {
		assert a != null;

		final GetItemPropertiesTextMode mode = o.getTextMode();
		if( mode == GetItemPropertiesTextMode.Legacy ) {
			final LanguageList langs = o.pdLangs;

			this.shortText   = a.getDescription(DescrType.Short,    langs).toPlainString();
			this.longText    = a.getDescription(DescrType.Long,     langs).toPlainString();
			this.featureText = a.getDescription(DescrType.Features, langs).toPlainString();
		} else {
			if( a instanceof IUserArticleItem ) {
				this.userDescription = getUserDescription(a, o, mode.isMulti(false));
			} else {
				this.productDescription = getDescription( a, o,   mode.isMulti(true));
				this.userDescription    = getUserDescription(a, o, mode.isMulti(false));
			}
		}

		this.descriptionMode = a.getDescriptionMode();
	}

	// Same as the IArticleItem variant, but the product description is read from the underlying
	// basket item. That happens only when the basket item is an IArticleItem and not a user
	// article; otherwise the user description comes from the view item.
	void setDescription(final IArticleViewItem a, final GetItemPropertiesOptions o) throws InconsistentStateException {
		final GetItemPropertiesTextMode mode = o.getTextMode();
		if( mode == GetItemPropertiesTextMode.Legacy ) {
			final LanguageList langs = o.pdLangs;

			this.shortText   = a.getDescription(DescrType.Short,    langs).toPlainString();
			this.longText    = a.getDescription(DescrType.Long,     langs).toPlainString();
			this.featureText = a.getDescription(DescrType.Features, langs).toPlainString();
		} else {
			final IArticleItem item;

			// Because of short-circuit evaluation, item is assigned whenever the first test
			// passes, so the else branch always sees it set.
			if( !(a.getBasketItem() instanceof IArticleItem) || ((item = (IArticleItem)a.getBasketItem()) instanceof IUserArticleItem) ) {
				this.userDescription = getUserDescription(a, o, mode.isMulti(false));
			} else {
				assert item != null: "AssertMsg: " + "item" + " must not be null";
				this.productDescription = getDescription(      item, o,  mode.isMulti(true));
				this.userDescription    = getUserDescription(item,  o, mode.isMulti(false));
			}
		}

		this.descriptionMode = a.getDescriptionMode();
	}

	// Database or data-processing failures while reading the prices are logged at debug level
	// only; the price and currency fields then keep whatever values they had.
	void setPrice(final BasicWebService<BasketServiceFault>.CallContext c, final IArticleItem a, final GetItemPropertiesOptions o) throws InconsistentStateException {
		try {
			this.setPrice(o,
					a.getPDPurchasePrice(),
					a.getPDSalesPrice());
		} catch(DatabaseException | DataProcessingException e) {
			log(c).debug(e);
		}
	}

	void setPrice(final BasicWebService<BasketServiceFault>.CallContext c, final IArticleViewItem i, final GetItemPropertiesOptions o) throws InconsistentStateException {
		try {
			this.setPrice(o,
					i.getPDPurchasePrice(),
					i.getPDSalesPrice());
		} catch(DatabaseException | DataProcessingException e) {
			log(c).debug(e);
		}
	}

	// Delegates to the private variant that picks the structured or legacy form.
	void setInactivePositionState(final IArticleItem a, final GetItemPropertiesOptions o) throws InconsistentStateException {
		this.setInactivePositionState(a.getInactivePositionState(), o);
	}

	void setInactivePositionStateState(final IArticleViewItem i, final GetItemPropertiesOptions o) throws InconsistentStateException {
		this.setInactivePositionState(i.getInactivePositionState(), o);
	}

	// The flag and the reasons use the same includeCalculationErrors setting, so a true flag comes
	// with the matching reason list.
	void setInconsistency(final BasicWebService<BasketServiceFault>.CallContext c, final IArticleItem a, final GetItemPropertiesOptions o) {
		final boolean includeCalculationErrors = o.getIncludeCalculationErrorsInInconsistencies();
		final boolean isInconsistent = a.hasInconsistency(includeCalculationErrors);

		this.inconsistencyFlag   = isInconsistent;
		if( !isInconsistent ) {
			this.inconsistencyReason = Immutable.emptyList();
		} else {
			this.inconsistencyReason = Immutable.map(a.getInconsistencyReason(includeCalculationErrors), WSDisplayText::convert);
		}
	}

	void setInconsistency(final BasicWebService<BasketServiceFault>.CallContext c, final IArticleViewItem i, final GetItemPropertiesOptions o) throws InconsistentStateException {
		final boolean includeCalculationErrors = o.getIncludeCalculationErrorsInInconsistencies();
		final boolean isInconsistent = i.hasInconsistency(includeCalculationErrors);

		this.inconsistencyFlag   = isInconsistent;
		if( !isInconsistent ) {
			this.inconsistencyReason = Immutable.emptyList();
		} else {
			this.inconsistencyReason = Immutable.map(i.getInconsistencyReason(includeCalculationErrors), WSDisplayText::convert);
		}
	}

	// With separate currencies, each price keeps its own currency. Otherwise selectCurrency picks
	// one currency for both, and each price is obtained from getMonetaryValue relative to that
	// currency. Money.UNKNOWN_CURRENCY is reported as an empty currency code, and the prices are
	// still computed against it.
	private void setPrice(final GetItemPropertiesOptions o, final Money purchase, final Money sales) {
		if( o.getSeparateCurrencies() ) {
			final WSMoney purchaseMoney = WSMoney.convert(purchase);
			final WSMoney salesMoney = WSMoney.convert(sales);

			this.purchaseCurrency = purchaseMoney.getCurrency();
			this.purchasePrice = purchaseMoney.getValue();
			this.salesCurrency = salesMoney.getCurrency();
			this.salesPrice = salesMoney.getValue();
		} else {
			final Currency selected = BasketWebService.selectCurrency(purchase, sales);

			this.currency = (selected != Money.UNKNOWN_CURRENCY) ? selected.getCurrencyCode() : "";
			this.purchasePrice = BasketWebService.getMonetaryValue(purchase, selected);
			this.salesPrice    = BasketWebService.getMonetaryValue(sales,    selected);
		}
	}

	// Multi mode converts every language of each description type; single mode wraps only the text
	// picked for pdLangs.
	private WSArticleDescription getDescription(final IArticleItem item, final GetItemPropertiesOptions o, final boolean multi) {
		final WSArticleDescription d = new WSArticleDescription();

		if( multi ) {
			d.shortText   = getDescription(item, DescrType.Short,    o);
			d.longText    = getDescription(item, DescrType.Long,     o);
			d.featureText = getDescription(item, DescrType.Features, o);
		} else {
			d.shortText   = getSimpleDescription(item, DescrType.Short,    o);
			d.longText    = getSimpleDescription(item, DescrType.Long,     o);
			d.featureText = getSimpleDescription(item, DescrType.Features, o);
		}

		return d;
	}

	// View-item overload; the reads may throw InconsistentStateException, unlike the IArticleItem
	// overload below.
	private WSArticleDescription getUserDescription(final IArticleViewItem item, final GetItemPropertiesOptions o, final boolean multi) throws InconsistentStateException {
		final WSArticleDescription d = new WSArticleDescription();

		if( multi ) {
			d.shortText   = getUserDescription(item, DescrType.Short,    o);
			d.longText    = getUserDescription(item, DescrType.Long,     o);
			d.featureText = getUserDescription(item, DescrType.Features, o);
		} else {
			d.shortText   = getSimpleUserDescription(item, DescrType.Short,    o);
			d.longText    = getSimpleUserDescription(item, DescrType.Long,     o);
			d.featureText = getSimpleUserDescription(item, DescrType.Features, o);
		}

		return d;
	}

	private WSArticleDescription getUserDescription(final IArticleItem item, final GetItemPropertiesOptions o, final boolean multi) {
		final WSArticleDescription d = new WSArticleDescription();

		if( multi ) {
			d.shortText   = getUserDescription(item, DescrType.Short,    o);
			d.longText    = getUserDescription(item, DescrType.Long,     o);
			d.featureText = getUserDescription(item, DescrType.Features, o);
		} else {
			d.shortText   = getSimpleUserDescription(item, DescrType.Short,    o);
			d.longText    = getSimpleUserDescription(item, DescrType.Long,     o);
			d.featureText = getSimpleUserDescription(item, DescrType.Features, o);
		}

		return d;
	}

	// Single-language helpers resolve the text through pdLangs and wrap it; the multi-language
	// helpers convert the full per-language result.
	private static List<WSDisplayText> getSimpleDescription(final IArticleItem item, final DescrType type, final GetItemPropertiesOptions o) {
		return WSDisplayText.wrap(item.getDescription(type, o.pdLangs), o);
	}

	private static List<WSDisplayText> getSimpleUserDescription(final IArticleViewItem item, final DescrType type, final GetItemPropertiesOptions o) throws InconsistentStateException {
		return WSDisplayText.wrap(item.getUserDescription(type, o.pdLangs), o);
	}

	private static List<WSDisplayText> getDescription(final IArticleItem item, final DescrType type, final GetItemPropertiesOptions o) {
		return WSDisplayText.convert(item.getDescription(type), o);
	}

	static public List<WSDisplayText>  getUserDescription(final IArticleViewItem item, final DescrType type, final GetItemPropertiesOptions o) throws InconsistentStateException {
		return WSDisplayText.convert(item.getUserDescription(type), o);
	}

	private static List<WSDisplayText> getSimpleUserDescription(final IArticleItem item, final DescrType type, final GetItemPropertiesOptions o) {
		return WSDisplayText.wrap(item.getUserDescription(type, o.pdLangs), o);
	}

	private static List<WSDisplayText> getUserDescription(final IArticleItem item, final DescrType type, final GetItemPropertiesOptions o) {
		return WSDisplayText.convert(item.getUserDescription(type), o);
	}

	// Exactly one of the two output forms is filled. Either the structured state list, or the
	// legacy alternativePosition flag, which is evaluated for the configured pricing procedure,
	// together with the excluded calculations.
	private void setInactivePositionState(final IInactivePositionState inactivePositionState, final GetItemPropertiesOptions o) {
		if( o.getInactivePositionState() ) {
			this.inactivePositionState  = WSInactivePositionState.convert(inactivePositionState);
		} else {
			this.alternativePosition   = inactivePositionState.isInactivePosition(o.getPricingProcedureName());
			this.excludedCalculations  = WSInactivePositionState.getExcludedCalculations(inactivePositionState);
		}
	}

	// For user and set articles, the ids and currencies are validated before any setter runs, so
	// an invalid id or a price without a currency throws before the item changes. Prices are
	// applied only to plain user articles, and only when applyPricing is true. Texts, packaging,
	// price date and quantity follow for every item type.
	void setOnItem(final IArticleItem a,
	               final boolean applyPricing)
			throws ArgumentException, OperationNotSupportedException, DataRegistrationException, DatabaseException, OFMLException,
			       ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException,
			       InconsistentStateException {

		final ItemType itemFlags = a.getItemType();

		if( (itemFlags == ItemType.UserArticle) || (itemFlags == ItemType.SetArticle) ) {
			// Both accepted item types are treated as IUserArticleItem here.
			final IUserArticleItem u = (IUserArticleItem)a;

			final String manufacturerId;
			// An empty string skips the format check but is still applied below, since that branch
			// tests only for null.
			if( !Strings.gIsNullOrEmpty(manufacturerId = this.manufacturerId) ) {
				if( !IDCheck.isValidManufacturerId(manufacturerId) ) {
					throw new ArgumentException("manufacturerId", "invalid manufacturer ID");
				}
			}

			final String seriesId;
			if( !Strings.gIsNullOrEmpty(seriesId = this.seriesId) ) {
				if( !IDCheck.isValidSeriesId(seriesId) ) {
					throw new ArgumentException("seriesId", "invalid series ID");
				}
			}

			// Validate Currencies.
			Currency purchaseCurrency = null;
			Currency salesCurrency = null;
			// currency sets both currencies first, and the specific fields then override one side.
			// For example, currency "EUR" with salesCurrency "USD" gives purchase EUR and sales
			// USD.
			if( applyPricing && (itemFlags == ItemType.UserArticle) ) {
				final String currency;
				if( (currency = this.currency) != null ) {
					purchaseCurrency = salesCurrency = BasketWebService.getCurrencyInstance("currency", currency, true);
				}

				final String purchaseCurrencyStr;
				if( (purchaseCurrencyStr = this.purchaseCurrency) != null ) {
					purchaseCurrency = BasketWebService.getCurrencyInstance("purchaseCurrency", purchaseCurrencyStr, true);
				}

				final String salesCurrencyStr;
				if( (salesCurrencyStr = this.salesCurrency) != null ) {
					salesCurrency = BasketWebService.getCurrencyInstance("salesCurrency", salesCurrencyStr, true);
				}

				if( (this.purchasePrice != null) && (purchaseCurrency == null) ) {
					throw new ArgumentException("purchasePrice", "purchase price without (purchase) currency");
				}

				if( (this.salesPrice != null) && (salesCurrency == null) ) {
					throw new ArgumentException("salesPrice", "sales price without (sales) currency");
				}
			}

			// A given manufacturer id wins; the manufacturer name is applied only when the id is
			// null.
			if( manufacturerId != null ) {
				u.setManufacturerId(manufacturerId, true);
			} else {
				final WSDisplayText manufacturerName;
				if( (manufacturerName = this.manufacturerName) != null ) {
					u.setManufacturerName(
							manufacturerName.getLanguage("manufacturerName"),
							manufacturerName.toPlainText("manufacturerName"),
							true);
				}
			}

			final String seriesIdStr;
			if( (seriesIdStr = this.seriesId) != null ) {
				// The series is set together with the manufacturer id read above, passed through
				// gEnsureNonNull when that id is null.
				u.setSeriesId(Strings.gEnsureNonNull(manufacturerId), seriesIdStr, true);
			} else {
				final WSDisplayText seriesName;
				if( (seriesName = this.seriesName) != null ) {
					u.setSeriesName(
							seriesName.getLanguage("seriesName"),
							seriesName.toPlainText("seriesName"),
							true);
				}
			}

			// Each article spec is set independently; a null field leaves that spec unchanged.
			final String baseArticleNumber;
			if( (baseArticleNumber = this.baseArticleNumber) != null ) {
				u.setArticleSpec(ArtSpecType.Base, baseArticleNumber, true);
			}

			final String finalArticleNumber;
			if( (finalArticleNumber = this.finalArticleNumber) != null ) {
				u.setArticleSpec(ArtSpecType.Final, finalArticleNumber, true);
			}

			final String variantCode;
			if( (variantCode = this.variantCode) != null ) {
				u.setArticleSpec(ArtSpecType.VarCode, variantCode, true);
			}

			if( applyPricing && (itemFlags == ItemType.UserArticle) ) {
				try {
					final BigDecimal purchasePrice = this.purchasePrice;
					if( purchasePrice != null ) {
						// The BigDecimal is converted to Decimal64 and paired with the currency
						// resolved during validation, which is non-null here because of the
						// earlier checks.
						u.setPDPurchasePrice(new Money(Decimal64.valueOf(purchasePrice), purchaseCurrency), true);
					}

					final BigDecimal salesPrice = this.salesPrice;
					if( salesPrice != null ) {
						u.setPDSalesPrice(new Money(Decimal64.valueOf(salesPrice), salesCurrency), true);
					}
				} catch(OperationNotSupportedException x) { // cannot occur, since item is user-article
					throw new AssertionError(x);
				}
			}
		}

		// Set Texts.
		setUserDescription(a, DescrType.Short,    this.shortText);
		setUserDescription(a, DescrType.Long,     this.longText);
		setUserDescription(a, DescrType.Features, this.featureText);

		final WSArticleDescription userDescriptions = this.userDescription;
		if( userDescriptions != null ) {
			setUserDescription(a, "userDescription.shortText",   DescrType.Short,    userDescriptions.shortText);
			setUserDescription(a, "userDescription.longText",    DescrType.Long,     userDescriptions.longText);
			setUserDescription(a, "userDescription.featureText", DescrType.Features, userDescriptions.featureText);
		}

		// Set Packaging Info.
		this.setPackagingInfo(a, this.packagingInfo);

		// The price date is applied to any item type, but only together with pricing.
		if( applyPricing && (this.priceDate != null) ) {
			a.setPriceDate(this.priceDate);
		}

		if( a instanceof IBasketArticleItem ) {
			final IBasketArticleItem b = (IBasketArticleItem)a;

			if( this.quantity != null ) {
				b.setQuantity(Decimal64.valueOf(this.quantity), true);
			}
		}
	}

	// A null text leaves that description type untouched.
	private static void setUserDescription(final IArticleItem a, final DescrType type, final String text) {
		if( text == null )
			return;

		a.setUserDescription(type, LanguageTag.UNDETERMINED, PlainText.of(text), true);
	}

	// A map with exactly one language uses the single-language setter; maps of any other size use
	// the map setter. An ArgumentException from the item is rethrown with paramName, so the error
	// names the exact field, such as userDescription.longText.
	private static void setUserDescription(final IArticleItem a, final String paramName, final DescrType type, final List<WSDisplayText> texts) throws ArgumentException {
		if( texts == null )
			return;

		final PMLTextMap map = WSDisplayText.convert(paramName, texts);

		try {
			if( map.size() != 1 ) {
				a.setUserDescription(type, map, true);
			} else {
				final Map.Entry<LanguageTag,PMLText> text = map.firstEntry();
				a.setUserDescription(type, text.getKey(), text.getValue(), true);
			}
		} catch(ArgumentException x) {
			x.setParamName(paramName);
			throw x;
		}
	}

	// Nothing is written, and no error is raised, when the cast result is null or the info is not
	// editable. Each dimension is converted with its own parameter name, so a bad value reports
	// which field failed.
	private void setPackagingInfo(final IArticleItem a, final WSPackagingInfo p) throws ArgumentException {
		if( p == null )
			return; //nothing to do

		final IEditableArticlePackagingInfo packagingInfo;

		try {
			packagingInfo = Util.gDynamicCast(IEditableArticlePackagingInfo.class, a.getArticlePackagingInfo());
		} catch(OperationNotSupportedException x) { // cannot occur
			throw new AssertionError(x);
		}

		if( (packagingInfo == null) || !packagingInfo.isEditable() ) {
			return;
		}

		try {
			WSQuantity val;

			if( (val = p.width) != null ) {
				packagingInfo.setWidth(WSQuantity.convert("packInfo.width", val));
			}
			if( (val = p.height) != null ) {
				packagingInfo.setHeight(WSQuantity.convert("packInfo.height", val));
			}
			if( (val = p.depth) != null ) {
				packagingInfo.setDepth(WSQuantity.convert("packInfo.depth", val));
			}
			if( (val = p.volume) != null ) {
				packagingInfo.setVolume(WSQuantity.convert("packInfo.volume", val));
			}
			if( (val = p.tareWeight) != null ) {
				packagingInfo.setTareWeight(WSQuantity.convert("packInfo.tareWeight", val));
			}
			if( (val = p.netWeight) != null ) {
				packagingInfo.setNetWeight(WSQuantity.convert("packInfo.netWeight", val));
			}
			// Counts are passed through unconverted, unlike the dimension quantities above.
			if( p.itemsPerPackUnit != null ) {
				packagingInfo.setItemsPerPackUnit(p.itemsPerPackUnit);
			}
			if( p.packUnitsPerArticle != null ) {
				packagingInfo.setPackUnitsPerArticle(p.packUnitsPerArticle);
			}
		} catch(ReadOnlyException ignored) { // cannot occur
			throw new AssertionError(ignored);
		}
	}

	// Loggers are obtained per session of the call context.
	private static ILogger log(BasicWebService<BasketServiceFault>.CallContext c) {
		return Logger.get(c.session, LOG_FACILITY.get());
	}
}
