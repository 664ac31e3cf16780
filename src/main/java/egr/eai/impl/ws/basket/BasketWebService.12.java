package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BasketException;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.ItemType;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.ofml.OFMLException;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.product.ofml.IPropDef;
import egr.eai.server.ServerBase;
import egr.eai.types.Money;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.eai.ws.BasicWebService;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Strings;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;
import javax.jws.WebService;

@WebService(
	name = "Basket",
	targetNamespace = "http://basket.ws.eai.egr/",
	serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault>
{
	private final OFMLDataServer m_dataServer;
	private final MaterialDirCache m_matDirCache;
	private Boolean m_returnPriceInfoEnabled;
	private Boolean m_appDataSupportEnabled;

	private void setItemProperties(CallContext context, IBasketItem item, ItemProperties props)
		throws ArgumentException, OperationNotSupportedException,
			   DataRegistrationException, DatabaseException, OFMLException,
			   ArticleDataNotFoundException, ArticleMigrationRequiredException,
			   ArticleInstantiationException, InconsistentStateException
	{
		if(props == null)
			return;

		String what = null;
		try {
			// Validate all properties first, then change them on the item.
			what = "folder";		checkFolderProperties(item, props.folder);
			what = "article";		checkArticleProperties(context, item, props.article);
			what = "textItem";		checkTextItemProperties(item, props.textItem);
			what = "composableGeometry";
									checkComposableGeometryProperties(context, item, props.composableGeometry);
			// Now change properties on the item.
			what = "folder";		setFolderProperties(item, props.folder);
			what = "article";		setArticleProperties(context, item, props.article);
			what = "textItem";		setTextItemProperties(item, props.textItem);
		}
		catch(ArgumentException ex) {
			// Prefixes the parameter name with the group being processed, so a bad "name" in the
			// article group is reported as "article.name".
			ex.setParamName(what + '.' + ex.getParamName());
			throw ex;
		}

		// Do geometry last
		setComposableGeomtryProperties(item, props.composableGeometry);
	}

	private void checkFolderProperties(IBasketItem item, FolderProperties props)
		throws ArgumentException
	{
		// validate supplied property values
		if(props != null) {
			// Folder properties on a non-folder item are ignored, not rejected.
			// setFolderProperties applies the same test, so only validated properties get set.
			if(item.getItemType() != ItemType.BasketFolder)
				return;			// silently ignore on non-folder items
			props.validate();
		}
	}

	private void checkArticleProperties(CallContext context, IBasketItem item, ArticleProperties props)
		throws ArgumentException, InconsistentStateException
	{
		// validate supplied property values
		if(props != null) {
			if(item instanceof IArticleItem)
				props.validate((IArticleItem)item, isReturnOfPriceInfoEnabled(context));
			// silently ignore on non-article items
		}
	}

	private void checkTextItemProperties(IBasketItem item, TextItemProperties props)
		throws ArgumentException
	{
		// validate supplied property values
		if(props != null) {
			if(item.getItemType() != ItemType.AddText)
				return;			// silently ignore on non-text-item items
			props.validate();
		}
	}

	private void checkComposableGeometryProperties(CallContext context,
												   IBasketItem item,
												   ComposableGeometryProperties props)
		throws ArgumentException
	{
		if(props == null)
			return;

		// First check everything except values that require capability checks.
		if(props.rotation != null && props.rotation.axis == null)
			throw new ArgumentException("rotation.axis", "element missing");

		// break the geometry URI down
		if(props.geometry != null) {
			try {
				URI geometry = new URI(props.geometry);
				if(geometry.isAbsolute()) {
					final String scheme = geometry.getScheme();
					// The scheme comparison is case-sensitive, so "GEN" is rejected.
					if(scheme.equals("gen") || scheme.equals("imp")) {
						// only geometry objects known to this session may be referenced
						if(!context.session.isKnownObjectURI(geometry))
							throw new ArgumentException("geometry", "unknown URI");
					}
					else
						throw new ArgumentException("geometry", "URI scheme must be 'gen' or 'imp'");
				}
				else {
					// only an empty relative URI is accepted; it removes the geometry
					final String path = geometry.getPath();
					// An empty relative URI has an empty path and passes. Any other relative
					// reference, such as "a/b", is rejected.
					if(path == null || !path.isEmpty())
						throw new ArgumentException("geometry", "URI is not absolute");
				}
				// The parsed URI is stored for setComposableGeomtryProperties. An empty relative
				// URI stored here later clears the geometry.
				props._geometry = geometry;
			}
			catch(URISyntaxException ex) {
				throw new ArgumentException("geometry", ex, "invalid URI");
			}
		}

		try {
			// A null input presumably converts to null, which the set step treats as "leave
			// unchanged".
			props._position = WSVector3.convert(props.position);
		}
		catch(IllegalArgumentException ex) {
			throw new ArgumentException("position", ex.getMessage());
		}

		try {
			props._rotation = WSRotation.convert(props.rotation);
		}
		catch(IllegalArgumentException ex) {
			throw new ArgumentException("rotation", ex.getMessage());
		}

		try {
			props._scale = WSVector3.convert(props.scale);
		}
		catch(IllegalArgumentException ex) {
			throw new ArgumentException("scale", ex.getMessage());
		}

		// The converted values above are kept even when the item lacks composable geometry. The
		// set step then ignores them.
		if(!(item instanceof IComposableGeometryItem))
			// silently ignore on items without composable geometry
			return;

		// capability checks
		final IComposableGeometryItem gItem = (IComposableGeometryItem)item;

		// Scale and geometry need item capabilities. Position, rotation and the enabled flag do
		// not.
		if(props._scale != null && !gItem.isScalable())
			throw new ArgumentException("scale", "item type does not support scalable geometry");
		if(props._geometry != null && !gItem.isSetGeometrySupported())
			throw new ArgumentException("geometry", "item type does not support settable geometry");
	}

	private void setComposableGeomtryProperties(IBasketItem item,
												ComposableGeometryProperties props)
		throws OperationNotSupportedException, ArgumentException
	{
		if(props == null || !(item instanceof IComposableGeometryItem))
			return;					// silently ignore non-supported stuff
		final IComposableGeometryItem gItem = (IComposableGeometryItem)item;

		if(props.enabled != null)
			gItem.setComposeEnabled(props.enabled);
		if(props._position != null)
			gItem.setPosition(props._position);
		if(props._rotation != null)
			gItem.setRotation(props._rotation);
		if(props._scale != null)
			gItem.setScale(props._scale);
		final URI geometry = props._geometry;
		if(geometry != null)
			gItem.setGeometry(geometry.isAbsolute() ? geometry : null);
	}

	private void setFolderProperties(IBasketItem item, FolderProperties props)
		throws ArgumentException
	{
		// set properties on folder items
		if(props != null) {
			if(item.getItemType() != ItemType.BasketFolder)
				return;
			final IFolderItem folder = (IFolderItem)item;
			props.setOnItem(folder);
			return;
		}
	}

	private void setArticleProperties(CallContext context,
									  IBasketItem item,
									  ArticleProperties props)
		throws ArgumentException, OperationNotSupportedException,
			   DataRegistrationException, DatabaseException, OFMLException,
			   ArticleDataNotFoundException, ArticleMigrationRequiredException,
			   ArticleInstantiationException, InconsistentStateException
	{
		if(props != null) {
			if(!(item instanceof IArticleItem))
				return;
			final IArticleItem articleItem = (IArticleItem)item;
			props.setOnItem(articleItem, isReturnOfPriceInfoEnabled(context));
		}
	}

	private void setTextItemProperties(IBasketItem item, TextItemProperties props)
		throws ArgumentException
	{
		if(props != null) {
			if(item.getItemType() != ItemType.AddText)
				return;
			props.setOnItem((IAddTextItem)item);
		}
	}

	private void fetchCatalogImageAndIcon(WSArticleData data,
										  IArticleItem item,
										  GetArticleDataOptions options)
	{
		boolean fetchImage = options.fetchCatalogImage;
		boolean fetchIcon  = options.fetchCatalogIcon;

		if(fetchImage || fetchIcon) {
			String image = null, icon = null;

			final Pair<Path, Path> catImgIco = item.getCatalogImageAndIcon();
			if(catImgIco != null) {
				final ServerBase server = getServerBase();
				Path path;

				if(fetchImage && (path = catImgIco.getFirst()) != null)
					image = getImageURL(server, path, true);

				if(fetchIcon && (path = catImgIco.getSecond()) != null)
					icon = getImageURL(server, path, true);
			}

			// only the requested fields are set
			if(fetchImage)
				data.catalogImage = Strings.gEnsureNonNull(image);
			if(fetchIcon)
				data.catalogIcon = Strings.gEnsureNonNull(icon);
		}
	}

	private InsertInfo wsToBasketInsertInfo(CallContext context, WSInsertInfo ii)
		throws BasketServiceFault
	{
		final InsertInfo ret = new InsertInfo();
		final CatalogId  catalogId;
		CatalogId        catId;
		final PackageId  catalogPkgId;
		PackageId        catPkgId0;
		final PackageId  articlePkgId;
		PackageId        articlePkgId0;
		final String     manufacturerId;
		final String     seriesId;
		String           articleNumber;
		final String     finalArticleNumber;
		final String     varCode;
		final String     OFMLVarCode;

		catalogId          = parseCatalogId(ii.getCatalogId(), "catalogId");
		catalogPkgId       = parsePackageId(ii.getCatalogPackageId(), "catalogPackageId");
		articlePkgId       = parsePackageId(ii.getArticlePackageId(), "articlePackageId");
		ret.setCatalogId(catalogId);
		ret.setCatalogPackageId(catalogPkgId);
		ret.setArticlePackageId(articlePkgId);

		// missing values are indicated by empty strings
		manufacturerId     = ii.getManufacturerId();
		seriesId           = ii.getSeriesId();
		articleNumber      = ii.getBaseArticleNumber();
		finalArticleNumber = ii.getFinalArticleNumber();
		varCode            = ii.getVariantCode();
		OFMLVarCode        = ii.getOFMLVariantCode();

		// The getters return empty strings for absent values, so the ids from parse* are the only
		// possible nulls. At least one of these four must identify the source.
		if(manufacturerId.isEmpty() && catalogId == null && catalogPkgId == null && articlePkgId == null)
			throw new BasketServiceFault("neither catalogId, catalogPackageId, articlePackageId nor manufacturerId are specified");

		// if the base article number is missing, look it up using final article number and catalog info
		if(articleNumber.isEmpty()) {
			// A lookup by final article number is only allowed when the final number is present
			// and neither variant code is given.
			if(!varCode.isEmpty() || !OFMLVarCode.isEmpty() || finalArticleNumber.isEmpty())
				throw new BasketServiceFault("invalid argument: baseArticleNumber is empty");

			final FinalArticleNumberSearcher searcher =
				new FinalArticleNumberSearcher(context.getProject());
			searcher.lookup(catalogId, catalogPkgId, articlePkgId,
							manufacturerId, seriesId, finalArticleNumber);

			for(Iterator<FinalArticleNumberSearcher.Result> it = searcher.iterator(); it.hasNext();) {
				final FinalArticleNumberSearcher.Result res = it.next();
				// A catalog id must match exactly, while package ids only need a partial match. A
				// mismatching result is logged and skipped.
				if(catalogId != null && !catalogId.equals(catId = res.getCatalogId())) {
					log(context).warn("unexpected catalog ID mismatch in final article number " +
								   "search result (expected %s, got %s)",
									catalogId, catId);
					continue;
				}
				if(catalogPkgId != null &&
				   !catalogPkgId.isPartialMatch(catPkgId0 = res.getCatalogPackageId()))
				{
					log(context).warn("unexpected catalog package ID mismatch in final article number " +
									   "search result (expected %s, got %s)",
									   catalogPkgId, catPkgId0);
					continue;
				}
				if(articlePkgId != null &&
				   !articlePkgId.isPartialMatch(articlePkgId0 = res.getArticlePackageId()))
				{
					log(context).warn("unexpected article package ID mismatch in final article number " +
									   "search result (expected %s, got %s)",
									   articlePkgId, articlePkgId0);
					continue;
				}
				articleNumber = res.getBaseArticleNumber();
				// The first matching result with a non-empty base number wins. Its ids replace the
				// ones set from the request.
				if(!articleNumber.isEmpty()) {
					ret.setCatalogId(res.getCatalogId());
					ret.setCatalogPackageId(res.getCatalogPackageId());
					ret.setArticlePackageId(res.getArticlePackageId());
					break;
				}
				log(context).warn("final article number search result has empty base article number");
			}

			if(articleNumber.isEmpty())
				throw new BasketServiceFault("final article number not found");
		}

		ret.setManufacturerId(manufacturerId);
		ret.setSeriesId(seriesId);
		ret.setArticleNumber(articleNumber);
		// Article spec priority is OFML variant code, then final article number, then variant
		// code. Without any of them no spec is set.
		if(!OFMLVarCode.isEmpty())
			ret.setArticleSpec(ArtSpecType.OFMLVarCode, OFMLVarCode);
		else if(!finalArticleNumber.isEmpty())
			ret.setArticleSpec(ArtSpecType.Final, finalArticleNumber);
		else if(!varCode.isEmpty())
			ret.setArticleSpec(ArtSpecType.VarCode, varCode);

		// Catalog variant codes are always set, even when both are empty.
		ret.setCatalogVarCodes(new VariantCodes(varCode, OFMLVarCode));
		return ret;
	}

	private List<WSPriceComponent> makePriceComponentList(CallContext context,
														  List<PriceComponent> comps,
														  Money totalPrice,
														  LanguageList langs)
	{
		// An empty list is returned without checking the total.
		if(comps.isEmpty())
			return Collections.emptyList();

		final List<WSPriceComponent> wsComps = new ArrayList<>(comps.size());
		for(PriceComponent comp : comps) {
			final String name = comp.getName(langs);
			final Money value = comp.getValue();
			wsComps.add(new WSPriceComponent(name, xsDecimal(value.getValue())));
			totalPrice = totalPrice.subtract(value);
		}
		// The components must add up exactly to the total. For example, a total of 100 with
		// components 60 and 30 leaves 10, so no breakdown is returned at all rather than an
		// inconsistent one.
		if(!totalPrice.isZero()) {
			log(context).errp("sum of price components doesn't match total price");
			return Collections.emptyList();
		}
		return wsComps;
	}

	private List<PropertyValue> makePropertyValueChoiceList(CallContext context,
															IBasket basket,
															IPropertySupport obj,
															IPropDef propDef,
															GetChoiceListOptions options)
	{
		final IPackageManager   manager   = basket.getProject().getPackageManager();
		final PropId            propId    = propDef.getPropId();
		final List<IPropDef.Value> choices = propDef.getChoiceValues();

		final boolean convertSurcharge = options.convertSurcharge;
		final boolean formatSurcharge  = options.formatSurcharge;
		final boolean discardSurcharge = options.discardSurcharge;
		Function<Money, Money> surchargeConverter = null;
		BiFunction<String, Money, String> surchargeFormatter = null;

		final List<PropertyValue> ret = new ArrayList<>();
		Money surcharge;
		for(IPropDef.Value choice : choices) {
			String text = choice.text;
			// A null selectable flag counts as selectable. Only an explicit FALSE disables a
			// choice.
			boolean selectable = !Boolean.FALSE.equals(choice.selectable);
			// With price info disabled, every surcharge becomes INVALID and the text is left
			// unformatted.
			if(!isReturnOfPriceInfoEnabled(context))
				surcharge = Money.INVALID;
			else {
				surcharge = choice.surcharge;
				if(surcharge.isFiniteNonNull()) {
					if(convertSurcharge) {
						// The converter and the formatter are created on the first finite
						// surcharge and then reused for the remaining choices.
						if(surchargeConverter == null)
							surchargeConverter = getSurchargeConverter(basket);
						surcharge = surchargeConverter.apply(surcharge);
					}
					if(formatSurcharge) {
						if(surchargeFormatter == null)
							surchargeFormatter = getSurchargeFormatter(context);
						// Formatting uses the converted surcharge.
						text = surchargeFormatter.apply(text, surcharge);
					}
					// The surcharge is discarded after formatting, so the text still shows the
					// amount.
					if(discardSurcharge)
						surcharge = Money.INVALID;
				}
			}

			final PropertyValue pv =
				new PropertyValue(options, choice.value, text, selectable, surcharge);
			setIconURLs(context, options, manager, obj, propId, choice, pv);
			ret.add(pv);
		}

		return ret;
	}

	private static Function<Money, Money> getSurchargeConverter(IBasket basket)
	{
		// set up all conversion metadata exactly once
		final Currency         baseCurrency;
		final IBasketCurrencyConverter converter;
		int                    fractionDigits;

		// The basket must also implement IBasketConfig, or this cast throws ClassCastException.
		baseCurrency = ((IBasketConfig)basket).getCurrency();
		converter    = basket.getCurrencyConverter();
		if(converter == null || baseCurrency == null)
			return Function.identity();
		// Results are rounded to the base currency's default digits, which is 2 for EUR and 0 for
		// JPY.
		fractionDigits = baseCurrency.getDefaultFractionDigits();

		return money -> {
			try {
				final Money result =
					converter.convert(money, baseCurrency, fractionDigits);
				// A non-finite result or an unknown currency keeps the original amount, so
				// conversion never loses a surcharge.
				return result.isFiniteNonNull() ? result : money;
			}
			catch(UnknownCurrencyException ex) {
				// keep the unconverted value
			}
			return money;
		};
	}

	private static BiFunction<String, Money, String> getSurchargeFormatter(CallContext context)
	{
		// set up all formatting metadata exactly once
		final Locale locale = context.session.getLocale().getJavaLocale();
		return (text, surcharge) -> {
			if(surcharge.isFiniteNonNull())
				text = String.format(locale, "%s (%#s)", text, surcharge);
			return text;
		};
	}

	private ConfigDependentMediaInfo makeConfigDependentMediaInfo(egr.eai.product.ofml.ConfigDependentMediaInfo cdmi)
	{
		final ConfigDependentMediaInfo ret = new ConfigDependentMediaInfo();
		ret.setWeight(cdmi.getWeight());
		ret.setMediaType(cdmi.getMediaType());
		ret.setFormat(cdmi.getFormat());
		ret.setModifiers(cdmi.getModifiers());
		Path p;
		// Only absolute file paths get a URL. A relative path leaves the URL unset.
		if((p = cdmi.getFilePath()) != null && p.isAbsolute())
			ret.setURL(getImageURL(getServerBase(), p, true));
		return ret;
	}

	private void setIconURLs(CallContext context, PropValueOptions options,
							 IPackageManager manager, IPropertySupport obj,
							 PropId propId, IPropDef.Value pvalue, PropertyValue value)
	{
		// Looks up small/large icons (and optionally images) for a property value
		// in the material directories of the icon's package, trying each configured
		// file extension until all requested URLs are found.
		try {
			if(obj == null || m_dataServer == null)
				return;
			ServerBase server = getServerBase();
			if(server == null)
				return;
			ORI ori = getIcon(obj, propId, pvalue);
			if(ori == null || ori.getScheme() != ORI.Scheme.OFML)
				return;
			final Path    base = manager.getPackage(ori.getPackageId()).getProductDataPath();
			final MaterialDirCache.DirSet dirs = m_matDirCache.get(base);
			if(dirs == null)
				return;
			final boolean highRes = options.highResPropValueIcons();
			final boolean fetchImages = options.fetchPropValueImages();
			@SuppressWarnings("unchecked")
			final List<String> formats =
				(List<String>)context.session.getSessionProperty("egr.eai.ws.basket.material_icon_format");
			final List<String> exts =
				formats != null? formats: Immutable.singletonList(".jpg");
			// The local name is lowercased before building file paths.
			final String ref = Strings.gToLower(ori.getLocalName());
			String small = "", large = "", image = "";

			// This counts the URLs still to be found. The loop ends once all requested URLs are
			// found.
			int count = fetchImages ? /*small + large + image*/3 : /*small + large*/2;
			for(String ext : exts) {
				if(count == 0)
					break;

				// Extensions are tried in list order, and each kind keeps the first extension that
				// yields a non-empty URL.
				if(small.isEmpty()) {
					small = getImageURL(server, dirs.getSmallIconPath(highRes, ref, ext), false);
					if(!small.isEmpty())
						--count;
				}
				if(large.isEmpty()) {
					large = getImageURL(server, dirs.getLargeIconPath(highRes, ref, ext), false);
					if(!large.isEmpty())
						--count;
				}
				if(fetchImages && image.isEmpty()) {
					Path p = dirs.getImagePath(ref, ext);
					if(p != null) {
						image = getImageURL(server, p, false);
						if(!image.isEmpty())
							--count;
					}
				}
			}

			value.setSmallIcon(small);
			value.setLargeIcon(large);
			// The image goes through gEnsureNonEmpty, while the icons are stored as found,
			// possibly empty.
			value.setImage(Strings.gEnsureNonEmpty(image));
		}
		catch(DataRegistrationException |
			  DatabaseException |
			  DataProcessingException |
			  PropertyValueException |
			  OFMLException |
			  BasketException |
			  InvalidPathException ex) {
			log(context).debug(ex);
		}
	}

	private boolean isReturnOfPriceInfoEnabled(CallContext context)
	{
		final String name = "egr.eai.ws.basket.ReturnPriceInfo";

		// The application feature flag is read once per service instance. The session property can
		// only switch the feature off, never on.
		if(m_returnPriceInfoEnabled == null)
			m_returnPriceInfoEnabled = Funcs.isFeatureEnabled(m_app, name);
		return m_returnPriceInfoEnabled && !Funcs.isPropertyFalse(context.session, name);
	}

	private boolean isAppDataSupportEnabled(CallContext context)
	{
		final String name = "egr.eai.ws.basket.AppDataSupport";

		if(m_appDataSupportEnabled == null) {
			m_appDataSupportEnabled = Funcs.isFeatureEnabled(m_app, name);
			// The notice is logged only when the flag is first evaluated, not on every call.
			if(!m_appDataSupportEnabled)
				log(context).info("support for reading and writing of application specific data is not available");
		}
		return m_appDataSupportEnabled && !Funcs.isPropertyFalse(context.session, name);
	}

	private IPricingProcedure getPricingProcedure(CallContext context,
												  IBasket basket,
												  String name)
		throws BasketServiceFault
	{
		// Use the basket's price calculation if a basket is given, otherwise
		// the pricing procedure loader of the session's basket configuration.
		try {
			// A given basket always uses its own price calculation. The session's loader is used
			// only without a basket.
			if(basket != null)
				return basket.getPriceCalculation(name).getPricingProcedure();
			else {
				final IPricingProcedureLoader loader;
				if((loader = context.session.getBasketConfiguration().getPricingProcedureLoader()) == null)
					throw new BasketServiceFault("pricing not supported");
				return loader.getPricingProcedure(name);
			}
		}
		catch(InvalidUnicodeIdentifierException ex) {
			throw new BasketServiceFault(ex, "invalid pricing procedure name: %s", name);
		}
		catch(NameNotFoundException ex) {
			throw new BasketServiceFault(ex, "pricing procedure '%s' not found", name);
		}
		catch(PricingProcedureDataException ex) {
			throw new BasketServiceFault(ex, "failed to fetch data for pricing procedure '%s'", name);
		}
	}

}
