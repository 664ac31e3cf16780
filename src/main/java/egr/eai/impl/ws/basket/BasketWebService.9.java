package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.ITextManager;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.DefaultOAPContext;
import egr.eai.ofml.oap.OAPException;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.oap.ActionContext;
import egr.eai.product.oap.UICapability;
import egr.eai.project.IProject;
import egr.eai.types.TextFormat;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * Each operation holds its CallContext in try-with-resources, so the context is closed on return
 * and on fault. Checked library exceptions are mapped to BasketServiceFault. Exceptions that
 * cannot occur in the given state become AssertionError.
 */
@WebService(name = "Basket", targetNamespace = "http://basket.ws.eai.egr/", serviceName = "BasketService")
public class BasketWebService
extends
BasicWebService<BasketServiceFault>
{

	@WebMethod(operationName = "addBasketView")
	public WSBasketViewConfig addBasketView(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam (name = "template")
		@XmlElement(required = true)
		WSBasketViewConfig config
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId); ) {
			
			IBasket basket = context.getBasket();			
			try {
				
				// The basket is expected to also implement IBasketConfig; the cast fails
				// otherwise.
				IBasketConfig basketConfig = (IBasketConfig) basket;
				
				final ViewId viewId = ViewId.fromString(config.viewId);

				// the view name must be neither missing nor empty
				final String viewName = config.name;
				if (Strings.gIsNullOrEmpty(viewName))
					throw new IllegalArgumentException("view name missing or empty");
		
				// The view is built from the submitted template against the current basket
				// configuration. The response describes the view as added, not the template as
				// sent.
				IBasketViewConfig viewConfig = basketConfig.addView(viewId, viewName, config.asBasketViewConfig(basketConfig));
				return new WSBasketViewConfig (viewConfig);

			} catch (IllegalArgumentException | ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			} catch (OperationNotSupportedException exc) {
				
				// this can't happen within the given context
				log(context).debug(exc);
				throw new AssertionError(exc);
				
			}
			
		}
	}
	
	@WebMethod(operationName = "removeBasketViews")
	public void removeBasketViews(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "viewIds")
		final List<String> viewIdStrings
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId); ) {
			
			IBasket basket = context.getBasket();
			try {

				IBasketConfig basketConfig = (IBasketConfig) basket;
				
				// All view IDs are parsed before any check runs, so one malformed ID faults the
				// call with nothing removed.
				List<ViewId> viewIds = parseIdList(viewIdStrings, ViewId::fromString, "viewIds");				
				// Every view is checked before any is removed, so a single non-removable ID fails
				// the whole call and leaves all views in place. Merging this into the removal loop
				// would let some views be removed before the fault is raised.
				for ( ViewId viewId : viewIds )
					if ( !basketConfig.isViewRemovable(viewId) )
						throw new BasketServiceFault("view %s cannot be removed", viewId);

				for ( ViewId viewId : viewIds )
					basketConfig.removeView(viewId);
				
			} catch (ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			} catch (ReadOnlyException exc) {
				
				// this can't happen within the given context
				log(context).debug(exc);
				throw new AssertionError(exc);
				
			}
			
		}	
	}
	
	
	@WebMethod(operationName = "getItemFields")
	public List<ItemField> getItemFields(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "itemIds")
		final List<String> itemIdStrings,
		@WebParam(name = "columnIds")
		final List<String> columnIdStrings,
		@WebParam(name = "options")
		final GetItemFieldsOptions getItemFieldsOptions
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId); ) {
			
			IBasket basket = context.getBasket();
			try {
				
				IBasketConfig basketConfig = (IBasketConfig) basket;
	
				// get view
				IBasketView view = getView(basket, getItemFieldsOptions);
				
				// prepare column IDs and columns
				Collection<ColumnId> columnIds = parseIdList(columnIdStrings, ColumnId::fromString, "columnIds");
				// An empty column list selects every column of the basket configuration.
				if ( columnIds.isEmpty() )
					columnIds = basketConfig.getColumnIds();

				// Columns are resolved once and reused for every item. The result is ordered by
				// item first, then by column in the order given; for example, 2 items and 3
				// columns yield up to 6 fields.
				ArrayList<IBasketColumn> columns = new ArrayList<>(columnIds.size());
				for ( ColumnId columnId : columnIds )
					columns.add(basketConfig.getColumn(columnId));
				
				final Flags flags;
				final boolean resolveURI;
				// Without options, fields are read with no flags and URIs are left unresolved.
				if ( getItemFieldsOptions == null ) {				
					flags = Flags.empty();
					resolveURI = false;
				}
				else {
					flags = getItemFieldsOptions.getGetFieldFlags();
					// URI resolution is switched on only by an explicit true; null counts as
					// false.
					resolveURI = (Boolean.TRUE.equals(getItemFieldsOptions.resolveURI));
				}
				
				// prepare return value
				ArrayList<ItemField> itemFields = new ArrayList<>();
				
				// Without a view, item IDs are parsed as basket item IDs. With a view, they are
				// parsed as view item IDs, so the same string may be rejected in one mode and
				// accepted in the other.
				if ( view == null ) {

					// prepare item IDs and items
					List<BItemId> itemIds = parseIdList(itemIdStrings, BItemId::fromString, "itemIds");
					List<IBasketItem> items = selectItems(basket, itemIds,getItemFieldsOptions);
						
					// finally put everything together
					for ( IBasketItem item : items )
						for ( IBasketColumn column : columns )							
							try {
								final ColumnId columnId = column.getId();
								String fieldData = item.getField(columnId, flags);
								// Empty field values are left out of the result, so a missing
								// item/column pair means the field is empty. URI resolution runs
								// only on non-empty values.
								if ( !fieldData.isEmpty() ) {
									if (resolveURI) 
										fieldData = tryResolveURI(context, column, fieldData);
									itemFields.add(new ItemField(item, columnId,  fieldData));
								}
								
							} catch (ArgumentException exc) {
								
								// this can't happen in the current context
								throw new AssertionError(exc);
								
							}
					
				}
				else {
						
					// prepare view item IDs and view items
					List<VItemId> itemIds = parseIdList(itemIdStrings, VItemId::fromString, "itemIds");
					List<IBasketViewItem> viewItems = selectItems(view, itemIds, getItemFieldsOptions);
					
					// finally put everything together
					for ( IBasketViewItem viewItem : viewItems )
						for ( IBasketColumn column : columns )
							try {
								
								final ColumnId columnId = column.getId();
								String fieldData = viewItem.getField(columnId, flags);
								if ( !fieldData.isEmpty() ) {
									if (resolveURI)
										fieldData = tryResolveURI(context, column, fieldData);
									itemFields.add(new ItemField(viewItem, columnId, fieldData));
								}
								
							} catch (ArgumentException exc) {
								
								// this can't happen in the current context
								throw new AssertionError(exc);
								
							}
					
				}
				
				return itemFields;
				
			} catch (ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			} catch (InconsistentStateException exc) {
				log(context).debug(exc);
				throw new BasketServiceFault(exc, "inconsistent basket state");
			}
		}
	}
	
	
	@WebMethod(operationName = "setItemFields")
	public void setItemFields(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "fields")
		final List<ItemField> fields
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId); ) {
			
			IBasket basket = context.getBasket();
			try {
				
				IBasketConfig basketConfig = (IBasketConfig) basket;
				
				// check the given fields
				try {
					// Each field checks its own shape first. An IllegalArgumentException from any
					// field aborts the call before any item or column lookup.
					fields.stream().forEach(ItemField::check);				
				} catch (IllegalArgumentException exc) {
					throw new BasketServiceFault(exc, "invalid argument");
				}	
				
				// validate item and column IDs, match field data
				for ( ItemField field : fields ) {
					
					// resolve item
					field._item = basket.getItem(field._itemId);
					
					// resolve column
					final IBasketColumn column = basketConfig.getColumn(field._columnId);
					// Builtin and read-only columns are rejected here, during validation, so that
					// the store loop below cannot fail on them halfway through the list.
					if (column.getColumnType() == ColumnType.Builtin)
						throw new BasketServiceFault("cannot set field of builtin column");
					if (column.isReadOnly())
						throw new BasketServiceFault("cannot set field of read-only column");
					// The validated form returned by the column replaces the submitted data, and
					// that replaced value is what gets stored. Missing data is validated as an
					// empty string.
					field.data = column.validateFieldData(Strings.gEnsureNonNull(field.data));
					
				}
				
				// store data
				try {
				
					// Writes start only after every field has resolved its item, passed the column
					// checks and had its data validated. A bad entry anywhere in the list
					// therefore leaves all items unchanged.
					for ( ItemField field : fields ) 
						field._item.setField(field._columnId, field.data, false);
					
				} catch (ArgumentException | ReadOnlyException exc) {
					
					// this can't happen since all errors were detected in the validation stage above
					throw new AssertionError(exc);
					
				}
				
			} catch (UnknownItemIdException exc) {
				throw new BasketServiceFault(exc, "unknown item id");
			} catch (ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			}
		}
	}
	
	
	@WebMethod(operationName = "resetItemFields")
	public void resetItemFields(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "itemIds")
		final List<String> itemIdStrings,
		@WebParam(name = "columnId")
		@XmlElement(required = true)
		final String columnIdString,
		@WebParam(name = "data")
		final String data,
		@WebParam(name = "options")
		final ItemSelectionOptions itemSelectionOptions
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId); ) {
			
			IBasket basket = context.getBasket();
			try {
				
				// validate column and item IDs				
				final List<BItemId> itemIds = parseIdList(itemIdStrings, BItemId::fromString, "itemIds");
				// Items are selected before the column ID is parsed, so an invalid item ID is
				// reported ahead of an invalid column ID.
				List<IBasketItem> items = selectItems(basket, itemIds, itemSelectionOptions);
				// A null column ID is passed on as an empty string so that parseId always receives
				// a string.
				final ColumnId columnId = parseId(Strings.gEnsureNonNull(columnIdString), ColumnId::fromString, "columnId");
				
				// store data
				String fieldData = Strings.gEnsureNonNull(data);
				// Items are written one at a time. A ReadOnlyException on a later item leaves the
				// earlier items already changed.
				for ( IBasketItem item : items )
					item.setField(columnId, fieldData, false);
				
			} catch (ReadOnlyException exc) {
				throw new BasketServiceFault(exc, "setting of new field value is prohibited");
			} catch (ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			} catch (InconsistentStateException exc) {
				log(context).debug(exc);
				throw new BasketServiceFault(exc, "inconsistent basket state");
			}

		}
		
	}


	@WebMethod(operationName = "oapGetArticleData")
	public WSOapArticleData oapGetArticleData(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "itemId")
		@XmlElement(required = true)
		final String itemId
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IProject project = context.getProject();
			// The item ID is parsed so that a malformed ID fails here. The OAP manager receives
			// the parsed ID's string form, not the raw argument.
			final BItemId id = parseId(itemId, BItemId::fromString, "itemId");
			return WSOapArticleData.convert(getOAPManager(project).getArticleData(id.toString()));
		}
	}


	@WebMethod(operationName = "oapGetInteractors")
	public List<WSOapInteractor> oapGetInteractors(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "itemId")
		@XmlElement(required = true)
		final String itemId,
		@WebParam(name = "interactorIds")
		final List<String> interactorIds,
		@WebParam(name = "dpr")
		final Float dpr
		)
	throws
	BasketServiceFault	
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IProject project = context.getProject();
			final BItemId id = parseId(itemId, BItemId::fromString, "itemId");
			DefaultOAPContext oapContext = new DefaultOAPContext(id.toString());
			// The DPR is set on the context only when the client sends one.
			if ( dpr != null )
				oapContext.setDPR(dpr);
			return WSOapInteractor.convert(new ConversionContext(this, project, oapContext), getOAPManager(project).getInteractors(oapContext, interactorIds));
			
		} catch (DataRegistrationException | OFMLException exc) {
			throw new BasketServiceFault(exc, "failed to access action data");
		}
	}


	@WebMethod(operationName = "oapGetActionData")
	public WSOapAction oapGetActionData(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "itemId")
		@XmlElement(required = true)
		final String itemId,
		@WebParam(name = "actionId")
		@XmlElement(required = true)
		final String actionId,
		@WebParam(name = "dpr")
		final Float dpr,
		@WebParam(name = "interactor")
		final String interactor
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
						
			final IProject project = context.getProject();
			final BItemId id = parseId(itemId, BItemId::fromString, "itemId");
			DefaultOAPContext oapContext = new DefaultOAPContext(id.toString());
			if ( dpr != null )
				oapContext.setDPR(dpr);
			// An empty interactor is treated the same as a missing one and leaves the context
			// unchanged.
			if ( !Strings.gIsNullOrEmpty(interactor) )
				oapContext.setInteractor(interactor);
			final Action action = getOAPManager(project).getActionData(oapContext, actionId);
			return WSOapAction.convert(new ConversionContext(this, project, oapContext), action);
			
		} catch (DataRegistrationException | OFMLException exc) {
			throw new BasketServiceFault(exc, "failed to access action data");		
		}
	}


	@WebMethod(operationName = "oapProcessActions")
	public List<WSOapActionResult> oapProcessActions(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "actionIds")
		final List<String> actionIds,
		@WebParam(name = "exec")
		final boolean exec,
		@WebParam(name = "context")
		@XmlElement(required = true)
		final WSOapActionContext wsActionContext
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IProject project = context.getProject();
			final ActionContext actionContext = WSOapActionContext.convert(wsActionContext);
			// A context that converts to null, or one without a self entry, is reported as a
			// missing argument before any action is processed.
			if ( actionContext == null )
				throw new ArgumentException("context", "argument missing");
			if ( actionContext.getSelf().isEmpty() )
				throw new ArgumentException("context.self", "argument missing");				
			
			// Actions are only executed when exec is true; the same list of action IDs is passed
			// either way.
			final List results = getOAPManager(project).processActions(actionIds, exec, actionContext);
			return WSOapActionResult.convert(new ConversionContext(this, project, actionContext), results);
			
		} catch (DataRegistrationException | OFMLException exc) {
			throw new BasketServiceFault(exc, "failed to access action data");
		} catch (ArgumentException | IllegalArgumentException exc) {
			throw new BasketServiceFault(exc, "invalid argument");
		}
	}


	@WebMethod(operationName = "oapSetClientCapabilities")
	public void oapSetClientCapabilities(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "capabilities")
		final List<UICapability> uiCapabilities		
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IProject project = context.getProject();
			// The capability list replaces the manager's UI capabilities as a whole set of flags.
			Flags flags = new Flags(uiCapabilities);
			getOAPManager(project).setUICapabilities(flags);
			
		}		
	}
	
	
	@WebMethod(operationName = "oapFinishPreConfiguration")
	public void oapFinishPreConfiguration(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		String sessionId,
		@WebParam (name = "itemId")
		@XmlElement(required = true)
		String itemId,
		@WebParam (name = "cancel")
		boolean cancel
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IProject project = context.getProject();
			final BItemId id = parseId(itemId, BItemId::fromString, "itemId");
			DefaultOAPContext oapContext = new DefaultOAPContext(id.toString());
			// The pre-configuration of the item is finished, or cancelled when cancel is true. OAP
			// failures become a fault.
			getOAPManager(project).finishPreConfiguration(oapContext, cancel);
			
		} catch ( OAPException exc ) {
			throw new BasketServiceFault(exc, "termination of pre-confiugration failed");
		}
	}
	
	@WebMethod(operationName = "getArticleRenderingSetup")
	public RenderingSetup getArticleRenderingSetup(
		@WebParam(name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam(name = "catalogId")
		@XmlElement(required = true)
		final String catalogIdStr,
		@WebParam(name = "manuId")
		@XmlElement(required = true)
		final String manuId,
		@WebParam(name = "seriesId")
		@XmlElement(required = true)
		final String seriesId,
		@WebParam(name = "baseArtNr")
		@XmlElement(required = true)
		final String numbering,
		@WebParam(name = "ofmlVarCode")
		final String ofmlVarCode,
		@WebParam(name = "viewId")
		List<String> viewIds
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IRenderingSetupManager rsMngr = context.getProject().getStartupConfig().getRenderingSetupManager();
			// Without a rendering setup manager the call returns null before any argument is
			// validated. In that case invalid IDs are not reported.
			if ( rsMngr == null )
				return null;
			
			CatalogId catalogId = parseCatalogId(catalogIdStr, "catalogId");
			if ( !IDCheck.isValidManufacturerId(manuId) )
				throw new ArgumentException("manuId", "invalid manufacturer ID");
			if ( !IDCheck.isValidSeriesId(seriesId) )
				throw new ArgumentException("seriesId", "invalid series ID");
			// Only the article number is checked for emptiness. The manufacturer and series IDs go
			// through IDCheck instead.
			if ( numbering.isEmpty() )
				throw new ArgumentException("baseArtNr", "article number must not be empty");
			// A missing OFML variant code is looked up as an empty string.
			final String ofmlVC = Strings.gEnsureNonNull(ofmlVarCode);
			// With no view IDs given, exactly one lookup is made, with an empty view ID.
			if ( viewIds.isEmpty() )
				viewIds = Immutable.singletonList("");
			
			// the first view with a rendering setup wins
			for ( String viewId : viewIds ) {
				RenderingSetup rs = rsMngr.lookup(catalogId, manuId, seriesId, numbering, ofmlVC, viewId);
				if ( rs != null )
					return rs;
			}
			
			// Null also results when no listed view has a rendering setup.
			return null;
			
		} catch ( ArgumentException exc ) {
			throw new BasketServiceFault(exc, "invalid argument");
		}
	}
	
	
	@WebMethod(operationName = "tmGetTable")
	public WSTxtMngTable tmGetTable(
		@WebParam (name = "sessionId")
		@XmlElement(required = true)
		String sessionId,
		@WebParam (name = "viewId")
		@XmlElement(required = false)
		final String viewId,
		@WebParam (name = "itemId")
		@XmlElement(required = false)
		final String itemId
		)
	throws
	BasketServiceFault
	{		
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IBasket basket = context.getBasket();
			try {
																
				// validate viewId, itemId
				Object textMngrObj = getTextManagerObject(basket, viewId, itemId);
				
				// get text manager
				ITextManager txtMngr = getTextManager(basket, textMngrObj);

				// get UI languages
				LanguageList uiLangs = context.session.getLocale().getUILanguages().withDefault();
				
				// create table
				return new WSTxtMngTable(txtMngr, textMngrObj, uiLangs);
				
			} catch (UnknownItemIdException exc) {
				throw new BasketServiceFault(exc, "unknown item id");
			} catch (InconsistentStateException exc) {
				log(context).debug(exc);
				throw new BasketServiceFault(exc, "inconsistent basket state");
			}
	
		}

	}
	
	
	@WebMethod(operationName = "tmGetText")
	public List<WSTxtMngRow> tmGetText(
		@WebParam (name = "sessionId")
		@XmlElement(required = true)
		String sessionId,
		@WebParam (name = "viewId")
		@XmlElement(required = false)
		final String viewId,
		@WebParam (name = "itemId")
		@XmlElement(required = false)
		final String itemId,
		@WebParam (name = "allLanguages")
		@XmlElement(required = true)
		final boolean allLanguages,
		@WebParam (name = "enableLangTags")
		@XmlElement(required = false)
		final Boolean enableLangTags
		)
	throws
	BasketServiceFault
	{

		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			final IProject project = context.getProject();
			final IBasket basket = context.getBasket();
			try {
				
				// validate viewId, itemId
				Object textMngrObj = getTextManagerObject(basket, viewId, itemId);
				
				// get text manager
				ITextManager txtMngr = getTextManager(basket, textMngrObj);
	
				// get language mode and languages
				final TextManagerOptions tmOpts;
				// For all languages, the language list is empty and the mode is either LangTag or
				// Alpha2. Otherwise the mode is Single, using the project's effective languages
				// plus the default.
				if (allLanguages) {
					// A null enableLangTags counts as false and selects Alpha2.
					final TMLanguageMode langMode = Boolean.TRUE.equals(enableLangTags) ? TMLanguageMode.LangTag : TMLanguageMode.Alpha2; 
					final LanguageList languages = LanguageList.EMPTY;
	
					tmOpts = new TextManagerOptions() {
						@Override
						public Optional<TextFormat> getTextFormat() {
							return Optional.empty();
						}
						@Override
						public boolean getPreservePlainText() {
							return false;
						}
						@Override
						public TMLanguageMode getLanguageMode() {
							return langMode;
						}
						@Override
						public LanguageList getLanguages() {
							return languages;
						}						
						@Override
						public TMProductTextMode getProductTextMode() {
							return TMProductTextMode.ProductDataText;
						}
					};
					
				}
				else {
					
					final TMLanguageMode langMode = TMLanguageMode.Single;
					final LanguageList languages = project.getEffectiveLanguages().withDefault();
					
					tmOpts = new TextManagerOptions() {
						@Override
						public Optional<TextFormat> getTextFormat() {
							return Optional.empty();
						}
						@Override
						public boolean getPreservePlainText() {
							return false;
						}
						@Override
						public TMLanguageMode getLanguageMode() {
							return langMode;
						}
						@Override
						public LanguageList getLanguages() {
							return languages;
						}
						@Override
						public TMProductTextMode getProductTextMode() {
							return TMProductTextMode.ProductDataText;
						}
					};
					
				}
				
				return getTextManagerRows(context, textMngrObj, txtMngr, tmOpts);
				
			} catch (UnknownItemIdException exc) {
				throw new BasketServiceFault(exc, "unknown item id");
			} catch (InconsistentStateException exc) {
				log(context).debug(exc);
				throw new BasketServiceFault(exc, "inconsistent basket state");
			} 

		}

	}
	
	
	@WebMethod(operationName = "tmGetText2")
	public List<WSTxtMngItem> tmGetText2(
		@WebParam (name = "sessionId")
		@XmlElement(required = true)
		final String sessionId,
		@WebParam (name = "itemIds")
		final List<String> itemIds,
		@WebParam (name = "options")
		final TMGetTextOptions tmGetTextOptions
		)
	throws
	BasketServiceFault
	{
		try ( CallContext context = acquireCallContext(sessionId) ) {
			
			IBasket basket = context.getBasket();
			try {
				
				// validate options
				TMGetTextOptions opts = TMGetTextOptions.validate(context, tmGetTextOptions);
				
				List<WSTxtMngItem> tMgrTexts = new ArrayList<>();
				// The view is chosen from the validated options, and that choice decides whether
				// item IDs below are basket or view IDs.
				final IBasketView view = getView(basket, opts);
				// An empty item list means the whole view, or the whole basket if no view is
				// selected. It yields a single entry with a null item ID.
				if ( itemIds.isEmpty() ) {
					
					/* 
					 * -------------------------------------------------------
					 * the whole basket/view
					 * -------------------------------------------------------
					 */
					
					tMgrTexts.add(tmGetTextItem(
						context,
						basket,
						null, 
						view != null ? view : basket, 
						opts
					));
					
				}				
				else if ( view == null ) {
					
					/*
					 * -------------------------------------------------------
					 * items of basket
					 * -------------------------------------------------------
					 */
					
					List<BItemId> bItemIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
					// Items are selected with the validated options, not the raw ones, so their
					// defaults apply to the selection as well.
					List<IBasketItem> items = selectItems(basket, bItemIds, opts);
					for ( IBasketItem item : items )
						tMgrTexts.add(tmGetTextItem(
							context,
							basket,
							item.getItemId(), 
							item, 
							opts
						));
					
				}					
				else {

					/*
					 * -------------------------------------------------------
					 * items of view
					 * -------------------------------------------------------
					 */
					
					List<VItemId> vItemIds = parseIdList(itemIds, VItemId::fromString, "itemIds");
					List<IBasketViewItem> viewItems = selectItems(view, vItemIds, opts);					
					for ( IBasketViewItem item : viewItems )
						tMgrTexts.add(tmGetTextItem(
							context,
							basket,
							item.getItemId(), 
							item, 
							opts
						));
					
				}
				
				return tMgrTexts;
				
			} catch (ArgumentException exc) {
				throw new BasketServiceFault(exc, "invalid argument");
			} catch (InconsistentStateException exc) {
				log(context).debug(exc);
				throw new BasketServiceFault(exc, "inconsistent basket state");
			}
			
		}
	}



}
