package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.eai.basket.DigestCollisionException;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.project.IProject;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.BasicWebService;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;
import egr.generic.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * SOAP endpoint over the basket of a session. Every operation holds its CallContext in
 * try-with-resources so it is closed on every exit path. Domain exceptions are turned into
 * BasketServiceFault with a short reason.
 */
@WebService(
	name = "Basket",
	targetNamespace = "http://basket.ws.eai.egr/",
	serviceName = "BasketService"
)
public class BasketWebService extends BasicWebService<BasketServiceFault> {

	@WebMethod(operationName = "setExchangeRates")
	public void setExchangeRates(
		@WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
		@WebParam(name = "exchangeRates") List<WSExchangeRate> exchangeRates,
		@WebParam(name = "referenceCurrency") String referenceCurrencyStr
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				IBasketCurrencyConverter converter = basket.getCurrencyConverter();
				Map<Currency, Decimal64> rates = WSExchangeRate.convert(
					exchangeRates,
					"exchangeRates"
					);
				Currency referenceCurrency = null;
				if(!Strings.gIsNullOrEmpty(referenceCurrencyStr)) {
					try {
						referenceCurrency = Util.gGetCurrencyInstance(referenceCurrencyStr);
					}
					catch(IllegalArgumentException ex) {
						// Some IllegalArgumentExceptions carry no message, so a fixed text is used
						// and the fault is never empty.
						String msg = ex.getMessage();
						if(Strings.gIsNullOrEmpty(msg)) {
							msg = "invalid or unknown currency code";
						}
						throw new ArgumentException("referenceCurrency", msg);
					}
					// Naming the current reference currency is treated as no change. A different
					// one is accepted only if the converter already has a valid rate for it.
					if(referenceCurrency == converter.getReferenceCurrency()) {
						referenceCurrency = null;
					}
					else if(!converter.hasValidConversionRate(referenceCurrency)) {
						throw new ArgumentException("referenceCurrency", "unknown currency");
					}
				}
				// A null referenceCurrency from here on means "keep the current one". It is then
				// replaced by the converter's current reference currency so both loops compare
				// against it.
				boolean newReferenceCurrency = referenceCurrency != null;
				if(!newReferenceCurrency) {
					referenceCurrency = converter.getReferenceCurrency();
				}
				// All rates are checked before any converter change, so one bad entry rejects the
				// whole call and leaves the converter as it was. The check runs against the
				// reference currency in effect after this call: the new one if given, else the
				// current one.
				for(Map.Entry<Currency, Decimal64> e : rates.entrySet()) {
					Currency c = e.getKey();
					if(!converter.isKnownCurrency(c)) {
						throw new ArgumentException(
							"exchangeRates",
							"unknown currency"
							);
					}
					else if(c == referenceCurrency && e.getValue().isNotEqual(Decimal64.ONE)) {
						throw new ArgumentException(
							"exchangeRates",
							"rate for reference currency must be 1.0"
							);
					}
				}
				// Every currency was checked as known above, so the UnknownCurrencyException
				// caught below is not expected and becomes an AssertionError.
				try {
					if(newReferenceCurrency) {
						converter.setReferenceCurrency(referenceCurrency);
					}
					for(Map.Entry<Currency, Decimal64> e : rates.entrySet()) {
						Currency c = e.getKey();
						// After the reference currency changes, currencies the converter no longer
						// knows are skipped instead of failing the call.
						if(newReferenceCurrency && !converter.isKnownCurrency(c)) {
							continue;
						}
						converter.setConversionRate(
							referenceCurrency,
							c,
							e.getValue()
							);
					}
				}
				catch(UnknownCurrencyException ex) {
					throw new AssertionError(ex);
				}
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid argument");
			}
			catch(FeatureNotEnabledException ex) {
				throw new BasketServiceFault(ex, "conversion rates can not be modified");
			}
		}
	}
	
	
	@WebMethod(operationName = "resetExchangeRates")
	public void resetExchangeRates(
		@WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			IBasketCurrencyConverter converter = basket.getCurrencyConverter();
			converter.reset();
		}
	}
	
	
	@WebMethod(operationName = "setBasketAppData")
	public void setBasketAppData(
		@WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "data") List<String> data
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				// Writing requires app data support. Reading instead passes null app data to
				// getAppData when support is off and does not fault.
				if(!isAppDataSupportEnabled(ctx))  {
					throw new BasketServiceFault("support for reading and writing of application specific data is not available");
				}
				final AppDataAccess access = new AppDataAccess();
				// All entries are parsed before setAppData is called, so a malformed path fails
				// before the app data is written.
				final List pathValuePairs = parseAppData(access, data);
				// The set operations pass true as the second getAppData argument, the get
				// operations pass false.
				setAppData(access, basket.getAppData(appKey, true), pathValuePairs);
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid app data path");
			}
		}
	}
	
	
	@WebMethod(operationName = "getBasketAppData")
	@XmlElement(nillable = true)
	public List<String> getBasketAppData(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "paths") List<String> paths
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				final AppDataAccess access = new AppDataAccess();
				final List<AppDataAccess.Path> parsedPaths = parseAppDataPaths(access, paths);
				return getAppData(access, isAppDataSupportEnabled(ctx) ? basket.getAppData(appKey, false)
					: null, parsedPaths);
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid app data path");
			}
		}
	}
	
	
	@WebMethod(operationName = "setItemAppData")
	public void setItemAppData(
		@WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemId") @XmlElement(required = true) String itemIdStr,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "data") List<String> data
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				BItemId itemId = parseId(itemIdStr, BItemId::fromString, "itemId");
				IBasketItem item = basket.getItem(itemId);
				final AppDataAccess access = new AppDataAccess();
				final List pathValuePairs = parseAppData(access, data);
				setAppData(access, item.getAppData(appKey, true), pathValuePairs);
			}
			catch(UnknownItemIdException ex) {
				throw new BasketServiceFault(ex, "unknown item id");
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid app data path");
			}
		}
	}
	
	
	@WebMethod(operationName = "getItemAppData")
	@XmlElement(nillable = true)
	public List<String> getItemAppData(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemId") @XmlElement(required = true) String itemIdStr,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "paths") List<String> paths
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				BItemId itemId = parseId(itemIdStr, BItemId::fromString, "itemId");
				IBasketItem item = basket.getItem(itemId);
				final AppDataAccess access = new AppDataAccess();
				final List<AppDataAccess.Path> parsedPaths = parseAppDataPaths(access, paths);
				return getAppData(access, item.getAppData(appKey, false), parsedPaths);
			}
			catch(UnknownItemIdException ex) {
				throw new BasketServiceFault(ex, "unknown item id");
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid app data path");
			}
		}
	}
	
	
	@WebMethod(operationName = "getMultiItemAppData")
	public List<ItemAppData> getMultiItemAppData(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemIds") List<String> itemIdStrs,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "paths") List<String> paths,
		@WebParam(name = "options") ItemSelectionOptions itemSelectionOptions
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				List<BItemId> itemIds = parseIdList(itemIdStrs, BItemId::fromString, "itemIds");
				Collection<IBasketItem> items = selectItems(basket, itemIds, itemSelectionOptions);
				AppDataAccess access = new AppDataAccess();
				List<AppDataAccess.Path> parsedPaths = parseAppDataPaths(access, paths);
				List<ItemAppData> list = new ArrayList<>(items.size());
				for(IBasketItem item : items) {
					List<String> data = getAppData(access, item.getAppData(appKey, false), parsedPaths);
					// Results follow the order of selectItems. Each entry is keyed by the item's
					// own id string, not the caller's input string.
					list.add(new ItemAppData(item.getItemId().toString(), data));
				}
				return list;
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid app data path");
			}
			catch(InconsistentStateException ex) {
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "inconsistent basket state");
			}
		}
	}
	
	@WebMethod(operationName = "mergeBasketArticles")
	public WSMergeResult mergeBasketArticles(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemIds") List<String> itemIdStrs,
		@WebParam(name = "options") ItemSelectionOptions itemSelectionOptions
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			final IBasket basket = ctx.getBasket();
			// The listener is created before the merge so it records the changes. WSMergeResult is
			// built from it before the listener is closed.
			try(DefaultBasketChangeListener listener = DefaultBasketChangeListener.newInstance(basket)) {
				// Whether the options select a view decides how item ids are parsed. Without a
				// view they are BItemId, with one they are VItemId.
				final IBasketView view = getView(basket, itemSelectionOptions);
				if(view == null) {
					final List<BItemId> itemIds = parseIdList(itemIdStrs, BItemId::fromString, "itemIds");
					final List<IBasketItem> items = selectItems(basket, itemIds, itemSelectionOptions);
					basket.mergeBasketArticles(Immutable.map(items, IBasketItem::getItemId));
				}
				else {
					final List<VItemId> itemIds = parseIdList(itemIdStrs, VItemId::fromString, "itemIds");
					final List<IBasketViewItem> items = selectItems(view, itemIds, itemSelectionOptions);
					view.mergeBasketArticles(Immutable.map(items, IBasketViewItem::getItemId), Flags.empty());
				}
				return new WSMergeResult(listener);
			}
			catch(FeatureNotEnabledException ex) {
				throw new BasketServiceFault(ex, "merging of basket articles is not supported");
			}
			catch(UnknownItemIdException ex) {
				throw new BasketServiceFault(ex, "unknown item id");
			}
			catch(DigestMismatchException ex) {
				// Digest errors are logged at debug level only and reported to the client as a
				// generic error.
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "unexpected error");
			}
			catch(DigestCollisionException ex) {
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "unexpected error");
			}
			catch(InconsistentStateException ex) {
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "inconsistent basket state");
			}
		}
	}
	
	
	@WebMethod(operationName = "listPricingProcedures")
	public List<PricingProcedureDescription> listPricingProcedures(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "active") boolean active
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			final IProject project = ctx.getProject();
			// With active false, procedures come from the configured loader. With active true,
			// only those with a calculation in this basket are listed.
			final IBasket basket = active ? ctx.getBasket() : null;
			try {
				LanguageList languages = getPricingProcedureLanguages(project);
				if(basket == null) {
					IPricingProcedureLoader loader = ctx.session.getBasketConfiguration()
						.getPricingProcedureLoader();
					if(loader == null) {
						throw new BasketServiceFault("pricing not supported");
					}
					final Collection<String> names = loader.listPricingProcedures();
					int n = names.size();
					// An empty result is returned as an immutable empty list.
					if(n == 0) return Immutable.emptyList();
					final List<PricingProcedureDescription> list = new ArrayList<>(n);
					for(String name : names) {
						String displayName = loader.getPricingProcedureDisplayName(name, languages);
						list.add(new PricingProcedureDescription(name, displayName));
					}
					return list;
				}
				else {
					final Collection<IDocumentCalculation> calculations = basket.getPriceCalculations();
					int n = calculations.size();
					if(n == 0) return Immutable.emptyList();
					final List<PricingProcedureDescription> list = new ArrayList<>(n);
					for(IDocumentCalculation cc : calculations) {
						IPricingProcedure pp = cc.getPricingProcedure();
						String name = pp.getName();
						String displayName = pp.getDisplayName(languages);
						list.add(new PricingProcedureDescription(name, displayName));
					}
					return list;
				}
			}
			catch(NameNotFoundException ex) {
				throw new AssertionError(ex);
			}
		}
	}
	
	
	@WebMethod(operationName = "getPricingProcedure")
	@XmlElement(required = true)
	public PricingProcedure getPricingProcedure(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "active") boolean active,
		@WebParam(name = "name") @XmlElement(required = true) String name
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			final IProject project = ctx.getProject();
			final IBasket basket = active ? ctx.getBasket() : null;
			final IPricingProcedure pp = getPricingProcedure(ctx, basket, name);
			final LanguageList languages = getPricingProcedureLanguages(project);
			return new PricingProcedure(pp, languages);
		}
	}
	
	
	@WebMethod(operationName = "getConditionTypes")
	public List<ConditionType> getConditionTypes(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "active") boolean active,
		@WebParam(name = "ppName") @XmlElement(required = true) String ppName,
		@WebParam(name = "names") List<String> conditionTypeNames
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			final IProject project = ctx.getProject();
			final IBasket basket = active ? ctx.getBasket() : null;
			final IPricingProcedure pp = getPricingProcedure(ctx, basket, ppName);
			final LanguageList languages = getPricingProcedureLanguages(project);
			final List<ConditionType> list;
			// An empty name list returns the condition types of all lines in procedure order,
			// skipping lines that have none. Otherwise each name must match a line or the whole
			// call faults.
			if(conditionTypeNames.isEmpty()) {
				final Collection<IPricingProcedureLine> lines = pp.getLines();
				list = new ArrayList<>(lines.size());
				for(IPricingProcedureLine line : lines) {
					IConditionType ct = line.getConditionType();
					if(ct == null) continue;
					list.add(new ConditionType(ct, languages));
				}
			}
			else {
				list = new ArrayList<>(conditionTypeNames.size());
				for(String name : conditionTypeNames) {
					try {
						IPricingProcedureLine line = pp.getLine(name);
						if(line == null) {
							throw new BasketServiceFault("unknown condition type name: %s", name);
						}
						list.add(new ConditionType(line.getConditionType(), languages));
					}
					catch(InvalidUnicodeIdentifierException ex) {
						throw new BasketServiceFault(
							ex,
							"invalid condition type name: %s",
							name
							);
					}
				}
			}
			return list;
		}
	}
	
	
	@WebMethod(operationName = "addPriceCalculation")
	public void addPriceCalculation(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "ppName") @XmlElement(required = true) String ppName,
		@WebParam(name = "makeDefault") Boolean makeDefault_
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				basket.addPriceCalculation(ppName);
				// A null makeDefault counts as false. The default is set only after the
				// calculation was added.
				if(makeDefault_ != null && makeDefault_) {
					basket.setDefaultPriceCalculation(ppName);
				}
			}
			catch(FeatureNotEnabledException ex) {
				throw new BasketServiceFault(ex, "pricing not supported");
			}
			catch(InvalidUnicodeIdentifierException ex) {
				throw new BasketServiceFault(
					ex,
					"invalid pricing procedure name: %s",
					ppName
					);
			}
			catch(NameNotFoundException ex) {
				throw new BasketServiceFault(
					ex,
					"unknown pricing procedure name: %s",
					ppName
					);
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(
					ex,
					"pricing procedure %s already active",
					ppName
					);
			}
			catch(PricingProcedureDataException ex) {
				throw new BasketServiceFault(
					ex,
					"failed to load pricing procedure %s",
					ppName
					);
			}
		}
	}
	
	
	@WebMethod(operationName = "removePriceCalculation")
	public void removePriceCalculation(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "ppName") @XmlElement(required = true) String ppName
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				basket.removePriceCalculation(ppName);
			}
			catch(InvalidUnicodeIdentifierException ex) {
				throw new BasketServiceFault(
					ex,
					"invalid pricing procedure name: %s",
					ppName
					);
			}
			catch(NameNotFoundException ex) {
				throw new BasketServiceFault(
					ex,
					"unknown pricing procedure name: %s",
					ppName
					);
			}
		}
	}
	
	
	@WebMethod(operationName = "getPriceCalculationSheet")
	public WSCalculationSheet getPriceCalculationSheet(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemIds") List<String> itemIds,
		@WebParam(name = "ppName") @XmlElement(required = true) String ppName,
		@WebParam(name = "options") GetPriceCalculationSheetOptions options
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			try {
				// validate returns the options to use from here on, so the parameter is reassigned
				// before getFlags is read.
				options = GetPriceCalculationSheetOptions.validate(options);
				DispRef<ICalculation> cc = getCalculation(ctx, itemIds, ppName, options, options.getFlags());
				try {
					return WSCalculationSheet.newInstance(ctx, cc.get());
				}
				finally {
					cc.dispose();
				}
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid argument");
			}
			catch(InconsistentStateException ex) {
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "inconsistent basket state");
			}
		}
	}
	
	
	@WebMethod(operationName = "getPriceCalculationSheets")
	public List<ItemCalculationSheet> getPriceCalculationSheets(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "itemIds") List<String> itemIds,
		@WebParam(name = "ppName") @XmlElement(required = true) String ppName,
		@WebParam(name = "options") GetPriceCalculationSheetOptions options
		) throws BasketServiceFault {
		try(BasicWebService.CallContext ctx = acquireCallContext(sessionId)) {
			IBasket basket = ctx.getBasket();
			try {
				options = GetPriceCalculationSheetOptions.validate(options);
				IBasketView view = getView(basket, options);
				// The view overload is used when the options select a view, otherwise the basket
				// overload.
				return view == null ? getPriceCalculationSheets(ctx, basket, itemIds, ppName, options)
					: getPriceCalculationSheets(ctx, view, itemIds, ppName, options);
			}
			catch(ArgumentException ex) {
				throw new BasketServiceFault(ex, "invalid argument");
			}
			catch(InconsistentStateException ex) {
				log(ctx).debug(ex);
				throw new BasketServiceFault(ex, "inconsistent basket state");
			}
		}
	}
	
	
}
