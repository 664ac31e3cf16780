package egr.eai.impl.ws.basket;
import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketException;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestCollisionException;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetPropDefFlag;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IAddTextViewItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.INotificationContext;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.IPropertySupport;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.ITextManager;
import egr.eai.basket.IdBase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleFlag;
import egr.eai.basket.InsertArticleOptions;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.ItemType;
import egr.eai.basket.MergeMode;
import egr.eai.basket.MoveItemsResult;
import egr.eai.basket.OperationMode;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.tax.IBasketTaxCategory;
import egr.eai.basket.tax.IBasketTaxConfiguration;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.TaxInfoKey;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogFormatter;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.DefaultOAPContext;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oi.PlanningDirection;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.SpatialPlanningDirection;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.product.oap.ActionContext;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.oap.UICapability;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.product.ofml.IPropDef;
import egr.eai.project.IPEContainer;
import egr.eai.project.IProject;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.TextFormat;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.BasketWebServiceFactory;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageTags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Predicates;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import org.w3c.dom.Element;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;


/**
 * SOAP endpoint "Basket". Each web method opens a CallContext for the session in
 * try-with-resources, so the context is closed on every return and every fault. Library exceptions
 * are rethrown as BasketServiceFault with a short text, and only the inconsistent-state and
 * unexpected cases are also logged at debug level. Exceptions that cannot occur in the given state
 * become AssertionError.
 * <p>
 * The operations cover items, images, media, languages and currencies, calculation lines, tax
 * configuration, tax information and set articles.
 * <p>
 * name, targetNamespace and serviceName make up the published JAX-WS contract. Changing them
 * changes the WSDL that clients are bound to.
 */
@WebService(name = "Basket",
            targetNamespace = "http://basket.ws.eai.egr/",
            serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {
   /** Logging stack base. */
   static { LogFormatter.addStackBase(BasketWebService.class); }

   /**
    * Group calculation flags excluding inactive items: fixed flags for operations that take
    * ItemSelectionOptions, which carry no flags. Operations that take CondGroupSelectionOptions
    * pass the flags from their validated options instead.
    */
   private static final Flags<GroupCalculationFlag> EXCL_INACTIVE_ITEMS = GroupCalculationFlag.ExcludeInactiveItems.flags();

   /**
    * Largest decimal value handled for XML schema decimals: clamp value for xsDecimal when a value
    * has more than 18 integer digits; it is stored positive and negated there for negative inputs.
    */
   private static final BigDecimal s_maxXSDecimal = new BigDecimal(999999999999999999L);

   /**
    * Context for web method invocation, injected per request by the JAX-WS runtime. Its message
    * context is needed to build the download URL returned by copy.
    */
   @Resource private WebServiceContext m_wsContext;

   /** OFML data server. */
   private final OFMLDataServer m_dataServer;

   /**
    * Simple HTTP server. May be null. Image and geometry getters then answer with empty results
    * instead of faults.
    */
   private final SimpleHttpServer m_httpServer;

   /** Material dir cache. */
   private final MaterialDirCache m_matDirCache;

   /** Flag indicating whether return of price info is enabled. */
   private Boolean m_returnPriceInfoEnabled;

   /** Flag indicating whether support for application specific data is enabled. */
   private Boolean m_appDataSupportEnabled;

   /**
    * Not to be used; always throws.
    */
   public BasketWebService() { throw new UnsupportedOperationException(); }

   /**
    * Constructor.
    * @param app application framework
    * @param throttle the 'throughput throttle' for run time throughput limiting
    * @param sessionManager session manager
    * @param dataServer data server
    * @param httpServer simple HTTP server
    */
   private BasketWebService(IApplication app, IThroughputThrottle throttle, ISessionManager sessionManager, OFMLDataServer dataServer, SimpleHttpServer httpServer) {
      super(app, throttle, sessionManager);
      m_dataServer = dataServer;
      m_httpServer = httpServer;
      // The material dir cache is built per service instance from the application.
      m_matDirCache = new MaterialDirCache(app);
   }

   @WebMethod(operationName = "getTopFolderId")
   @XmlElement(required = true)
   public String getTopFolderId(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "viewId")    @XmlElement(required = false) String viewId) throws BasketServiceFault
   {
      // Without a view the basket's own top folder is returned.
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final IBasketView view = getView(basket, viewId);
         if (view != null) {
            return view.getTopFolderId().toString();
         }
         else {
            return basket.getTopFolderId().toString();
         }
      }
   }

   @WebMethod(operationName = "getFatherId")
   @XmlElement(required = true)
   public String getFatherId(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemId")    @XmlElement(required = true) String itemId,
      @WebParam(name = "viewId")    @XmlElement(required = false) String viewId) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         try {
            final IBasketView view = getView(basket, viewId);
            if (view != null) {
               return view.getFatherId(parseId(itemId, VItemId::fromString, "itemId")).toString();
            }
            else {
               // Without a view the basket lookup is called with null as its first argument.
               return basket.getFatherId(null, parseId(itemId, BItemId::fromString, "itemId")).toString();
            }
         }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InconsistentStateException ex) {
            // Only inconsistent-state failures are logged. An unknown id is a caller error and is
            // reported without logging.
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
      }
   }

   @WebMethod(operationName = "getSubItemIds")
   public List<String> getSubItemIds(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemId")    @XmlElement(required = true) String itemId,
      @WebParam(name = "viewId")    @XmlElement(required = false) String viewId) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         try {
            final IBasketView view = getView(basket, viewId);
            if (view != null) {
               // Ids are returned as strings via IdBase::toString in an immutable list.
               return Immutable.map(view.getSubItemIds(parseId(itemId, VItemId::fromString, "itemId")), IdBase::toString);
            }
            else {
               return Immutable.map(basket.getSubItemIds(null, parseId(itemId, BItemId::fromString, "itemId")), IdBase::toString);
            }
         }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
      }
   }

   @WebMethod(operationName = "getAllItems")
   @XmlElement(required = true)
   public List<BasketItem> getAllItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)  String sessionId,
      @WebParam(name = "itemIds")                                 List<String> itemIds,
      @WebParam(name = "options")                                 GetAllItemsOptions options) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final List<BasketItem> allItems;
         final IBasket basket = context.getBasket();
         try {
            // The view is chosen from the options, and the id type follows it: VItemId for a view,
            // BItemId for the basket itself.
            final IBasketView view = getView(basket, options);
            if (view == null) {
               allItems = getAllItems(context, basket, itemIds, options);
            }
            else {
               allItems = getAllItems(context, view, itemIds, options);
            }
         }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         return allItems;
      }
   }

   private List<BasketItem> getAllItems(CallContext context, IBasket basket,
                                        List<String> itemIds, GetAllItemsOptions options) throws BasketServiceFault, InconsistentStateException {
      final Collection<IBasketItem> items = selectItems(basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), options);
      final ILogger logger = log(context);
      final LanguageList planningLanguages = getProductDataLanguages(basket);
      // The basket path accepts absent options and falls back to BasketItemOptions.DEFAULT.
      final BasketItemOptions basketItemOptions = options != null ? options : BasketItemOptions.DEFAULT;
      final List<BasketItem> allItems = new ArrayList<>();
      for (final IBasketItem item : items) {
         allItems.add(new BasketItem(logger, item, planningLanguages, basketItemOptions));
      }
      return allItems;
   }

   /**
    * Options are checked only by assert, so without assertions enabled a null here is not caught.
    * This overload relies on the caller reaching it only with a non-null view.
    */
   private List<BasketItem> getAllItems(CallContext context, IBasketView view,
                                        List<String> itemIds, GetAllItemsOptions options) throws BasketServiceFault, InconsistentStateException {
      assert options != null;
      final Collection<IBasketViewItem> items = selectItems(view, parseIdList(itemIds, VItemId::fromString, "itemIds"), options);
      final ILogger logger = log(context);
      final LanguageList planningLanguages = getProductDataLanguages(view.getBasket());
      final List<BasketItem> allItems = new ArrayList<>();
      for (final IBasketViewItem item : items) {
         allItems.add(new BasketItem(logger, view, item, planningLanguages, options));
      }
      return allItems;
   }

   /**
    * Inserts an article obtained from the OCD database.
    *
    * @param sessionId session identifier
    * @param fatherId id of father item, may be NullItemId for top folder
    * @param beforeId id of folder entry before which item is to be inserted or NullItemId for insertion at end
    * @param insertInfo information about the article to insert
    * @return id of inserted item
    */
   @WebMethod(exclude = true)
   @XmlElement(required = true)
   public String insertOCDArticle(
      @WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
      @WebParam(name = "fatherId")   @XmlElement(required = true) String fatherId,
      @WebParam(name = "beforeId")   @XmlElement(required = true) String beforeId,
      @WebParam(name = "insertInfo") @XmlElement(required = true)  WSInsertInfo insertInfo) throws BasketServiceFault
   {
      // Excluded from the WSDL by exclude = true, so it is reachable only as a Java call, not as a
      // SOAP operation.
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final BItemId parsedFatherId = parseId(fatherId, BItemId::fromString, "fatherId");
         final BItemId parsedBeforeId = parseId(beforeId, BItemId::fromString, "beforeId");
         final InsertInfo convertedInsertInfo = wsToBasketInsertInfo(context, insertInfo);
         // Ids and insert info are parsed before the throttle is started, so bad input faults
         // without touching it. startOperation sits outside the try so that stopOperation in
         // finally runs only when the start succeeded, keeping start and stop calls paired.
         m_throttle.startOperation();
         try {
            // A null father id stands for the top folder of the basket. The before id is passed
            // through unchanged, with a null id meaning insertion at the end.
            final BItemId actualFatherId = parsedFatherId.isNull() ? basket.getTopFolderId() : parsedFatherId;
            final BItemId itemId = basket.insertOCDArticle(actualFatherId, parsedBeforeId, convertedInsertInfo);
            return itemId.toString();
         }
         catch (FeatureNotEnabledException ex) {
            // The fault carries only the exception's message, not the exception as cause.
            throw new BasketServiceFault(ex.getMessage());
         }
         catch (DataRegistrationException | ArticleDataNotFoundException ex) { throw new BasketServiceFault(ex, "article data not found"); }
         catch (NoDatabaseException | DataNotFoundException ex) { throw new BasketServiceFault(ex, "OCD data for article not found"); }
         catch (DataProcessingException ex) { throw new BasketServiceFault(ex, "processing of OCD product data failed"); }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InvalidInsertPositionException ex) { throw new BasketServiceFault(ex, "invalid insert position"); }
         catch (InvalidVariantCodeException | ArgumentException ex) { throw new BasketServiceFault(ex, "invalid argument"); }
         catch (DatabaseException ex) { throw new BasketServiceFault(ex, "insert article failed"); }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         finally {
            m_throttle.stopOperation();
         }
      }
   }

   /**
    * Inserts an OFML article into the basket.
    *
    * @param sessionId session identifier
    * @param fatherId id of father item, may be NullItemId for top folder
    * @param beforeId id of folder entry before which item is to be inserted or NullItemId for insertion at end
    * @param insertInfo information about the article to insert
    * @param options additional insert article options (may be null)
    * @return id of inserted item
    */
   @WebMethod(operationName = "insertOFMLArticle")
   @XmlElement(required = true)
   public String insertOFMLArticle(
      @WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
      @WebParam(name = "fatherId")   @XmlElement(required = true)  String fatherId,
      @WebParam(name = "beforeId")   @XmlElement(required = true)  String beforeId,
      @WebParam(name = "insertInfo") @XmlElement(required = true)  WSInsertInfo insertInfo,
      @WebParam(name = "options")                                  WSInsertArticleOptions options) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final BItemId parsedFatherId = parseId(fatherId, BItemId::fromString, "fatherId");
         final BItemId parsedBeforeId = parseId(beforeId, BItemId::fromString, "beforeId");
         final InsertInfo convertedInsertInfo = wsToBasketInsertInfo(context, insertInfo);
         // Parsing and conversion stay ahead of startOperation for the same reason as in
         // insertOCDArticle: a bad argument must not leave the throttle started.
         m_throttle.startOperation();
         try {
            final BItemId actualFatherId = parsedFatherId.isNull() ? basket.getTopFolderId() : parsedFatherId;
            final InsertArticleOptions insertArticleOptions = new InsertArticleOptions();
            // These defaults apply when options are null or the corresponding direction field is
            // null.
            SpatialPlanningDirection spatialDirection = SpatialPlanningDirection.Horizontal;
            PlanningDirection planningDirection = PlanningDirection.Right_Front;
            Flags<InsertArticleFlag> flags = Flags.empty();
            // MetaType is set unless noComplexType is explicitly TRUE. Null options or a null or
            // false noComplexType keep it.
            if (options == null || !Boolean.TRUE.equals(options.noComplexType)) {
               flags = flags.set(InsertArticleFlag.MetaType);
            }
            if (options != null) {
               flags = flags.or(AttachmentMode.convert(options.attachmentMode));
               if (options.spatialPlanningDirection != null) {
                  spatialDirection = options.spatialPlanningDirection;
               }
               if (options.planarPlanningDirection != null) {
                  planningDirection = options.planarPlanningDirection;
               }
               if (options.attachPoint != null) {
                  insertArticleOptions.setAttachPoint(options.attachPoint);
               }
            }
            // Direction flags are always added, so the defaults Horizontal and Right_Front take
            // effect even without options.
            flags = flags.or(InsertArticleFlag.toFlags(spatialDirection));
            flags = flags.or(InsertArticleFlag.toFlags(planningDirection));
            if (options != null) {
               // Only an explicit TRUE sets StrictVarCode or Migrate; null counts as false.
               if (Boolean.TRUE.equals(options.strictVarCode)) {
                  flags = flags.set(InsertArticleFlag.StrictVarCode);
               }
               if (Boolean.TRUE.equals(options.migrate)) {
                  flags = flags.set(InsertArticleFlag.Migrate);
               }
            }
            // Flags are stored only after every option has contributed, since Flags values are
            // combined by reassignment.
            insertArticleOptions.setFlags(flags);
            if (options != null) {
               // The pre-configuration action id is passed on as given, including null.
               insertArticleOptions.setPreConfigurationActionId(options.preConfigurationActionId);
            }
            final BItemId itemId = basket.insertOFMLArticle(actualFatherId, parsedBeforeId, convertedInsertInfo, insertArticleOptions);
            return itemId.toString();
         }
         catch (FeatureNotEnabledException ex) {
            throw new BasketServiceFault(ex.getMessage());
         }
         catch (DataRegistrationException | ArticleDataNotFoundException ex) { throw new BasketServiceFault(ex, "article data not found (%s)", insertInfo); }
         catch (ArticleMigrationRequiredException ex) { throw new BasketServiceFault(ex, "article migration required (%s)", insertInfo); }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InvalidInsertPositionException ex) { throw new BasketServiceFault(ex, "invalid insert position"); }
         catch (IllegalArgumentException | ArgumentException ex) { throw new BasketServiceFault(ex, "invalid argument"); }
         catch (NoInsertPositionFoundException ex) { throw new BasketServiceFault(ex, "no insert position found"); }
         catch (OFMLRuntimeError ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "insert article failed (%s)", insertInfo);
         }
         catch (DatabaseException | OFMLException | ArticleInstantiationException ex) {
            throw new BasketServiceFault(ex, "insert article failed (%s)", insertInfo);
         }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         finally {
            m_throttle.stopOperation();
         }
      }
   }

   @WebMethod(operationName = "insertUserArticle")
   @XmlElement(required = true)
   public String insertUserArticle(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "fatherId")  @XmlElement(required = true)  String fatherId,
      @WebParam(name = "beforeId")  @XmlElement(required = true)  String beforeId,
      @WebParam(name = "shortText") @XmlElement(required = true) WSDisplayText shortText) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final BItemId parsedFatherId = parseId(fatherId, BItemId::fromString, "fatherId");
         final BItemId parsedBeforeId = parseId(beforeId, BItemId::fromString, "beforeId");
         m_throttle.startOperation();
         try {
            final BItemId actualFatherId = parsedFatherId.isNull() ? basket.getTopFolderId() : parsedFatherId;
            // The web parameter name is handed to toPMLText, as with parseId, so conversion errors
            // can name the offending argument.
            final BItemId itemId = basket.insertUserArticle(actualFatherId, parsedBeforeId, shortText.toPMLText("shortText"));
            return itemId.toString();
         }
         catch (FeatureNotEnabledException ex) {
            throw new BasketServiceFault(ex.getMessage());
         }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InvalidInsertPositionException ex) { throw new BasketServiceFault(ex, "invalid insert position"); }
         catch (ArgumentException ex) { throw new BasketServiceFault(ex, "invalid argument"); }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         finally {
            m_throttle.stopOperation();
         }
      }
   }

   @WebMethod(operationName = "insertFolder")
   @XmlElement(required = true)
   public String insertFolder(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "fatherId")  @XmlElement(required = true)  String fatherId,
      @WebParam(name = "beforeId")  @XmlElement(required = true)  String beforeId,
      @WebParam(name = "name")      @XmlElement(required = true) WSDisplayText name) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final BItemId parsedFatherId = parseId(fatherId, BItemId::fromString, "fatherId");
         final BItemId parsedBeforeId = parseId(beforeId, BItemId::fromString, "beforeId");
         m_throttle.startOperation();
         try {
            final BItemId actualFatherId = parsedFatherId.isNull() ? basket.getTopFolderId() : parsedFatherId;
            final BItemId itemId = basket.insertFolder(actualFatherId, parsedBeforeId, name.toPMLText("name"));
            return itemId.toString();
         }
         catch (FeatureNotEnabledException ex) {
            throw new BasketServiceFault(ex.getMessage());
         }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InvalidInsertPositionException ex) { throw new BasketServiceFault(ex, "invalid insert position"); }
         catch (ArgumentException ex) { throw new BasketServiceFault(ex, "invalid argument"); }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         finally {
            m_throttle.stopOperation();
         }
      }
   }

   @WebMethod(operationName = "insertTextItem")
   @XmlElement(required = true)
   public String insertTextItem(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "fatherId")  @XmlElement(required = true)  String fatherId,
      @WebParam(name = "beforeId")  @XmlElement(required = true)  String beforeId,
      @WebParam(name = "text")      @XmlElement(required = true) WSDisplayText text) throws BasketServiceFault
   {
      try (CallContext context = acquireCallContext(sessionId)) {
         final IBasket basket = context.getBasket();
         final BItemId parsedFatherId = parseId(fatherId, BItemId::fromString, "fatherId");
         final BItemId parsedBeforeId = parseId(beforeId, BItemId::fromString, "beforeId");
         m_throttle.startOperation();
         try {
            final BItemId actualFatherId = parsedFatherId.isNull() ? basket.getTopFolderId() : parsedFatherId;
            final BItemId itemId = basket.insertAddText(actualFatherId, parsedBeforeId, text.toPMLText("text"));
            return itemId.toString();
         }
         catch (FeatureNotEnabledException ex) {
            throw new BasketServiceFault(ex.getMessage());
         }
         catch (UnknownItemIdException ex) { throw new BasketServiceFault(ex, "unknown item id"); }
         catch (InvalidInsertPositionException ex) { throw new BasketServiceFault(ex, "invalid insert position"); }
         catch (ArgumentException ex) { throw new BasketServiceFault(ex, "invalid argument"); }
         catch (InconsistentStateException ex) {
            log(context).debug(ex);
            throw new BasketServiceFault(ex, "inconsistent basket state");
         }
         finally {
            m_throttle.stopOperation();
         }
      }
   }

   /**
    * Executes a number of insert tasks in one call.
    * @param sessionId session identifier
    * @param tasks list of insert tasks
    * @param options options of the batch insert operation
    * @return list with results of the respective operations
    */
   @WebMethod(operationName = "batchInsert")
   public List<WSInsertTaskResult> batchInsert(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "tasks")                                  List<WSInsertTask> tasks,
      @WebParam(name = "options")                                WSBatchInsertOptions options) throws BasketServiceFault
   {
      // The outer try also covers ArgumentException from options validation and job handling,
      // reporting it as "invalid argument" after the call context has been closed.
      try {
         try (CallContext context = acquireCallContext(sessionId)) {
            // Options are validated and normalized once, before any job is added.
            final WSBatchInsertOptions normalizedOptions = WSBatchInsertOptions.validate(options);
            final BatchInsertOperation<BasketServiceFault> operation = new BatchInsertOperation<>(m_throttle, context, normalizedOptions) {
               @Override
               protected BasketServiceFault newFault(FaultKind kind, Throwable cause) {
                  // Only unexpected fault kinds are logged, as with InconsistentStateException in
                  // the single-item methods.
                  if (kind.isUnexpected()) {
                     BasketWebService.this.log(context).debug(cause);
                  }
                  final String text = kind.getMessage();
                  // An empty kind message yields a fault carrying only the cause's message and no
                  // cause, matching how FeatureNotEnabledException is passed on elsewhere.
                  return text.isEmpty() ? new BasketServiceFault(cause.getMessage()) : new BasketServiceFault(cause, text);
               }
            };
            // The price info setting must be set before jobs are added and executed.
            operation.setPriceInfoEnabled(isReturnOfPriceInfoEnabled(context));
            // iter.previousIndex() right after next() is the index of the task just returned, so
            // each job carries its position in the request list. For example, the third task is
            // added with index 2.
            final ListIterator<WSInsertTask> iter = tasks.listIterator();
            while (iter.hasNext()) {
               operation.addJob(iter.next(), iter.previousIndex());
            }
            operation.executeJobs();
            return operation.<WSInsertTaskResult>getResults(WSInsertTaskResult::new);
         }
      }
      catch (ArgumentException ex) {
         throw new BasketServiceFault(ex, "invalid argument");
      }
   }

  @WebMethod(operationName = "deleteItems")
  public void deleteItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      DeleteItemsOptions options)
          throws BasketServiceFault {
    // The call context is closed on every path, including when a fault is thrown.
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        List<IBasketItem> items = selectItems(
            basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), options);
        // Deletion works on the ids of the selected items, not on the raw ids passed in, so the
        // selection rules of selectItems apply.
        List<BItemId> ids = Immutable.map(items, IBasketItem::getItemId);
        // Collapsed set article parts are always included. Sub-articles are added only when
        // options.subArticles is explicitly true; a null flag or missing options counts as false.
        Flags opMode = new Flags(OperationMode.CollapsedSetArticleParts);
        if (options != null && Boolean.TRUE.equals(options.subArticles)) {
          opMode = opMode.set(OperationMode.SubArticles);
        }
        basket.deleteItems(ids, opMode);
      } catch (UnknownItemIdException | OFMLException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "failed to delete items");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "copy")
  @XmlElement(required = true)
  public String copy(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "opMode")
      WSOperationMode opMode,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      CopyOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      // A missing options element is replaced by defaults, so the getters below can be called
      // without null checks.
      if (options == null) options = new CopyOptions();
      try {
        List<BItemId> ids = parseIdList(itemIds, BItemId::fromString, "itemIds");
        Flags flags = WSOperationMode.convert(opMode);
        BasketCopyOptions copyOptions = options.toBasketCopyOptions();
        boolean cut = options.cut();
        // The third argument is true for a copy and false for a cut. The returned map of new
        // parents is passed on to the writers.
        Map<BItemId, List<BItemId>> newParents = basket.prepareForCutOrCopy(
            ids, flags, !cut);
        // With an empty uri, the OBX data is written to a file on this server, and the caller gets
        // an HTTP URL for it that accepts GET, HEAD and DELETE. Otherwise it is written to the
        // given URI and an empty string is returned.
        if (uri.isEmpty()) {
          Path path = copyItems(ctx, basket, newParents, copyOptions, options.getSuffix(), cut);
          return toString(m_httpServer.getHttpURL(
              m_wsContext.getMessageContext(), path, "", RequestMethod.GET_HEAD_DELETE));
        } else {
          copyItems(ctx, basket, newParents, copyOptions, new URI(uri), options.overwrite(), cut);
          return "";
        }
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
        throw new BasketServiceFault(ex, "invalid encoding");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException | ArgumentException | InvalidItemTypeException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to write OBX stream");
      } catch (OFMLRuntimeError ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "failed to delete OFML objects of copied items");
      } catch (OFMLException ex) {
        // OFMLException is expected here only when cutting, since copying does not delete the
        // items' OFML objects.
        assert options.cut();
        throw new BasketServiceFault(ex, "failed to delete OFML objects of copied items");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "paste")
  public List<String> paste(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      PasteOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        BItemId fid = parseId(fatherId, BItemId::fromString, "fatherId");
        BItemId bid = parseId(beforeId, BItemId::fromString, "beforeId");
        URI obxURI = new URI(uri);
        List<BItemId> ids;
        // The stream is closed right after pasting, whether the paste succeeds or throws.
        try (InputStream is = Files.newInputStream(ctx.session.getFilePath(obxURI, FileAccessMode.READ))) {
          // A null father id means the top folder.
          if (fid.isNull()) fid = basket.getTopFolderId();
          ids = basket.paste(fid, bid, is, PasteOptions.convert(options));
        }
        // The returned strings keep the order of the ids that paste returns.
        ArrayList<String> strings = new ArrayList<>(ids.size());
        for (BItemId id : ids) {
          strings.add(id.toString());
        }
        return strings;
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex, ex.getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid insert position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException ex) {
        throw new BasketServiceFault(ex, "invalid URI");
      } catch (AccessDeniedException ex) {
        throw new BasketServiceFault(ex, "OBX stream access denied");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to open OBX stream");
      } catch (XMLStreamException ex) {
        throw new BasketServiceFault(ex, "invalid OBX stream");
      } catch (XMLSchemaException ex) {
        throw new BasketServiceFault(ex, "invalid OBX data");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent data in OBX stream");
      }
    }
  }

  @WebMethod(operationName = "pasteContainer")
  public PasteContainerResult pasteContainer(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "uri") @XmlElement(required = true)
      String uri,
      @WebParam(name = "options")
      PasteContainerOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IProject proj = ctx.getProject();
      IBasket basket = ctx.getBasket();
      try {
        BItemId fid = parseId(fatherId, BItemId::fromString, "fatherId");
        BItemId bid = parseId(beforeId, BItemId::fromString, "beforeId");
        URI pecURI = new URI(uri);
        List<BasketItem> bItems;
        List<String> origIds;
        List<String> geoURIs;
        String sceneURI;
        // The container is closed once the result lists are built. That is why all URIs are turned
        // into strings inside this block.
        try (IPEContainer pec = proj.loadPEContainer(ctx.session.getFilePath(pecURI, FileAccessMode.READ))) {
          Flags flags = PasteOptions.convert(options);
          boolean returnOriginalIds = flags.isSet(PasteFlag.ReturnOriginalItemIds);
          boolean noGeometries = flags.isSet(PasteFlag.IgnoreComposableGeometries);
          // Resources are imported before the OBX stream is pasted, and only if composable
          // geometries are wanted. With IgnoreComposableGeometries set, no geometry or scene URIs
          // are looked up later either.
          if (!noGeometries) {
            pec.importResources();
          }
          List<BItemId> pastedIds;
          // A container without an OBX stream gives an empty result. In that case the basket is
          // left unchanged and fatherId is never resolved.
          if (!pec.hasOBX()) {
            pastedIds = Immutable.emptyList();
          } else {
            try (InputStream is = pec.getOBXStream()) {
              // A null father id means the top folder. It is resolved only once the stream is
              // open.
              if (fid.isNull()) fid = basket.getTopFolderId();
              pastedIds = basket.paste(fid, bid, is, flags);
            }
          }
          // with original ids requested, pasted and original ids alternate in the result
          int resultSize = pastedIds.size();
          if (returnOriginalIds) {
            // An odd count would break the pairing of pasted and original ids.
            assert resultSize % 2 == 0;
            resultSize = resultSize / 2;
          }
          // bItems, origIds and geoURIs are filled in the same loop, so their entries match by
          // index. A list that isn't requested is empty instead.
          bItems = new ArrayList<>(resultSize);
          origIds = returnOriginalIds ? new ArrayList<>(resultSize) : Immutable.emptyList();
          geoURIs = !noGeometries ? new ArrayList<>(resultSize) : Immutable.emptyList();
          ILogger logger = log(ctx);
          LanguageList plangs = getProductDataLanguages(basket);
          // When options are missing, the BasketItem conversion falls back to default options.
          BasketItemOptions basketItemOptions = (options != null) ? options : BasketItemOptions.DEFAULT;
          for (Iterator<BItemId> i = pastedIds.iterator(); i.hasNext(); ) {
            IBasketItem item = basket.getItem(i.next());
            bItems.add(new BasketItem(logger, item, plangs, basketItemOptions));
            // The iterator is advanced a second time only when original ids were requested, so
            // each pasted id is followed by its original id. With 6 returned ids, 3 items are
            // built, and the 2nd, 4th and 6th ids go into origIds.
            if (returnOriginalIds && i.hasNext()) {
              origIds.add(i.next().toString());
            }
            if (!noGeometries) {
              URI geoURI = getImportedGeometryURI(pec, item);
              // An empty string keeps geoURIs aligned with bItems when an item has no geometry, or
              // its geometry isn't a resource of this container.
              geoURIs.add((geoURI != null && pec.isKnownResource(geoURI)) ? geoURI.toString() : "");
            }
          }
          if (noGeometries) {
            sceneURI = "";
          } else {
            URI sceneURIObj = pec.getScene();
            sceneURI = (sceneURIObj != null) ? sceneURIObj.toString() : "";
          }
        }
        return new PasteContainerResult(bItems, origIds, geoURIs, sceneURI);
      } catch (FileCacheException | FeatureNotEnabledException ex) {
        // Both exception types are EAIException subtypes here, so the message is taken from the
        // exception as it stands.
        throw new BasketServiceFault(ex, ex.getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid insert position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (URISyntaxException ex) {
        throw new BasketServiceFault(ex, "invalid URI");
      } catch (AccessDeniedException ex) {
        throw new BasketServiceFault(ex, "PEC file access denied");
      } catch (IOException ex) {
        throw new BasketServiceFault(ex, "failed to load PEC file");
      } catch (XMLStreamException ex) {
        throw new BasketServiceFault(ex, "invalid OBX stream in PEC file");
      } catch (XMLSchemaException ex) {
        throw new BasketServiceFault(ex, "invalid OBX data in PEC file");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent data in OBX stream");
      }
    }
  }

  /**
   * Returns null for items that can't carry a composable geometry, and also when neither the item
   * nor the container's checksum lookup yields one.
   */
  private URI getImportedGeometryURI(IPEContainer pec, IBasketItem item) {
    if (item instanceof IComposableGeometryItem) {
      IComposableGeometryItem geoItem = (IComposableGeometryItem)item;
      URI geoURI = geoItem.getGeometry();
      // Falls back to the geometry checksum only for OFML articles with no geometry URI of their
      // own. OnlyIfKnown with IncludeSubArticles limits this to checksums that already exist.
      if (geoURI == null && item instanceof IOFMLArticleItem) {
        IOFMLArticleItem ofmlItem = (IOFMLArticleItem)item;
        Flags gcsFlags = new Flags(
            GeometryChecksumFlag.IncludeSubArticles,
            GeometryChecksumFlag.OnlyIfKnown);
        try { // NOTE could throw; failures are ignored
          Digest gcs = ofmlItem.getGeometryChecksum(gcsFlags);
          if (gcs != null) geoURI = pec.getGeometry(gcs);
        } catch (Exception ex) {}
      }
      return geoURI;
    }
    return null;
  }

  @WebMethod(operationName = "moveItems")
  @XmlElement(required = true)
  public WSMoveItemsResult moveItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "direction") @XmlElement(required = true)
      MoveItemsDirection direction,
      @WebParam(name = "itemIds")
      List<String> itemIds)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        List<BItemId> ids = parseIdList(itemIds, BItemId::fromString, "itemIds");
        MoveItemsResult result;
        switch (direction) {
          case Up:
            result = basket.moveItemsUp(ids);
            break;
          case Down:
            result = basket.moveItemsDown(ids);
            break;
          case Indent:
            result = basket.indentItems(ids);
            break;
          case Unindent:
            result = basket.unindentItems(ids);
            break;
          default:
            // Only reached if MoveItemsDirection gains a constant that is not handled here.
            throw new AssertionError();
        }
        return WSMoveItemsResult.convert(result);
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "relocateItems")
  @XmlElement(required = true)
  public WSRelocateItemsResult relocateItems(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "fatherId") @XmlElement(required = true)
      String fatherId,
      @WebParam(name = "beforeId") @XmlElement(required = true)
      String beforeId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      RelocateItemsOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        // Both positions and the item list are parsed before the move, so a malformed id fails the
        // call without changing the basket.
        return WSRelocateItemsResult.convert(basket.moveItems(
            parseId(fatherId, BItemId::fromString, "fatherId"),
            parseId(beforeId, BItemId::fromString, "beforeId"),
            parseIdList(itemIds, BItemId::fromString, "itemIds"),
            RelocateItemsOptions.convert(options)));
      } catch (FeatureNotEnabledException ex) {
        throw new BasketServiceFault(ex.getMessage());
      } catch (InvalidInsertPositionException ex) {
        throw new BasketServiceFault(ex, "invalid new position");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "getItemProperties")
  public List<ItemProperties> getItemProperties(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemIds")
      List<String> itemIds,
      @WebParam(name = "options")
      GetItemPropertiesOptions options)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        // The options are validated and replaced before the view is chosen, so the options that
        // come back are the ones passed to every later call.
        options = GetItemPropertiesOptions.validate(ctx, options);
        // Without a view, itemIds are read as basket item ids; with a view, they are read as view
        // item ids. The same strings are therefore parsed differently depending on the options.
        IBasketView view = getView(basket, options); // NOTE can be null
        if (view == null) {
          return getItemProperties(ctx, basket, itemIds, options);
        } else {
          return getItemProperties(ctx, view, itemIds, options);
        }
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

  /**
   * Basket variant: the ids are parsed as basket item ids, and one ItemProperties is returned per
   * selected item, in selection order.
   */
  private List<ItemProperties> getItemProperties(
      CallContext ctx,
      IBasket basket,
      List<String> ids,
      GetItemPropertiesOptions options)
          throws BasketServiceFault, InconsistentStateException {
    List<IBasketItem> items = selectItems(
        basket, parseIdList(ids, BItemId::fromString, "itemIds"), options);
    ArrayList<ItemProperties> properties = new ArrayList<>(items.size());
    for (IBasketItem item : items) {
      properties.add(getItemProperties(ctx, basket, item, options));
    }
    return properties;
  }

  /**
   * View variant: the ids are parsed as view item ids, and one ItemProperties is returned per
   * selected view item, in selection order.
   */
  private List<ItemProperties> getItemProperties(
      CallContext ctx,
      IBasketView view,
      List<String> ids,
      GetItemPropertiesOptions options)
          throws BasketServiceFault, InconsistentStateException {
    List<IBasketViewItem> items = selectItems(
        view, parseIdList(ids, VItemId::fromString, "itemIds"), options);
    ArrayList<ItemProperties> properties = new ArrayList<>(items.size());
    for (IBasketViewItem item : items) {
      properties.add(getItemProperties(ctx, view, item, options));
    }
    return properties;
  }

  @WebMethod(operationName = "setItemProperties")
  public void setItemProperties(
      @WebParam(name = "sessionId") @XmlElement(required = true)
      String sessionId,
      @WebParam(name = "itemId") @XmlElement(required = true)
      String itemId,
      @WebParam(name = "properties") @XmlElement(required = true)
      ItemProperties properties)
          throws BasketServiceFault {
    try (CallContext ctx = acquireCallContext(sessionId)) {
      IBasket basket = ctx.getBasket();
      try {
        BItemId id = parseId(itemId, BItemId::fromString, "itemId");
        try {
          setItemProperties(ctx, basket.getItem(id), properties);
        } catch (ArgumentException ex) {
          // The parameter name is prefixed so the fault points at the field inside the properties
          // element. The rethrown exception is mapped by the outer catch.
          ex.setParamName("properties." + ex.getParamName());
          throw ex;
        }
      } catch (UnknownItemIdException ex) {
        throw new BasketServiceFault(ex, "unknown item id");
      } catch (ArgumentException ex) {
        throw new BasketServiceFault(ex, "invalid argument");
      } catch (OperationNotSupportedException ex) {
        throw new BasketServiceFault(ex, "unsupported operation");
      } catch (DataRegistrationException | ArticleDataNotFoundException ex) {
        throw new BasketServiceFault(ex, "article data not found");
      } catch (ArticleMigrationRequiredException ex) {
        throw new BasketServiceFault(ex, "article migration required");
      } catch (DatabaseException | OFMLException | ArticleInstantiationException ex) {
        throw new BasketServiceFault(ex, "article instantiation failed");
      } catch (InconsistentStateException ex) {
        log(ctx).debug(ex);
        throw new BasketServiceFault(ex, "inconsistent basket state");
      }
    }
  }

    /**
     * Get extended article data for an article item based on given
     * {@code options}.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the article for which article
     *                          data is needed.
     * @param options           Options for article data availability.
     *
     * @return  Extended data describing the article and its options.
     *
     * @throws BasketServiceFault   Unknown item id, item is not an
     *                              article or article data could not
     *                              be fetched.
     */
    @WebMethod(operationName="getArticleData")
    public @XmlElement(required=true) WSArticleData getArticleData(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetArticleDataOptions options)
    throws BasketServiceFault
    {
        // The call context is released on every exit, including faults thrown inside the inner
        // try.
        try (CallContext context = acquireCallContext(sessionId)) {

            final IProject project = context.getProject();
            final IBasket basket = context.getBasket();
            // From here on only the validated options are read, never the raw parameter.
            final GetArticleDataOptions safeOptions = GetArticleDataOptions.validate(options);

            try {
                IBasketView view = getView(basket, safeOptions.viewId);

                IBasketItem bitem;
                // The meaning of itemId depends on the view. Without a view it is a basket item
                // id. With a view it is a view item id, which is then mapped to its basket item.
                if (view == null)
                    bitem = basket.getItem(parseId(itemId, BItemId::fromString, "itemId"));
                else
                {
                    IBasketViewItem vitem = view.getItem(parseId(itemId, VItemId::fromString, "itemId"));
                    bitem = vitem.getBasketItem();
                }

                // This check also turns a null item into the "not an article item" fault.
                if (!(bitem instanceof IArticleItem)) {
                    throw new BasketServiceFault("not an article item");
                }

                IArticleItem item = (IArticleItem) bitem;

                final LanguageList langList = getProductDataLanguages(basket);

                WSArticleData data = new WSArticleData();

                data.manufacturerId = item.getManufacturerId();
                data.seriesId = item.getSeriesId();
                data.baseArticleNumber = item.getArticleSpec(ArtSpecType.Base);
                data.variantCode = item.getArticleSpec(ArtSpecType.VarCode);

                PMLText shortText = item.getDescription(DescrType.Short, langList);
                PMLText longText = item.getDescription(DescrType.Long, langList);
                PMLText featureText = item.getDescription(DescrType.Features, langList);

                data.shortText = shortText.toPlainString();
                data.longText = longText.toPlainString();
                data.featureText = featureText.toPlainString();
                data.descriptionMode = item.getDescriptionMode();


                // When noProperties is set, or the item has no properties, propertyTitle,
                // properties and propertyClasses stay unset.
                if (!safeOptions.noProperties && item instanceof IPropertySupport)
                {
                    IPropertySupport props = (IPropertySupport) item;

                    // Formatting of property values uses the session locale, while texts are
                    // fetched in the basket's product data languages.
                    final Locale locale = context.session.getLocale().getJavaLocale();
                    final IPackageManager pkgMgr = project.getPackageManager();

                    data.propertyTitle = Strings.gEnsureNonEmpty(props.getPropertyTitle());

                    List<? extends IPropDef> propDefs = props.getPropertyDefinitions(langList, Flags.empty());

                    ArrayList<Property> validPropDefs = new ArrayList<Property>(propDefs.size());

                    // Each definition becomes one Property in the order the item returns them.
                    // None are dropped.
                    for (IPropDef def : propDefs)
                    {
                        Property p = new Property(safeOptions, def, locale);

                        // Icon URLs are written into the value already converted into p, so the
                        // Property must be built first.
                        setIconURLs(context, safeOptions, pkgMgr, props, def.getPropId(), def.getValue(), p.value);

                        validPropDefs.add(p);
                    }

                    data.properties = validPropDefs;

                    List<Pair<String, String>> classes = props.getPropertyGroups(langList);
                    ArrayList<PropertyClass> pcs = new ArrayList<>(classes.size());

                    // Each pair is (class name, class title), and the order of the groups is kept.
                    for (Pair<String, String> s : classes)
                    {
                        String className = s.getFirst();
                        String classTitle = s.getSecond();

                        pcs.add(new PropertyClass(className, classTitle));
                    }

                    data.propertyClasses = pcs;
                }

                fetchCatalogImageAndIcon(data, item, safeOptions);

                final boolean returnPriceInfoEnabled = isReturnOfPriceInfoEnabled(context);

                // With price info disabled, only the currency field or fields matching the
                // requested mode are set to "". Prices, components and price-date data are left
                // unset.
                if (!returnPriceInfoEnabled)
                {
                    if (safeOptions.separateCurrencies)
                        data.purchaseCurrency = data.salesCurrency = "";
                    else
                        data.currency = "";
                }
                else
                {
                    Money purchasePrice = item.getPDPurchasePrice();
                    Money salesPrice = item.getPDSalesPrice();

                    Currency currency = null;

                    if (safeOptions.separateCurrencies)
                    {
                        WSMoney purchasePriceInfo = WSMoney.convert(purchasePrice);
                        WSMoney salesPriceInfo = WSMoney.convert(salesPrice);

                        data.purchaseCurrency = purchasePriceInfo.getCurrency();
                        data.pdPurchasePrice = purchasePriceInfo.getValue();

                        data.salesCurrency = salesPriceInfo.getCurrency();
                        data.pdSalesPrice = salesPriceInfo.getValue();
                    }
                    else
                    {
                        // One currency is chosen for both prices. Both monetary values are then
                        // read in that currency.
                        currency = selectCurrency(purchasePrice, salesPrice);

                        // The unknown-currency marker is reported as an empty string, not as a
                        // code.
                        data.currency = currency != Money.UNKNOWN_CURRENCY ? currency.getCurrencyCode()
                                                                           : "";

                        data.pdPurchasePrice = getMonetaryValue(purchasePrice, currency);
                        data.pdSalesPrice = getMonetaryValue(salesPrice, currency);
                    }

                    // In separate-currency mode the || short-circuits, so the still-null currency
                    // is never compared. In single-currency mode, components are listed only for a
                    // price whose currency is the selected one. The reference comparison works
                    // because java.util.Currency holds one instance per currency code.
                    if (safeOptions.separateCurrencies || purchasePrice.getCurrency() == currency)
                        data.pdPurchasePriceComponents = makePriceComponentList(
                            context, item.getPDPurchasePriceComponents(langList), purchasePrice, langList);

                    if (safeOptions.separateCurrencies || salesPrice.getCurrency() == currency)
                        data.pdSalesPriceComponents = makePriceComponentList(
                            context, item.getPDSalesPriceComponents(langList), salesPrice, langList);

                    data.priceDateSupported = item.isPriceDateSupported();
                    data.priceDateEditable = item.isPriceDateEditable();
                    data.priceDate = item.getPriceDate();
                }

                // Only basket article items carry pre-configuration data. For other article items
                // this field stays unset.
                if (bitem instanceof IBasketArticleItem)
                {
                    IBasketArticleItem bai = (IBasketArticleItem) bitem;

                    data.preConfigurationData = bai.getPreConfigurationData();
                }

                return data;
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (CatalogProfileNotFoundException |
                   PackageNotFoundException |
                   ArticleDataNotFoundException x)
            {
                throw new BasketServiceFault(x, "article data not found");
            }
            catch (ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "article cannot be instantiated");
            }
            catch (OFMLRuntimeError x) {
                // Runtime OFML errors are logged at debug level before being mapped, unlike the
                // checked data exceptions below, which are mapped without logging.
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get article data");
            }
            catch (DatabaseException |
                   DataProcessingException |
                   DataRegistrationException |
                   OFMLException x)
            {
                throw new BasketServiceFault(x, "failed to get article data");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get article features for the identified article item.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the article for which features
     *                          are needed.
     * @param options           Options for controlling the result.
     *
     * @return  List of features for the article.
     *
     * @throws BasketServiceFault   Unknown item id or item is not an article item.
     */
    @WebMethod(operationName="getArticleFeatures")
    public List<WSArticleFeature> getArticleFeatures(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetArticleFeaturesOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem item = basket.getItem(bItemId);

                if (!(item instanceof IArticleItem)) {
                    throw new BasketServiceFault("not an article item");
                }

                IArticleItem ai = (IArticleItem) item;

                Flags<GetArticleFeaturesFlag> flags = Flags.empty();

                // Absent options, or Boolean fields left null, mean the flag is not set. The
                // explicit null checks avoid unboxing a null Boolean.
                if (options != null)
                {
                    if (options.noInternal != null && options.noInternal) {
                        flags = flags.set(GetArticleFeaturesFlag.NoInternal);
                    }

                    if (options.description != null && options.description) {
                        flags = flags.set(GetArticleFeaturesFlag.Description);
                    }
                }

                // One feature list is returned for the single item, mapped element by element in
                // the item's order.
                var features = ai.getArticleFeatures(langList, flags);
                return Immutable.map(features, WSArticleFeature::new);
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
        }
    }

    /**
     * Get article features for a list of article items or the selected
     * items of the basket (or of a basket view).
     *
     * @param sessionId         WS session.
     * @param itemIds           List of item ids for item selection. If {@code options} indicate a
     *                          view, the item ids should identify view items.
     * @param options           Options for item selection and feature retrieval.
     *
     * @return  List of features per article item. May be empty but not {@code null}.
     *
     * @throws BasketServiceFault   Invalid item id, invalid options or inconsistent basket state.
     */
    @WebMethod(operationName="getMultiArticleFeatures")
    public List<WSArticleFeatures> getMultiArticleFeatures(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemIds") List<String> itemIds,
        @WebParam(name="options") GetMultiArticleFeaturesOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                // Option validation runs inside the try, so an inconsistent basket state met while
                // validating is reported as a fault like the rest.
                final GetMultiArticleFeaturesOptions safeOptions =
                    GetMultiArticleFeaturesOptions.validate(context, options);

                final LanguageList langList = getProductDataLanguages(basket);

                final Flags flags = safeOptions.getFlags();
                final IBasketView view = getView(basket, safeOptions);

                List<WSArticleFeatures> allItems;

                // Without a view, the ids are basket item ids. With a view, they are view item
                // ids, parsed with the matching id type.
                if (view == null)
                {
                    Collection<IBasketItem> selectedItems = selectItems(basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), safeOptions);

                    allItems = new ArrayList<>(selectedItems.size());

                    for (IBasketItem item : selectedItems)
                    {
                        // Items that are not articles are skipped silently, so the result can be
                        // shorter than the selection and can be empty.
                        if (!(item instanceof IArticleItem))
                            continue;

                        IArticleItem ai = (IArticleItem) item;

                        var features = ai.getArticleFeatures(langList, flags);
                        allItems.add(new WSArticleFeatures(ai.getItemId(), features));
                    }
                }
                else
                {
                    Collection<IBasketViewItem> selectedItems = selectItems(view, parseIdList(itemIds, VItemId::fromString, "itemIds"), safeOptions);

                    allItems = new ArrayList<>(selectedItems.size());

                    for (IBasketViewItem item : selectedItems)
                    {
                        // Non-article view items are skipped in the same way as in the basket
                        // branch.
                        if (!(item instanceof IArticleViewItem))
                            continue;

                        IArticleViewItem vai = (IArticleViewItem) item;

                        var features = vai.getArticleFeatures(langList, flags);
                        allItems.add(new WSArticleFeatures(vai.getItemId(), features));
                    }
                }

                return allItems;
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get property choice list for a configurable property belonging to
     * an item of the basket.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable item.
     * @param propClass         Property class (name).
     * @param propName          Property name.
     * @param options           Options for fetching a list.
     *
     * @return  Property value choice list. Empty if the property has no
     *          definition.
     *
     * @throws BasketServiceFault   No such configurable item or property.
     */
    @WebMethod(operationName="getChoiceList")
    public List<PropertyValue> getChoiceList(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="propClass") @XmlElement(required=true) String propClass,
        @WebParam(name="propName") @XmlElement(required=true) String propName,
        @WebParam(name="options") GetChoiceListOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();
            try {
                final GetChoiceListOptions safeOptions = GetChoiceListOptions.validate(options);

                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem bitem = basket.getItem(bItemId);

                if (!(bitem instanceof IPropertySupport)) {
                    throw new BasketServiceFault("not a configurable item");
                }

                IPropertySupport propSupport = (IPropertySupport) bitem;

                IPropDef propDef = propSupport.getPropertyDefinition(new PropId(propClass, propName), langList,
                    GetPropDefFlag.FetchChoiceList.flags());

                // An absent definition yields an empty list. An unknown property reported by
                // exception becomes a fault instead.
                if (propDef == null)
                    return Collections.emptyList();
                else
                {
                    return makePropertyValueChoiceList(context, basket,
                        propSupport, propDef, safeOptions);
                }
            }
            catch (UnknownPropertyException x) {
                throw new BasketServiceFault(x, "unknown property");
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Get the choice lists of all visible and editable choice list
     * properties of an item of the basket.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable item.
     * @param options           Options for fetching choice lists.
     *
     * @return  List of property value choice lists for configurable
     *          properties of the item. May be empty. Not {@code null}.
     *
     * @throws BasketServiceFault   No such item or item does not hold properties.
     */
    @WebMethod(operationName="getAllChoiceLists")
    public List<ChoiceList> getAllChoiceLists(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="options") GetChoiceListOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            try {
                final GetChoiceListOptions safeOptions = GetChoiceListOptions.validate(options);

                BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

                final LanguageList langList = getProductDataLanguages(basket);

                IBasketItem bitem = basket.getItem(bItemId);

                if (!(bitem instanceof IPropertySupport)) {
                    throw new BasketServiceFault("not a configurable item");
                }

                IPropertySupport propSupport = (IPropertySupport) bitem;

                // Choice lists are requested up front for all definitions, because each kept
                // property builds its own value list from its definition.
                List<? extends IPropDef> props = propSupport.getPropertyDefinitions(langList,
                        GetPropDefFlag.FetchChoiceList.flags());

                List<ChoiceList> choiceLists = new ArrayList<>();

                for (IPropDef prop : props)
                {
                    Flags state = prop.getPropState();

                    // Only properties that are visible, editable and backed by a choice list are
                    // returned. An item with none of these gives an empty list, not a fault.
                    if (!state.test(PropState.Visible))
                        continue;

                    if (!state.test(PropState.Editable))
                        continue;

                    if (!prop.isChoiceList())
                        continue;

                    List<PropertyValue> choiceList = makePropertyValueChoiceList(
                        context, basket, propSupport, prop, safeOptions);

                    ChoiceList list = new ChoiceList();
                    PropId propId = prop.getPropId();

                    list.setPropClass(propId.propClass());
                    list.setPropName(propId.propName());
                    // The values keep the order of the built choice list.
                    list.setValues(choiceList.toArray(PropertyValue[]::new));

                    choiceLists.add(list);
                }

                return choiceLists;
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException x)
            {
                throw new BasketServiceFault(x, "failed to get available property values");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
        }
    }

    /**
     * Set property value for a configurable article item of the basket.
     * The property is identified by its class and name; the new value is
     * given as a string and converted according to the property type.
     *
     * @param sessionId         WS session.
     * @param itemId            Item id of the configurable article item.
     * @param propClass         Property class.
     * @param propName          Property name.
     * @param value             Value as a string. A value of {@code @UNDEFINED}
     *                          corresponds to no value. For numeric and length
     *                          properties the value is parsed as a decimal64 value.
     *                          For boolean properties the value is either 'true' or
     *                          'false' (if {@code booleanPropTypeEnabled} is set in
     *                          {@code options}) or a decimal64 value where zero is
     *                          false and any other value true.
     * @param options           Options for setting the value.
     *
     * @return  Zero or more of the characters 'S' (property was shown),
     *          'H' (property was hidden), 'V' (another property changed
     *          its value), 'v' (an invisible property changed its value),
     *          'U' (property value unchanged), 'A' (new property value was
     *          adjusted), 'C' (choice list changed) and 'I' (intervals
     *          changed), followed by the change flags appended by
     *          {@link BasketChangeListener}.
     *
     * @throws BasketServiceFault       No such configurable item or property, or
     *                                  invalid {@code value}.
     */
    @WebMethod(operationName="setPropertyValue")
    public @XmlElement(required=true) String setPropertyValue(
        @WebParam(name="sessionId") @XmlElement(required=true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required=true) String itemId,
        @WebParam(name="propClass") @XmlElement(required=true) String propClass,
        @WebParam(name="propName") @XmlElement(required=true) String propName,
        @WebParam(name="value") @XmlElement(required=true) String value,
        @WebParam(name="options") SetPropertyValueOptions options)
    throws BasketServiceFault
    {
        try (CallContext context = acquireCallContext(sessionId)) {

            IBasket basket = context.getBasket();

            BItemId bItemId = parseId(itemId, BItemId::fromString, "itemId");

            // The throttle starts only after the item id has parsed, so a malformed id fails
            // without entering it. Every exit after this point, whether by return or by exception,
            // passes the finally block that stops the operation again, so start and stop always
            // pair.
            m_throttle.startOperation();
            try {
                final SetPropertyValueOptions safeOptions = SetPropertyValueOptions.validate(options);

                IBasketItem bitem = basket.getItem(bItemId);

                // Both interfaces are required. An item that supports properties but is not an
                // article item is rejected, and so is a null item, because instanceof is false for
                // null.
                if (!(bitem instanceof IArticleItem) ||
                    !(bitem instanceof IPropertySupport))
                {
                    throw new BasketServiceFault("not a configurable article item");
                }

                final LanguageList langList = getProductDataLanguages(basket);

                IPropertySupport propSupport = (IPropertySupport) bitem;
                PropId propId = new PropId(propClass, propName);

                // A missing definition is a fault here, whereas getChoiceList returns an empty
                // list in the same situation.
                IPropDef propDef = propSupport.getPropertyDefinition(propId, langList, Flags.empty());

                if (propDef == null)
                    throw new BasketServiceFault("unknown property");
                else
                {
                    // Every branch below must either assign v exactly once or throw. The compiler
                    // enforces this through definite assignment, so a new case that does neither
                    // will not compile.
                    final GDRValue v;

                    // The match is exact and is checked before the type switch, so "@UNDEFINED"
                    // clears a property of any type, numeric and boolean included. A padded form
                    // such as " @UNDEFINED" is not matched here and is parsed according to the
                    // property type.
                    if (value.equals("@UNDEFINED"))
                        v = GDRNull.INSTANCE;

                    else
                    {
                        switch (propDef.getType())
                        {
                        // Length and numeric properties share the same decimal parsing. A parse
                        // failure becomes a fault, not an exception that escapes the method.
                        case Length:
                        case Numeric:
                        {
                            try {
                                Decimal64 d = Decimal64.parse(value);

                                v = GDRNumber.of(d);
                            }
                            catch (NumberFormatException x) {
                                throw new BasketServiceFault(x, "value not a number");
                            }
                        }
                        break;

                        // String values are taken verbatim, with no trimming, unlike the boolean
                        // keyword form.
                        case String:
                            v = GDRString.of(value);
                            break;

                        case Boolean:
                        {
                            if (safeOptions.isBooleanPropTypeEnabled()) {
                                // Only surrounding white space is removed, and the comparison is
                                // case-sensitive. "  true " is accepted, but "TRUE" or "1" is
                                // rejected in this mode.
                                switch (Strings.gTrimWhiteSpace(value)) {
                                    case "true":
                                        v = GDRBoolean.TRUE;
                                        break;
                                    case "false":
                                        v = GDRBoolean.FALSE;
                                        break;
                                    default:
                                        throw new BasketServiceFault("value not a boolean");
                                }
                            } else {
                                // Non zero is considered true
                                try {
                                    Decimal64 d = Decimal64.parse(value);
                                    v = GDRBoolean.of(!d.isZero());
                                } catch (NumberFormatException x) {
                                    throw new BasketServiceFault(x, "value not a number");
                                }
                            }
                        }
                        break;

                        default:
                            // A property type without a case here ends the call with an
                            // AssertionError instead of a BasketServiceFault. Any new property
                            // type needs its own branch.
                            throw new AssertionError(propDef.getType());
                        }
                    }

                    // The listener is opened before the property is changed so that it records
                    // every basket change the call causes. Try-with-resources closes it on both
                    // return and exception.
                    try (BasketChangeListener bcl = new BasketChangeListener(basket))
                    {
                        Flags impact = propSupport.setPropertyValue(propId, v, safeOptions.toFlags());

                        StringBuilder code = new StringBuilder();

                        // Letters are appended in a fixed order: S, H, V, v, U, A, C, I. For
                        // example, a call that shows the property and changes its choice list
                        // returns "SC", followed by any listener flags. An empty impact gives only
                        // the listener part.
                        if (impact.isSet(PropChangeFlag.PropShown))
                            code.append('S');

                        if (impact.isSet(PropChangeFlag.PropHidden))
                            code.append('H');

                        if (impact.isSet(PropChangeFlag.OtherPropValueChanged))
                            code.append('V');

                        if (impact.isSet(PropChangeFlag.InvisPropValueChanged))
                            code.append('v');

                        if (impact.isSet(PropChangeFlag.PropValueUnchanged))
                            code.append('U');

                        if (impact.isSet(PropChangeFlag.NewPropValueAdjusted))
                            code.append('A');

                        if (impact.isSet(PropChangeFlag.ChoiceListChanged))
                            code.append('C');

                        if (impact.isSet(PropChangeFlag.IntervalsChanged))
                            code.append('I');

                        // The listener's change flags are appended after the property letters, so
                        // callers can rely on the letters coming first in the result.
                        bcl.appendChangeFlags(code, bItemId);

                        return code.toString();
                    }
                }
            }
            catch (UnknownPropertyException x) {
                throw new BasketServiceFault(x, "unknown property");
            }
            catch (UnknownItemIdException x) {
                throw new BasketServiceFault(x, "unknown item id");
            }
            catch (OFMLRuntimeError x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "failed to set property value");
            }
            catch (DataRegistrationException |
                   DatabaseException |
                   DataProcessingException |
                   OFMLException |
                   ArticleDataNotFoundException |
                   ArticleMigrationRequiredException |
                   ArticleInstantiationException |
                   ReadOnlyPropertyException |
                   PropertyValueException x)
            {
                throw new BasketServiceFault(x, "failed to set property value");
            }
            catch (InconsistentStateException x) {
                log(context).debug(x);
                throw new BasketServiceFault(x, "inconsistent basket state");
            }
            finally {
                m_throttle.stopOperation();
            }
        }
    }

    @WebMethod(operationName="getGeneratedImage")
    public @XmlElement(required = true) String getGeneratedImage(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId")    @XmlElement(required = true) String itemId,
        @WebParam(name="options") List<String> options)
        throws BasketServiceFault
    {
        // With no HTTP server, the call returns "" before the session is acquired, so an unknown
        // sessionId is not reported here. The same applies to the checks in getImages and
        // getExportedGeometry.
        if (m_httpServer == null)
            return "";

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return "";

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            try
            {
                // This copy exists because extractOption takes entries out of the list. Whatever
                // remains after extraction is passed on as image export options, and the caller's
                // list is left as it was.
                final ArrayList<String> imageExportOptions = new ArrayList<>(options);

                // Options may contain entries with keys "viewId" and "tag".
                // All other entries are passed to the image generation service.

                final ViewId viewId = parseId( extractOption( imageExportOptions, "viewId"), ViewId::fromString, "viewId");
                
                IBasketViewItem viewItem = null;
                final IBasketItem basketItem;

                // Without a viewId the itemId is read as a basket item id; with one it is read as
                // an id of an item in that view. If both ids are null, the call only stores the
                // session defaults and returns "". At that point only "viewId" has been removed
                // from the list, so a "tag" entry is stored along with the defaults.
                if (viewId.isNull())
                {
                    final BItemId basketItemId = parseId( itemId, BItemId::fromString, "itemId");
                    if (basketItemId.isNull())
                    {
                        // Indicate a request for setting the session default image export options.
                        
                        context.session.setDefaultImageExportOptions( imageExportOptions);
                        return "";
                    }

                    basketItem = basket.getItem( basketItemId);
                }
                else
                {
                    final IBasketView view = basket.getView( viewId);
                    viewItem = view.getItem( parseId( itemId, VItemId::fromString, "itemId"));
                    basketItem = viewItem.getBasketItem();
                }

                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;
                String tag = extractOption( imageExportOptions, "tag");
                // extractOption yields "" for a missing key; a missing or empty tag becomes
                // "default".
                if (tag.isEmpty())
                {
                    tag = "default";
                }

                if (tag.equals( "default"))
                {
                    String hideSubArticles = extractOption( imageExportOptions, "hideSubArticles");
                    // The "false" default applies only to the "default" tag, and only when the
                    // client gave no value and the item is partial planning or the view's merge
                    // mode is compact. An explicit value is extracted and re-added unchanged, so
                    // it moves to the end of the list. For any other tag, the entry stays where it
                    // is.
                    if (hideSubArticles.isEmpty() && (articleItem.getItemType().isPartialPlanning() || viewItem != null && viewItem.getBasketView().getMergeMode().isCompact()))
                    {
                        hideSubArticles = "false";
                    }

                    if (!hideSubArticles.isEmpty())
                    {
                        imageExportOptions.add( "hideSubArticles=" + hideSubArticles);
                    }
                }

                final URI generatedImage = articleItem.getGeneratedImage( context.session.getImageExportSetup( imageExportOptions), tag);
                if (viewItem != null)
                {
                    // The image is generated for the view item's own basket item. The same URI is
                    // then stored under the same tag on every other basket item merged into this
                    // view item, so they all share one image. The article itself is skipped
                    // because it already owns the result.
                    for (BItemId childId : viewItem.getBasketItemIds())
                    {
                        if (!childId.equals( articleItem.getItemId()))
                        {
                            basket.getItem( childId).setImage( tag, generatedImage);
                        }
                    }
                }
                
                return toString( context.session.getClientAccessibleURL( serverBase, generatedImage));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (PartCompositionException pcEx)
            {
                throw new BasketServiceFault( pcEx);
            }
            catch (InconsistentStateException isEx)
            {
                // Of the mapped exceptions, only inconsistent state is logged, at debug level,
                // before being turned into a fault.
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getImages")
    public List<WSImageInfo> getImages(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required = true) String itemId,
        @WebParam(name="options") @XmlElement(required = false) GetImagesOptions options)
        throws BasketServiceFault
    {
        if (m_httpServer == null)
            return Collections.emptyList();

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return Collections.emptyList();

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            final GetImagesOptions options_ = GetImagesOptions.validate( options);
            final Flags<GetImageFlag> imageFlags = options_.getImageFlags();

            try
            {
                final ArrayList<WSImageInfo> imageInfos = new ArrayList<>();

                // Whether itemId is parsed as a basket id or a view item id depends on whether a
                // view is resolved from the options.
                final IBasketView view = getView( basket, options_);
                if (view == null)
                {
                    for (IBasketItem basketItem : selectItems( basket, Collections.singleton( parseId( itemId, BItemId::fromString, "itemId")), options_))
                    {
                        final Collection<Map.Entry<String, URI>> images = getImages( basketItem, basketItem.getImages(), imageFlags);
                        appendImageInfo( imageInfos, context, serverBase, options_, basketItem.getItemId(), images);
                    }
                }
                else
                {
                    for (IBasketViewItem viewItem : selectItems( view, Collections.singleton( parseId( itemId, VItemId::fromString, "itemId")), options_))
                    {
                        final Collection<Map.Entry<String, URI>> images = getImages( viewItem, imageFlags);
                        appendImageInfo( imageInfos, context, serverBase, options_, viewItem.getItemId(), images);
                    }
                }

                return imageInfos;
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    private Collection<Map.Entry<String, URI>> getImages( IBasketViewItem item, Flags<GetImageFlag> imageFlags)
        throws InconsistentStateException
    {
        final IBasketItem basketItem = item.getBasketItem();
        // A view item with no basket item has no images at all, not even a generated one.
        if (basketItem == null)
            return Collections.emptySet();

        final MergeMode mergeMode = item.getBasketView().getMergeMode();
        final Map<String, URI> images;
        
        // Only None returns the stored images unchanged. In SubArticles and Compact, sub-article
        // items lose their stored images. In the other modes, stored images are dropped and at
        // most the generated image remains.
        switch (mergeMode)
        {
        case None:      images = basketItem.getImages(); break;
        case Articles   :
        case Composites :
        case CompositesStrict:
        case ArticlesCompact:
            images = Collections.emptyMap();
            break;
        case SubArticles:
        case Compact:
            if (basketItem instanceof IBasketArticleItem && ((IBasketArticleItem) basketItem).isSubArticleItem())
            {
                images = Collections.emptyMap();
            }
            else
            {
                images = basketItem.getImages();
            }
            break;

        // Adding a MergeMode constant requires a case here. Otherwise every view in that mode
        // fails with an AssertionError.
        default: throw new AssertionError( mergeMode);
        }
        
        // Compact merge modes always request the generated image with sub-articles, whatever flags
        // the client sent.
        if (mergeMode.isCompact())
        {
            imageFlags = imageFlags.set( GetImageFlag.WithSubArticles);
        }

        return getImages( basketItem, images, imageFlags);
    }

    private Collection<Map.Entry<String, URI>> getImages( IBasketItem item, Map<String, URI> map, Flags<GetImageFlag> imageFlags)
        throws InconsistentStateException
    {
        // Insert the generated image as "":

        final URI generatedImage;
        if (item instanceof IArticleItem)
        {
            final IArticleItem articleItem = (IArticleItem) item;
            // The caller's flags are OR'd with the item's default flags, so a client can add flags
            // but never clear a default one.
            final Flags<GetImageFlag> flags = imageFlags.or( GetImageFlag.defaultFlagsForItem( articleItem));
            
            generatedImage = articleItem.getGeneratedImage( flags);
        }
        else
        {
            generatedImage = null;
        }
        
        if (generatedImage == null)
            return map.entrySet();

        // With no stored images, a singleton map avoids building a list just for the generated
        // entry.
        if (map.isEmpty())
            return Collections.singletonMap("", generatedImage).entrySet();

        // The generated image is appended last, under the empty tag "", after the stored tags. If
        // the stored map already has a "" key, both entries are returned.
        final List<Map.Entry<String, URI>> images = new ArrayList<>( map.size() + 1);
        images.addAll( map.entrySet());
        images.add( new AbstractMap.SimpleImmutableEntry<>("", generatedImage));
        return images;
    }

    private void appendImageInfo( ArrayList<WSImageInfo> imageInfos, CallContext context, ServerBase serverBase, GetImagesOptions options, IdBase itemId, Collection<Map.Entry<String, URI>> images)
    {
        final IServerSession session = context.session;

        for (Map.Entry<String, URI> entry : images)
        {
            final String tag = entry.getKey();

            final URI uri1 = entry.getValue();
            // When resolution is requested, uri2 is the client-accessible URL. Entries whose uri2
            // is null are skipped without any error.
            final URI uri2 = options._resolveURIs ? session.getClientAccessibleURL( serverBase, uri1) : uri1;
            if (uri2 != null)
            {
                // The item id is filled in only on request; otherwise it is null in the result.
                final String itemId1 = options._itemIds ? itemId.toString() : null;
                // Attributes are looked up by the original cache URI, not by the client URL
                // returned in the result.
                final Map<String, String> attributes = options._attributes ? session.getCachedObjectAttributes( uri1) : Collections.emptyMap();

                imageInfos.add( new WSImageInfo( tag, uri2.toString(), itemId1, attributes));
            }
        }
    }

    @WebMethod(operationName="setImages")
    public void setImages(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="imageInfos") List<WSImageInfo> imageInfos,
        @WebParam(name="options") WSSetImagesOptions options)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            try
            {
                // The anonymous subclass supplies the fault factory, so errors raised by the
                // operation arrive as BasketServiceFault. Unlike the getters, this method does not
                // return early when m_httpServer is null; the field is passed on as it is.
                final SetImagesOperation<BasketServiceFault> op = new SetImagesOperation<BasketServiceFault>(context, m_httpServer, options) {
                    @Override
                    protected BasketServiceFault newFault(String format, Object... args)
                    {
                        return new BasketServiceFault(format, args);
                    }
                };

                // A ListIterator supplies the element index, so argument errors name the failing
                // entry, e.g. "imageInfos[2]". execute runs only after every entry has been added
                // without error.
                for (ListIterator<WSImageInfo> iter = imageInfos.listIterator(); iter.hasNext();)
                {
                    final int index = iter.nextIndex();
                    final WSImageInfo imageInfo = iter.next();
                    try
                    {
                        op.addImageInfo( imageInfo.convert(), index);
                    }
                    catch (ArgumentException aEx)
                    {
                        throw aEx.addParamPrefix( "imageInfos[%d]", index);
                    }
                }

                op.execute();
            }
            catch( ServiceNotSupportedException snsEx)
            {
                throw new BasketServiceFault( snsEx, "import of files not supported");
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (AccessDeniedException adEx)
            {
                throw new BasketServiceFault( adEx, "import file access denied");
            }
            catch (FileFormatException ffEx)
            {
                throw new BasketServiceFault( ffEx, "format/suffix mismatch");
            }
            catch (IOException ioEx)
            {
                throw new BasketServiceFault( ioEx, "failed to read file to be imported");
            }
            catch( FileCacheIOException ioex)
            {
                throw new BasketServiceFault( ioex, "failed to store file in cache");
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="computeArticleImageGroups")
    public List<WSArticleImageGroup> computeArticleImageGroups(
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemIds") List<String> itemIds,
        @WebParam(name="options") ItemSelectionOptions options)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final List<IBasketItem> basketItems = selectItems( basket, parseIdList( itemIds, BItemId::fromString, "itemIds"), options);
                // The group computation receives the ids of the selected items, not the ids as
                // sent.
                return WSArticleImageGroup.convert( basket.computeArticleImageGroups( Immutable.map( basketItems, IBasketItem::getItemId)));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (InconsistentStateException isEx)
            {
                log( context).debug( isEx);
                throw new BasketServiceFault( isEx, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getExportedGeometry")
    public @XmlElement(required = true) String getExportedGeometry( 
        @WebParam(name="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name="itemId") @XmlElement(required = true) String itemId,
        @WebParam(name="options") List<String> options)
        throws BasketServiceFault
    {
        if (m_httpServer == null)
            return "";

        final ServerBase serverBase = getServerBase();
        if (serverBase == null)
            return "";

        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            // parseId is called outside the try, so an invalid id is not relabelled as "invalid
            // option".
            final BItemId basketItemId = parseId( itemId, BItemId::fromString, "itemId");

            try
            {
                final IBasketItem basketItem = basket.getItem( basketItemId);
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final URI exportedGeometry = articleItem.getExportedGeometry( context.session.getGeometryExportSetup( options, serverBase));
                return toString( context.session.getClientAccessibleURL( serverBase, exportedGeometry));
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid option");
            }
            catch (PartCompositionException pcEx)
            {
                throw new BasketServiceFault( pcEx);
            }
        }
    }

    @WebMethod(operationName = "getConfigDependentMedia")
    public ConfigDependentMediaInfo getConfigDependentMedia(
        @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "itemId")    @XmlElement(required = true) String itemId,
        @WebParam(name = "mediaType") @XmlElement(required = true) String mediaType,
        @WebParam(name = "filter") @XmlElement(required = true) String filter,
        @WebParam(name = "preferences") @XmlElement(required = true) String preferences)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final IBasketItem basketItem = basket.getItem( parseId( itemId, BItemId::fromString, "itemId"));
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final egr.eai.product.ofml.ConfigDependentMediaInfo info = articleItem.getConfigDependentMedia( mediaType, filter, preferences);
                // An item without such media yields null, not a fault.
                return info != null ? makeConfigDependentMediaInfo( info) : null;
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (DatabaseException | DataProcessingException | PackageNotFoundException dpEx)
            {
                throw new BasketServiceFault( dpEx, "failed to fetch configuration dependent media information");
            }
        }
    }

    @WebMethod(operationName = "getAllConfigDependentMedia")
    public List<ConfigDependentMediaInfo> getAllConfigDependentMedia(
        @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "itemId")    @XmlElement(required = true) String itemId)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final IBasketItem basketItem = basket.getItem( parseId( itemId, BItemId::fromString, "itemId"));
                if (!(basketItem instanceof IArticleItem))
                    throw new BasketServiceFault( "not an article item");

                final IArticleItem articleItem = (IArticleItem) basketItem;

                final List<egr.eai.product.ofml.ConfigDependentMediaInfo> infos = articleItem.getAllConfigDependentMedia();
                final List<ConfigDependentMediaInfo> result = new ArrayList<>( infos.size());

                for (egr.eai.product.ofml.ConfigDependentMediaInfo info : infos)
                {
                    result.add( makeConfigDependentMediaInfo( info));
                }

                return result;
            }
            catch (UnknownItemIdException uiiEx)
            {
                throw new BasketServiceFault( uiiEx, "unknown item id");
            }
            catch (DatabaseException | DataProcessingException | PackageNotFoundException dpEx)
            {
                throw new BasketServiceFault( dpEx, "failed to fetch configuration dependent media information");
            }
        }
    }

     @WebMethod(operationName = "setLanguages")
    public void setLanguages(
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "languages") List<String> languages,
        @WebParam(name = "mode") SetLanguagesMode mode)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IServerSession session = context.session;

            if (mode == null)
            {
                mode = SetLanguagesMode.Default;
            }

            // Only a non-default mode also writes the languages into the project. A null mode
            // counts as Default.
            final boolean updateProjectData = mode != SetLanguagesMode.Default;
            // The project is fetched outside the try, so a failure here is not reported as an
            // invalid language list.
            final IProject project = updateProjectData ? context.getProject() : null;

            try
            {
                // The session languages are set before the project languages. If the project
                // rejects the list, the session keeps the new languages while the fault is thrown.
                session.getLocale().setProductDataLanguages( languages);
                if (updateProjectData)
                {
                    assert( project != null);
                    project.setLanguages( LanguageTags.fromStrings( languages.iterator()));
                }
            }
            catch( final IllegalArgumentException iaex)
            {
                throw new BasketServiceFault( iaex, "invalid language list");
            }
        }
    }

    @WebMethod(operationName = "getLanguages")
    public List<String> getLanguages( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId)
        throws BasketServiceFault
    {
        // Only the session is locked here; no basket or project is needed to read the languages.
        try (final LockedSession context = acquireSession( sessionId))
        {
            final IServerSession session = context.getSession();
            return session.getLocale().getProductDataLanguages();
        }
    }

    @WebMethod(operationName = "setCurrency")
    public void setCurrency(
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name = "currency") @XmlElement(required = true) String currency)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();

            try
            {
                final Currency possibleCurrency;
                try
                {
                    // A null or unknown code is reported with the code as sent, e.g. "'XYZ' is not
                    // a supported ISO 4217 currency code"; a null code shows as 'null'.
                    possibleCurrency = Util.gGetCurrencyInstance( currency);
                }
                catch (NullPointerException | IllegalArgumentException ncEx)
                {
                    throw new BasketServiceFault( ncEx, "'%s' is not a supported ISO 4217 currency code", currency);
                }
                
                ((IBasketConfig) basket).setCurrency( possibleCurrency);
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
            catch (ReadOnlyException roEx)
            {
                throw new BasketServiceFault( roEx, "cannot set basket currency");
            }
        }
    }

    @WebMethod(operationName = "getCurrency")
    public @XmlElement(required = true) String getCurrency( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            final IBasket basket = context.getBasket();
            return ((IBasketConfig) basket).getCurrency().getCurrencyCode();
        }
    }

    @WebMethod(operationName = "getReferenceCurrency")
    public @XmlElement(required = true) String getReferenceCurrency( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name ="active") Boolean active)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            if (active == null)
            {
                active = true;
            }

            final IBasketCurrencyConverter converter = context.getBasket().getCurrencyConverter();
            // active (true when omitted) selects the active currency set; false selects the
            // converter's default currencies.
            final ICurrencyProvider provider = active ? converter.getCurrencies() : converter.getDefaultCurrencies();
            final Currency currency = provider.getReferenceCurrency();
            
            // With no reference currency set, the result is "" instead of a fault.
            return currency != null ? currency.getCurrencyCode() : "";
        }
    }

    @WebMethod(operationName = "getExchangeRates")
    public List<WSExchangeRate> getExchangeRates( 
        @WebParam(name ="sessionId") @XmlElement(required = true) String sessionId,
        @WebParam(name ="currencies") List<String> currencies,
        @WebParam(name ="active") Boolean active)
        throws BasketServiceFault
    {
        try (final CallContext context = acquireCallContext( sessionId))
        {
            if (active == null)
            {
                active = true;
            }

            try
            {
                final IBasketCurrencyConverter converter = context.getBasket().getCurrencyConverter();
                final ICurrencyProvider provider = active ? converter.getCurrencies() : converter.getDefaultCurrencies();

                final Collection<Currency> currencies_;
                // A null or empty list means all currencies known to the converter. Otherwise, the
                // requested codes are returned in the order given, duplicates included.
                if (currencies == null || currencies.isEmpty())
                {
                    currencies_ = converter.getKnownCurrencies();
                }
                else
                {
                    currencies_ = new ArrayList<>( currencies.size());
                    for (String currency : currencies)
                    {
                        currencies_.add( getCurrencyInstance( "currencies", currency, false));
                    }
                }
    
                final List<WSExchangeRate> result = new ArrayList<>( currencies_.size());
                for( Currency currency : currencies_)
                {
                    // The date passed is LocalDate.MAX, the latest date Java can represent, rather
                    // than the current date.
                    Decimal64 rate = provider.getConversionRate( currency, LocalDate.MAX);
                    result.add( new WSExchangeRate( currency, rate));
                }
                
                return result;
            }
            catch (ArgumentException aEx)
            {
                throw new BasketServiceFault( aEx, "invalid argument");
            }
        }
    }

	@WebMethod(operationName = "setExchangeRates")
	public void setExchangeRates(
		@WebParam(name = "sessionId")  @XmlElement(required = true) String sessionId,
		@WebParam(name = "exchangeRates") List<WSExchangeRate> exchangeRates,
		@WebParam(name = "referenceCurrency") String referenceCurrencyStr
		) throws BasketServiceFault {
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
			final IProject project = ctx.getProject();
			final IBasket basket = active ? ctx.getBasket() : null;
			final IPricingProcedure pp = getPricingProcedure(ctx, basket, ppName);
			final LanguageList languages = getPricingProcedureLanguages(project);
			final List<ConditionType> list;
			// An empty name list returns the condition types of all lines in procedure order,
			// skipping lines that have none. Otherwise each name must match a line or the whole
			// call faults.
			if(conditionTypeNames.isEmpty()) {
				final Collection<? extends IPricingProcedureLine> lines = pp.getLines();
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
			try {
				// validate returns the options to use from here on, so the parameter is reassigned
				// before getFlags is read.
				options = GetPriceCalculationSheetOptions.validate(options);
				DispRef<? extends ICalculation> cc = getCalculation(ctx, itemIds, ppName, options, options.getFlags());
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
		try(BasicWebService<BasketServiceFault>.CallContext ctx = acquireCallContext(sessionId)) {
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

  /**
   * Builds one calculation sheet per selected basket item for pricing procedure ppName, in
   * selection order. Items are left out only when they need a group calculation and group
   * calculations are unavailable.
   */
  private List<ItemCalculationSheet> getPriceCalculationSheets(CallContext context, IBasket basket,
                                                               List<String> itemIds, String ppName,
                                                               GetPriceCalculationSheetOptions options)
      throws BasketServiceFault, InconsistentStateException {
    Collection<IBasketItem> items =
        selectItems(basket, parseIdList(itemIds, BItemId::fromString, "itemIds"), options);
    List<ItemCalculationSheet> sheets = new ArrayList<>(items.size());
    Flags<GroupCalculationFlag> flags = options.getFlags();
    // Cleared by the first FeatureNotEnabledException from newGroupCalculation. After that, items
    // that need a group calculation are skipped without another attempt, so the result can hold
    // fewer sheets than selected items and the message is logged only once.
    boolean gcAvail = true;
    for (IBasketItem item : items) {
      assert item != null;
      IArticleItem artItem = item instanceof IArticleItem ? (IArticleItem) item : null;
      DispRef<? extends ICalculation> disp_calculation;
      // An article item uses its own item calculation unless the flags force a group calculation.
      // Every other item is priced through a group calculation over all of its item ids.
      if (artItem != null && !forceUseOfGroupCalc(flags, artItem)) {
        disp_calculation = getItemCalculation(artItem, ppName);
      } else if (!gcAvail) {
        continue;
      } else {
        try {
          disp_calculation = newGroupCalculation(basket, getAllItemIds(item), ppName, flags);
        } catch (FeatureNotEnabledException e) {
          log(context).info(e, "getPriceCalculationSheets: support for group calculations is not available");
          gcAvail = false;
          continue;
        }
      }
      try {
        // The sheet is built while the calculation is still held. The finally releases each
        // calculation, including when building the sheet throws.
        WSCalculationSheet calculationSheet = WSCalculationSheet.newInstance(context, disp_calculation.get());
        sheets.add(new ItemCalculationSheet(item.getItemId().toString(), calculationSheet));
      } finally {
        disp_calculation.dispose();
      }
    }
    return sheets;
  }

  /**
   * View counterpart of the basket overload. It follows the same selection and group-calculation
   * rules for view items.
   */
  private List<ItemCalculationSheet> getPriceCalculationSheets(CallContext context, IBasketView view,
                                                               List<String> itemIds, String ppName,
                                                               GetPriceCalculationSheetOptions options)
      throws BasketServiceFault, InconsistentStateException {
    Collection<IBasketViewItem> items =
        selectItems(view, parseIdList(itemIds, VItemId::fromString, "itemIds"), options);
    List<ItemCalculationSheet> sheets = new ArrayList<>(items.size());
    Flags<GroupCalculationFlag> flags = options.getFlags();
    boolean gcAvail = true;
    for (IBasketViewItem item : items) {
      assert item != null;
      DispRef<? extends ICalculation> disp_calculation;
      // Unlike the basket overload, this try also covers the item-calculation branch. A
      // FeatureNotEnabledException from getItemCalculation therefore skips that item too, and no
      // group calculation is attempted for any later item.
      try {
        IArticleViewItem artItem = item instanceof IArticleViewItem ? (IArticleViewItem) item : null;
        if (artItem != null && !forceUseOfGroupCalc(flags, artItem)) {
          disp_calculation = getItemCalculation(artItem, ppName);
        } else if (!gcAvail) {
          continue;
        } else {
          disp_calculation = newGroupCalculation(view, getAllItemIds(item), ppName, flags);
        }
      } catch (FeatureNotEnabledException e) {
        // Keeps repeated failures down to a single log message.
        if (gcAvail) {
          log(context).info(e, "getPriceCalculationSheets: support for group calculations is not available");
          gcAvail = false;
        }
        continue;
      }
      try {
        WSCalculationSheet calculationSheet = WSCalculationSheet.newInstance(context, disp_calculation.get());
        sheets.add(new ItemCalculationSheet(item.getItemId().toString(), calculationSheet));
      } finally {
        disp_calculation.dispose();
      }
    }
    return sheets;
  }

  @WebMethod(operationName = "addManualCondition")
  public int addManualCondition(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    // The calculation obtained in this block is disposed in the inner finally, before the call
    // context closes at the end of the block.
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        LineKey key = disp_calculation.get().addManualCondition(condType, null);
        // Returns -1 when adding the condition yields no line key.
        return key != null ? key.getCounter() : -1;
      } catch (InvalidUnicodeIdentifierException e) {
        throw new BasketServiceFault(e, "invalid pricing procedure identifier: %s", ppName);
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "condition type can not be manually added");
      } catch (NameNotFoundException e) {
        throw new BasketServiceFault(e, "pricing procedure does not list condition type");
      } catch (ReadOnlyException e) {
        throw new BasketServiceFault(e, "manual condition can not be added to read-only calculation");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "removeCondition")
  public boolean removeCondition(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        // A missing condition is reported as false rather than as a fault, unlike the set and
        // reset operations.
        if (cond == null) {
          return false;
        } else {
          disp_calculation.get().removeCondition(cond.getLineKey());
          return true;
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "condition can not be deleted");
      } catch (ReadOnlyException e) {
        throw new BasketServiceFault(e, "condition can not be removed from read-only calculation");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "setCalculationRule")
  public void setCalculationRule(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "calcRule") @XmlElement(required = true) CalculationRule calcRule,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        // The result of validate replaces options and must come before getCalculation, because
        // both the item selection and the flags are read from it. An ArgumentException here
        // reaches the outer catch as "invalid argument".
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          cond.setManualCalculationRule(calcRule);
        } catch (ArgumentException e) {
          throw new BasketServiceFault(e, "calculation rule is invalid for condition");
        } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
          throw new BasketServiceFault(e, "modification of calculation rule is prohibited");
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "resetCalculationRule")
  public void resetCalculationRule(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        // As in setCalculationRule, options are validated before their flags are read. An
        // ArgumentException from the reset also ends up as "invalid argument".
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond != null) {
            cond.resetManualCalculationRule();
          } else {
            throw new BasketServiceFault("condition not found in calculation");
          }
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setConditionAmount")
  public void setConditionAmount(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "amount") @XmlElement(required = true) BigDecimal amount,
      @WebParam(name = "currency") @XmlElement(required = true) String currency,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          setConditionAmount(cond, amount, currency);
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "resetConditionAmount")
  public void resetConditionAmount(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond != null) {
            cond.resetManualConditionAmount();
          } else {
            throw new BasketServiceFault("condition not found in item calculation");
          }
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setConditionDescription")
  public void setConditionDescription(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "lang") String lang,
      @WebParam(name = "description") @XmlElement(required = true) String description)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      IBasket basket = context.getBasket();
      try {
        // With no language given, the first language of the basket's pricing procedures is used.
        if (lang == null) {
          lang = getPricingProcedureLanguages(basket).get(0);
        }
        // Renames the pricing-procedure line itself, not individual item conditions.
        // setItemConditionDescription changes those. A null ppName is passed through
        // Strings.gEnsureNonNull before the lookup.
        IPricingProcedureLine line = basket.getPriceCalculation(Strings.gEnsureNonNull(ppName)).getPricingProcedure().getLine(condType);
        if (line == null) {
          throw new BasketServiceFault("condition not found in pricing procedure");
        }
        line.setDisplayName(lang, description);
      } catch (NameNotFoundException | ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  @WebMethod(operationName = "setItemConditionDescription")
  public void setItemConditionDescription(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "lang") String lang,
      @WebParam(name = "description") @XmlElement(required = true) String description,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      IBasket basket = context.getBasket();
      try {
        // Item ids are parsed before the language is resolved, so a malformed id list fails first.
        List<BItemId> req = parseIdList(itemIds, BItemId::fromString, "itemIds");
        lang = lang != null ? lang : getPricingProcedureLanguages(basket).get(0);
        Collection<IBasketItem> items = selectItems(basket, req, options);
        ArrayList<IItemCalculation> calculations = new ArrayList<>(items.size());
        for (IBasketItem item : items) {
          // Non-article items, and calculations that are not item calculations, are skipped
          // without a fault. Only an empty result is rejected.
          if (item instanceof IArticleItem) {
            IArticleItem artItem = (IArticleItem) item;
            try {
              ICalculation calc = artItem.getCalculation(ppName);
              if (calc instanceof IItemCalculation) {
                calculations.add((IItemCalculation) calc);
              }
            } catch (InvalidUnicodeIdentifierException e) {
              throw new BasketServiceFault(e, "invalid pricing procedure name: %s", ppName);
            }
          }
        }
        if (calculations.isEmpty()) {
          throw new BasketServiceFault("no item calculation found");
        }
        // Looked up only after at least one item calculation exists, so an empty selection is
        // reported before an unknown pricing procedure.
        IPricingProcedureLine line = getPricingProcedure(context, basket, ppName).getLine(condType);
        if (line == null) {
          throw new BasketServiceFault("condition type '%s' not found", condType);
        }
        // All matching conditions are gathered before any is renamed, so a missing line or an
        // unmatched counter changes nothing. A ReadOnlyPropertyException inside the renaming loop
        // can still leave earlier conditions renamed.
        ArrayList<IItemCondition> conditions = new ArrayList<>(calculations.size());
        for (IItemCalculation calculation : calculations) {
          conditions.addAll(getItemConditions(context, calculation, line, counter));
        }
        // Only a non-negative counter must match a condition. With a negative counter and no
        // matches, the call returns without a fault.
        if (counter >= 0 && conditions.isEmpty()) {
          throw new BasketServiceFault("no condition found");
        }
        for (IItemCondition cond : conditions) {
          cond.setDisplayName(lang, description);
        }
      } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
        throw new BasketServiceFault(e, "item condition description is read-only");
      } catch (InvalidUnicodeIdentifierException e) {
        throw new BasketServiceFault(e, "invalid condition type name: %s", condType);
      } catch (NameNotFoundException e) {
        throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      } catch (InconsistentStateException e) {
        log(context).debug(e);
        throw new BasketServiceFault(e, "inconsistent basket state");
      }
    }
  }

  @WebMethod(operationName = "setQuantityRelation")
  public void setQuantityRelation(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "quantity") @XmlElement(required = true) BigDecimal quantity,
      @WebParam(name = "unit") @XmlElement(required = true) String unit,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      // Uses the fixed flags. The ItemSelectionOptions are passed on as given, without a validate
      // step.
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        if (cond == null) {
          throw new BasketServiceFault("condition not found in calculation");
        } else if (!(cond instanceof IItemCondition)) {
          throw new BasketServiceFault("item IDs do not specify an item calculation");
        }
        // An empty unit keeps the unit of the condition's current quantity relation, so only the
        // amount changes. For example, quantity 5 with unit "" on a relation of 1 in some unit
        // becomes 5 in that same unit. The BigDecimal is converted to Decimal64 before it is
        // stored.
        UnitOfMeasure uom;
        if (unit.isEmpty()) {
          uom = ((IItemCondition) cond).getQuantityRelation().getUnit();
        } else {
          try {
            // An unknown unit code surfaces as IllegalArgumentException, which is mapped to a
            // fault here instead of escaping the web method.
            uom = UnitOfMeasure.getInstance(unit);
          } catch (IllegalArgumentException e) {
            throw new BasketServiceFault(e, "invalid or unknown UNECE unit of measure");
          }
        }
        ((IItemCondition) cond).setManualQuantityRelation(new Quantity(Decimal64.valueOf(quantity), uom));
      } catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
        throw new BasketServiceFault(e, "modification of quantity relation prohibited");
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "quantity and/or unit invalid for condition");
      } catch (OperationNotSupportedException e) {
        // The current calculation rule of the condition can forbid a manual quantity relation.
        throw new BasketServiceFault(e, "quantity relation can not be set with current calculation rule");
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "resetQuantityRelation")
  public void resetQuantityRelation(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "options") ItemSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, EXCL_INACTIVE_ITEMS);
      try {
        // As in setQuantityRelation, only item conditions accept the reset. A missing or non-item
        // condition is a fault rather than a no-op.
        ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
        if (cond == null) {
          throw new BasketServiceFault("condition not found in calculation");
        } else if (!(cond instanceof IItemCondition)) {
          throw new BasketServiceFault("item IDs do not specify an item calculation");
        }
        ((IItemCondition) cond).resetManualQuantityRelation();
      } finally {
        disp_calculation.dispose();
      }
    }
  }

  @WebMethod(operationName = "adjustConditionValue")
  public void adjustConditionValue(
      @WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
      @WebParam(name = "itemIds") List<String> itemIds,
      @WebParam(name = "ppName") @XmlElement(required = true) String ppName,
      @WebParam(name = "condType") @XmlElement(required = true) String condType,
      @WebParam(name = "counter") int counter,
      @WebParam(name = "value") @XmlElement(required = true) BigDecimal value,
      @WebParam(name = "currency") @XmlElement(required = true) String currency,
      @WebParam(name = "options") CondGroupSelectionOptions options)
      throws BasketServiceFault {
    try (CallContext context = acquireCallContext(sessionId)) {
      try {
        options = CondGroupSelectionOptions.validate(options);
        DispRef<? extends ICalculation> disp_calculation = getCalculation(context, itemIds, ppName, options, options.getFlags());
        try {
          // Follows the same validate, lookup and dispose sequence as setConditionAmount. A
          // missing condition is a fault.
          ICondition cond = getCondition(context, disp_calculation.get(), condType, counter);
          if (cond == null) {
            throw new BasketServiceFault("condition not found in calculation");
          }
          adjustConditionValue(cond, value, currency);
        } finally {
          disp_calculation.dispose();
        }
      } catch (ArgumentException e) {
        throw new BasketServiceFault(e, "invalid argument");
      }
    }
  }

  /**
   * Adjusts the amount of one calculation line addressed by level and counter. A condition line
   * gets its amount set, and a subtotal line gets its amount adjusted.
   */
  @WebMethod( operationName = "adjustCalculationLineAmount" )
  public void adjustCalculationLineAmount(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" )
      List<String> itemIds,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "level" ) int level,
      @WebParam( name = "counter" ) int counter,
      @WebParam( name = "amount" )
      @XmlElement( required = true )
      BigDecimal amount,
      @WebParam( name = "currency" )
      @XmlElement( required = true )
      String currency,
      @WebParam( name = "options" ) CondGroupSelectionOptions options )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      try {

        // Options are validated before use, and the calculation is looked up with the flags of the
        // validated options.
        CondGroupSelectionOptions validatedOpts = CondGroupSelectionOptions.validate( options );
        DispRef<? extends ICalculation> calculationRef =
            getCalculation( context, itemIds, ppName, validatedOpts, validatedOpts.getFlags() );

        // The reference exists only after getCalculation has succeeded, so the inner try starts
        // here and nothing is left to dispose if the lookup fails.
        try {
          switch( getCalculationLine( context, calculationRef.get(), level, counter ) ) {
          case ICondition condition -> setConditionAmount( condition, amount, currency );
          case ISubtotal subtotal -> adjustSubtotalAmount( subtotal, amount, currency );
          // Without case null, a null line would make the switch throw NullPointerException
          // instead of a fault.
          case null, default -> throw new BasketServiceFault( "line is neither a condition nor a subtotal" );
          }

        } finally {
          // Released on every exit, including the fault thrown for an unsupported line type.
          calculationRef.dispose();
        }

      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }
    }
  }

  /**
   * Same flow as adjustCalculationLineAmount, but adjusts the line's value instead of its amount.
   */
  @WebMethod( operationName = "adjustCalculationLineValue" )
  public void adjustCalculationLineValue(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" )
      List<String> itemIds,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "level" ) int level,
      @WebParam( name = "counter" ) int counter,
      @WebParam( name = "value" )
      @XmlElement( required = true )
      BigDecimal value,
      @WebParam( name = "currency" )
      @XmlElement( required = true )
      String currency,
      @WebParam( name = "options" ) CondGroupSelectionOptions options )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      try {

        CondGroupSelectionOptions validatedOpts = CondGroupSelectionOptions.validate( options );
        DispRef<? extends ICalculation> calculationRef =
            getCalculation( context, itemIds, ppName, validatedOpts, validatedOpts.getFlags() );

        try {
          // Any line that is neither a condition nor a subtotal, including null, is rejected by
          // the default branch.
          switch( getCalculationLine( context, calculationRef.get(), level, counter ) ) {
          case ICondition condition -> adjustConditionValue( condition, value, currency );
          case ISubtotal subtotal -> adjustSubtotalValue( subtotal, value, currency );
          case null, default -> throw new BasketServiceFault( "line is neither a condition nor a subtotal" );
          }

        } finally {
          calculationRef.dispose();
        }

      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }
    }
  }

  @WebMethod( operationName = "listTaxSchemes" )
  public List<WSTaxSchemeDescription> listTaxSchemes(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "active" ) boolean active,
      @WebParam( name = "country" )
      @XmlElement( required = true )
      String country )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IProject project = context.getProject();
      // When active is false, the session's basket configuration supplies the tax configuration
      // instead of the active basket.
      IBasket basket = active ? context.getBasket() : null;
      // Declared outside the try so the catch can read the state it had when the exception was
      // thrown.
      boolean specificCountry = false;

      try {
        ITaxConfiguration taxConfig =
            basket == null
                ? context.session.getBasketConfiguration().getTaxConfiguration()
                : ((IBasketConfig) basket).getTaxConfiguration();

        // An empty country lists the schemes of every known country and region, not of none.
        Set<String> countries = country.isEmpty() ? taxConfig.getKnownCountries() : Collections.singleton( country );
        LanguageList pricingLangs = getPricingProcedureLanguages( project );
        List<WSTaxSchemeDescription> schemeDescriptions = new ArrayList<>();

        for( String countryCode : countries ) {
          // only a failing region lookup of the requested country counts as an invalid argument
          specificCountry = countryCode.equals( country );
          Set<String> regions = taxConfig.getKnownRegions( countryCode );
          // Once the regions are known, any later failure, such as an unknown scheme code, is
          // reported as an unexpected error rather than an invalid argument.
          specificCountry = false;

          for( String regionCode : regions ) {
            for( String schemeCode : taxConfig.getKnownTaxSchemes( countryCode, regionCode ) ) {
              ITaxScheme taxScheme = taxConfig.getTaxScheme( schemeCode );
              schemeDescriptions.add( new WSTaxSchemeDescription( taxScheme, pricingLangs ) );
            }
          }
        }

        return schemeDescriptions;

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        // The message depends on where the failure happened. Only a region lookup for the
        // explicitly requested country yields "invalid argument".
        throw new BasketServiceFault( e, specificCountry ? "invalid argument" : "unexpected error" );
      }

    }
  }

  /**
   * Describes one scheme in the pricing procedure languages of the project, taken from the basket
   * or the session configuration according to active.
   */
  @WebMethod( operationName = "getTaxScheme" )
  @XmlElement( required = true )
  public WSTaxScheme getTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "active" ) boolean active,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IProject project = context.getProject();
      IBasket basket = active ? context.getBasket() : null;

      try {
        ITaxConfiguration taxConfig =
            basket == null
                ? context.session.getBasketConfiguration().getTaxConfiguration()
                : ((IBasketConfig) basket).getTaxConfiguration();

        ITaxScheme taxScheme = taxConfig.getTaxScheme( schemeId );
        LanguageList pricingLangs = getPricingProcedureLanguages( project );
        return new WSTaxScheme( taxScheme, pricingLangs );

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  /**
   * Reads the current scheme from the active basket's tax configuration; there is no session-wide
   * variant.
   */
  @WebMethod( operationName = "getCurrentTaxScheme" )
  @XmlElement( required = true )
  public String getCurrentTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      // The basket must also implement IBasketConfig; otherwise the cast throws
      // ClassCastException.
      ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
      // Returns only the scheme id, not its description.
      return taxConfig.getCurrentTaxScheme().getId();

    }
  }

  /**
   * Makes schemeId the current scheme of the active basket and updates article tax information if
   * the scheme change requires it.
   */
  @WebMethod( operationName = "selectCurrentTaxScheme" )
  public void selectCurrentTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        // Only a basket tax configuration can be modified. This fault is not caught by the catch
        // below, so it reaches the caller unchanged.
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "the current tax scheme cannot be changed" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

        // The key of the current scheme must be read before the change.
        // condUpdateOFMLArticleTaxInfo compares it against the new state, and reading it
        // afterwards would lose the old value.
        TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
        basketTaxConfiguration.selectCurrentTaxScheme( schemeId );
        condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  /**
   * Resets the whole basket tax configuration. Article tax information is then updated against the
   * key that was current before the reset.
   */
  @WebMethod( operationName = "resetTaxConfiguration" )
  public void resetTaxConfiguration(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
      if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
        throw new BasketServiceFault( "the tax configuration cannot be changed" );
      }

      IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

      // Captured before reset() for the same comparison in condUpdateOFMLArticleTaxInfo.
      TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
      basketTaxConfiguration.reset();
      condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

    }
  }

  @WebMethod( operationName = "resetTaxScheme" )
  public void resetTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "the current tax scheme cannot be changed" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

        // Captured before resetTaxScheme, which may change the current scheme's key.
        TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
        basketTaxConfiguration.resetTaxScheme( schemeId );
        condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  @WebMethod( operationName = "setTaxRate" )
  public void setTaxRate(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId,
      @WebParam( name = "typeId" )
      @XmlElement( required = true )
      String typeId,
      @WebParam( name = "categoryId" )
      @XmlElement( required = true )
      String categoryId,
      @WebParam( name = "rate" )
      @XmlElement( required = true )
      BigDecimal rate )
      throws BasketServiceFault {

    setOrResetTaxRate( sessionId, schemeId, typeId, categoryId, rate, false );
  }

  @WebMethod( operationName = "resetTaxRate" )
  public void resetTaxRate(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId,
      @WebParam( name = "typeId" )
      @XmlElement( required = true )
      String typeId,
      @WebParam( name = "categoryId" )
      @XmlElement( required = true )
      String categoryId )
      throws BasketServiceFault {

    setOrResetTaxRate( sessionId, schemeId, typeId, categoryId, null, true );
  }

  /**
   * Shared by setTaxRate and resetTaxRate. rate is only read when reset is false, so resetTaxRate
   * passes null.
   */
  private void setOrResetTaxRate(
      String sessionId,
      String schemeId,
      String typeId,
      String categoryId,
      BigDecimal rate,
      boolean reset ) throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "tax configuration cannot be modified" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;
        // Each step of the chain throws the matching Unknown...Exception when its id is not found.
        IBasketTaxCategory taxCategory =
            basketTaxConfiguration
                .getTaxScheme( schemeId )
                .getTaxType( typeId )
                .getTaxCategory( categoryId );

        // Checked before any change. A ReadOnlyException raised later by setRate or resetRate
        // yields the same message.
        if( taxCategory.isRateReadOnly() ) {
          throw new BasketServiceFault( "tax category cannot be modified" );
        }

        if( reset ) {
          taxCategory.resetRate();
        } else {
          taxCategory.setRate( Decimal64.valueOf( rate ) );
        }

      } catch( ArgumentException | IllegalArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownTaxSchemeException | UnknownTaxTypeException | UnknownTaxCategoryException e ) {
        // All three exceptions are BasketExceptions and give their message. The fault carries
        // only that text, without the cause.
        throw new BasketServiceFault( e.getMessage() );
      } catch( ReadOnlyException e ) {
        throw new BasketServiceFault( e, "tax category cannot be modified" );
      }

    }
  }

  @WebMethod( operationName = "getTaxInformation" )
  public List<TaxInfo> getTaxInformation(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemId" )
      @XmlElement( required = true )
      String itemId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        // The parameter name is passed so a parse failure can name the offending argument.
        IBasketItem item = basket.getItem( parseId( itemId, BItemId::fromString, "itemId" ) );
        // Only article items carry tax information. Other item types are rejected before the call.
        if( !(item instanceof IArticleItem) ) {
          throw new BasketServiceFault( "not an article item" );
        }

        return ((IArticleItem) item).getArticleTaxInfo();

      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( NoValidTaxInformationException e ) {
        throw new BasketServiceFault( e, "failed to fetch OFML tax information" );
      } catch( OperationNotSupportedException e ) {
        // This message reports OperationNotSupportedException as raised for set articles.
        throw new BasketServiceFault( e, "a set article does not have tax information" );
      }

    }
  }

  @WebMethod( operationName = "setTaxInformation" )
  public void setTaxInformation(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemId" )
      @XmlElement( required = true )
      String itemId,
      @WebParam( name = "taxType" )
      @XmlElement( required = true )
      String taxType,
      @WebParam( name = "taxCategory" )
      @XmlElement( required = true )
      String taxCategory )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        IBasketItem item = basket.getItem( parseId( itemId, BItemId::fromString, "itemId" ) );
        if( !(item instanceof IArticleItem) ) {
          throw new BasketServiceFault( "not an article item" );
        }

        // an empty category string is passed on as no category
        ((IArticleItem) item).setTaxCategory( taxType, taxCategory.isEmpty() ? Optional.empty() : Optional.of( taxCategory ) );

      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownTaxTypeException e ) {
        throw new BasketServiceFault( e, "unknown tax type" );
      } catch( UnknownTaxCategoryException e ) {
        throw new BasketServiceFault( e, "unknown tax category" );
      } catch( NoValidTaxInformationException e ) {
        throw new BasketServiceFault( e, "no valid tax information" );
      } catch( OperationNotSupportedException e ) {
        throw new BasketServiceFault( e, "unable to set tax information" );
      }

    }
  }

  /**
   * Changes the alternative or optional position state of the selected items, including sub
   * articles, for the given pricing procedure.
   */
  @WebMethod( operationName = "changeAlternativePositionState" )
  public boolean changeAlternativePositionState(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds,
      @WebParam( name = "options" ) ItemSelectionOptions options,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "altPos" ) boolean altPos,
      @WebParam( name = "optional" ) Boolean optional )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        // The selected items are reduced to their ids before the basket call.
        return basket.changeInactivePositionState(
            Immutable.map(
                selectItems( basket, parseIdList( itemIds, BItemId::fromString, "itemIds" ), options ),
                IBasketItem::getItemId ),
            OperationMode.SubArticles.flags(),
            ppName,
            altPos,
            Optional.ofNullable( optional ) );

      } catch( FeatureNotEnabledException e ) {
        // Only the message is forwarded; the fault carries no cause.
        throw new BasketServiceFault( e.getMessage() );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( InconsistentStateException e ) {
        // Logged at debug level before it is turned into a fault, so the details stay available on
        // the server.
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Turns the content of a folder into a set article and returns the new item's id.
   */
  @WebMethod( operationName = "convertToSetArticle" )
  @XmlElement( required = true )
  public String convertToSetArticle(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "folderId" )
      @XmlElement( required = true )
      String folderId,
      @WebParam( name = "opMode" ) WSOperationMode opMode )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        BItemId itemId = basket.convertToSetArticle(
            parseId( folderId, BItemId::fromString, "folderId" ),
            WSOperationMode.convert( opMode ) );

        // A null id means the operation was canceled. This call is non-interactive and cannot be
        // canceled, so this is treated as an internal error rather than a fault.
        if( itemId.isNull() ) {
          throw new AssertionError( "unexpected cancelation of non-interactive operation" );
        }

        return itemId.toString();

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( InconsistentStateException e ) {
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Returns the id as reported by breakUpSetArticle.
   */
  @WebMethod( operationName = "breakUpSetArticle" )
  @XmlElement( required = true )
  public String breakUpSetArticle(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "setArtId" )
      @XmlElement( required = true )
      String setArtId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        BItemId itemId =
            basket.breakUpSetArticle(
                parseId( setArtId, BItemId::fromString, "setArtId" ),
                Flags.empty() );

        return itemId.toString();

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( InconsistentStateException e ) {
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Ids are parsed as a whole. A malformed id fails before anything is collapsed.
   */
  @WebMethod( operationName = "collapseSetArticles" )
  public void collapseSetArticles(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        basket.collapseSetArticles( parseIdList( itemIds, BItemId::fromString, "itemIds" ) );

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      }

    }
  }

  /**
   * Same handling as collapseSetArticles. Only a disabled feature or an unknown id is translated
   * here.
   */
  @WebMethod( operationName = "expandSetArticles" )
  public void expandSetArticles(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        basket.expandSetArticles( parseIdList( itemIds, BItemId::fromString, "itemIds" ) );

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      }

    }
  }

    @WebMethod (operationName = "addToSetArticle")
    public void addToSetArticle ( @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
                                  @WebParam (name = "itemIds") List<String> itemIds,
                                  @WebParam (name = "opMode") WSOperationMode opMode )
        throws BasketServiceFault
    {
        // The call context is closed on every exit, including faults. Every operation in this
        // service opens it the same way and takes the session's basket from it.
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                // A false result is treated as a cancelation. The service considers that
                // impossible for the operation modes it passes, so it escapes as an AssertionError
                // rather than as a fault.
                if ( !bkt.addToSetArticle(parseIdList(itemIds, BItemId::fromString, "itemIds"), WSOperationMode.convert(opMode)) )
                    throw new AssertionError("unexpected cancelation of non-interactive operation");
            } catch ( FeatureNotEnabledException e ) {
                // Only the message is passed on here. The other faults wrap the exception together
                // with a fixed description.
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( InconsistentStateException e ) {
                // Only inconsistent basket state is logged before being turned into a fault.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "removeFromSetArticle")
    public void removeFromSetArticle ( @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
                                       @WebParam (name = "itemIds") List<String> itemIds,
                                       @WebParam (name = "opMode") WSOperationMode opMode )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                // As in addToSetArticle, a false result means cancelation, which is not expected
                // here.
                if ( !bkt.removeFromSetArticle(parseIdList(itemIds, BItemId::fromString, "itemIds"), WSOperationMode.convert(opMode)) )
                    throw new AssertionError("unexpected cancelation of non-interactive operation");
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "updateBasketArticles")
    public List<WSUpdateBasketArticleResult> updateBasketArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "catalogIds") List<String> catalogIds,
            @WebParam (name = "options") UpdateBasketArticlesOptions options )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> bItemIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // The price date is taken from options, and a null options object means no price
                // date.
                List bCatalogIds = parseCatalogIds(catalogIds, "catalogIds");
                Flags opFlags = UpdateBasketArticlesOptions.toOperationMode(options);
                Map result = bkt.updateBasketArticles(bItemIds, options != null ? options.priceDate : null, bCatalogIds, opFlags);
                List<WSUpdateBasketArticleResult> wsResult = new ArrayList<>(result.size());
                // Each entry of the result map becomes one WSUpdateBasketArticleResult, so the
                // response follows the map's iteration order, not the order of itemIds.
                for ( Map.Entry entry : (Set<Map.Entry>) result.entrySet() )
                    wsResult.add(new WSUpdateBasketArticleResult(entry));
                return wsResult;
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( OFMLRuntimeError e ) {
                // OFMLRuntimeError is logged, while the checked data errors below are not,
                // although both map to the same fault text.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "update article failed");
            } catch ( DataRegistrationException | DatabaseException | OFMLException e ) {
                throw new BasketServiceFault(e, "update article failed");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "convertToUserArticles")
    public List<String> convertToUserArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "options") ItemSelectionOptions srcOptions )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> srcIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // The items actually converted are chosen by selectItems from srcIds and
                // srcOptions, so they may differ from the requested ids.
                Map<BItemId, BItemId> result = bkt.convertToUserArticles(
                    Immutable.map(selectItems(bkt, srcIds, srcOptions), IBasketItem::getItemId), Flags.empty());
                // The response has exactly one entry per requested id, in request order. An id
                // that produced no new item yields the NULL id string. For example, srcIds [a, b]
                // with result {a→x} gives [x, NULL].
                List<String> wsResult = new ArrayList<>(itemIds.size());
                for ( BItemId srcId : srcIds ) {
                    BItemId dstId = result.get(srcId);
                    wsResult.add(dstId != null ? dstId.toString() : BItemId.NULL.toString());
                }
                return wsResult;
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    public List<String> splitUpCompositeArticles (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "itemIds") List<String> itemIds,
            @WebParam (name = "options") ItemSelectionOptions srcOptions )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                List<BItemId> srcIds = parseIdList(itemIds, BItemId::fromString, "itemIds");
                // Same mapping as convertToUserArticles: one output per requested id, with the
                // NULL id string where nothing was produced.
                Map<BItemId, BItemId> result = bkt.splitUpCompositeArticles(
                    Immutable.map(selectItems(bkt, srcIds, srcOptions), IBasketItem::getItemId), Flags.empty());
                List<String> wsResult = new ArrayList<>(itemIds.size());
                for ( BItemId srcId : srcIds ) {
                    BItemId dstId = result.get(srcId);
                    wsResult.add(dstId != null ? dstId.toString() : BItemId.NULL.toString());
                }
                return wsResult;
            } catch ( FeatureNotEnabledException e ) {
                throw new BasketServiceFault(e.getMessage());
            } catch ( UnknownItemIdException e ) {
                throw new BasketServiceFault(e, "unknown item id");
            } catch ( InconsistentStateException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "inconsistent basket state");
            }
        }
    }

    @WebMethod (operationName = "getBasketConfig")
    public WSBasketConfig getBasketConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
            // The basket object must also implement IBasketConfig, or this cast fails.
            IBasketConfig bktCfg = (IBasketConfig) bkt;
            return new WSBasketConfig(bktCfg, bkt.getOBKVersionInfo());
        }
    }

    @WebMethod (operationName = "changeBasketConfig")
    public void changeBasketConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "basketConfig") @XmlElement (required = true) WSBasketConfig cfgData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasketConfig bktCfg = (IBasketConfig) ctx.getBasket();
            try {
                // All parameters are checked before anything is changed, so a rejected request
                // leaves the configuration untouched.
                cfgData.checkChangeBasketConfigParams(bktCfg);
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                // A NULL or null field means "leave unchanged". The setters run one after another,
                // so if a later one throws, the earlier changes stay applied.
                if ( !cfgData._defaultView.isNull() )
                    bktCfg.setDefaultView(cfgData._defaultView);
                if ( cfgData._currency != null )
                    bktCfg.setCurrency(cfgData._currency);
                if ( cfgData.defaultPriceDate != null )
                    bktCfg.setDefaultPriceDate(cfgData.defaultPriceDate);
                if ( cfgData._defaultCalculation != null )
                    bktCfg.setDefaultPriceCalculation(cfgData._defaultCalculation);
            } catch ( ArgumentException | NameNotFoundException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "(part of) basket configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "getBasketColumns")
    public List<WSBasketColumn> getBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columnIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                Collection<ColumnId> ids;
                // An empty id list means all columns of the basket.
                if ( wsIds.isEmpty() )
                    ids = bktCfg.getColumnIds();
                else
                    ids = parseIdList(wsIds, ColumnId::fromString, "columnIds");
                List<WSBasketColumn> result = new ArrayList<>(ids.size());
                for ( ColumnId id : ids )
                    result.add(new WSBasketColumn(bktCfg.getColumn(id)));
                return result;
            } catch ( ArgumentException e ) {
                throw new AssertionError(e);
            }
        }
    }

    @WebMethod (operationName = "removeBasketColumns")
    public void removeBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columnIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                List<ColumnId> ids = parseIdList(wsIds, ColumnId::fromString, "columnIds");
                // With several ids, editability and removability are checked for all of them
                // first, so an invalid request removes none. A single column is only checked by
                // removeColumn itself, which then raises ReadOnlyException.
                if ( ids.size() > 1 ) {
                    if ( !bktCfg.areColumnsEditable() )
                        throw new BasketServiceFault("column configuration is read-only");
                    for ( ColumnId id : ids ) {
                        IBasketColumn c = bktCfg.getColumn(id);
                        if ( !c.isRemovable() )
                            throw new BasketServiceFault("column %s cannot be removed", id);
                    }
                }
                // Columns are removed in the order given.
                for ( ColumnId id : ids )
                    bktCfg.removeColumn(id);
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "addBasketColumns")
    public List<WSBasketColumn> addBasketColumns (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columns") List<WSBasketColumn> inData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
            IBasketConfig bktCfg = (IBasketConfig) bkt;
        // check params
            try {
                // Every column description is checked before the first column is added.
                inData.stream().forEach(WSBasketColumn::checkAddColumnsParams);
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                List<IBasketColumn> cols = new ArrayList<>(inData.size());
                try {
                    for ( WSBasketColumn cd : inData ) {
                        IBasketColumn col = bktCfg.addColumn(
                            cd._columnId,
                            cd.type,
                            cd.name,
                            cd.title);
                        cols.add(col);
                        // A default value column takes precedence over a literal default value. An
                        // empty defaultValue sets no default.
                        if ( !cd._defaultColumn.isNull() )
                            col.setDefaultValueColumnId(cd._defaultColumn);
                        else if ( !cd.defaultValue.isEmpty() )
                            col.setDefaultValue(cd.defaultValue);
                        col.setReadOnly(cd.readOnly);
                    }
                } catch ( Throwable e ) {
                    for ( IBasketColumn c : Util.gNewReverseIterable(cols) ) { // undo
                        Util.gCatchAll(e, () -> bktCfg.removeColumn(c.getId()));
                    }
                    throw e;
                }
                // The returned descriptions reflect the columns after their defaults and read-only
                // flag have been set.
                return Immutable.map(cols, WSBasketColumn::new);
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column configuration is read-only");
            }
        }
    }

    @WebMethod (operationName = "setBasketColumnProperties")
    public void setBasketColumnProperties (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "columns") List<WSBasketColumn> inData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // check params
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                inData.stream().forEach(cd -> cd.checkSetColumnPropertiesParams(bktCfg));
            } catch ( IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                // With several columns, any that is not editable but would receive a new value is
                // rejected before anything changes. A single column relies on its setters raising
                // ReadOnlyException.
                if ( inData.size() > 1 )
                    for ( WSBasketColumn cd : inData ) {
                        IBasketColumn c = bktCfg.getColumn(cd._columnId);
                        if ( !c.isEditable() && cd.hasNewValue(c) )
                            throw new BasketServiceFault("column %s cannot be modified", cd._columnId);
                    }
                // Null fields are left unchanged. The fields are applied in order, so a failure
                // part way leaves the earlier ones set.
                for ( WSBasketColumn cd : inData ) {
                    IBasketColumn col = bktCfg.getColumn(cd._columnId);
                    if ( cd.type != null )
                        col.setColumnType(cd.type);
                    if ( cd.name != null )
                        col.setName(cd.name);
                    if ( cd.title != null )
                        col.setTitle(cd.title);
                    if ( cd.readOnly != null )
                        col.setReadOnly(cd.readOnly);
                    if ( cd._defaultColumn != null )
                        col.setDefaultValueColumnId(cd._defaultColumn);
                    if ( cd.defaultValue != null )
                        col.setDefaultValue(cd.defaultValue);
                }
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                throw new BasketServiceFault(e, "column cannot be modified");
            }
        }
    }

    @WebMethod (operationName = "getBasketViewConfigs")
    public List<WSBasketViewConfig> getBasketViewConfigs (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "viewIds") List<String> wsIds )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasket bkt = ctx.getBasket();
        // operation
            try {
                IBasketConfig bktCfg = (IBasketConfig) bkt;
                Collection<ViewId> ids = parseIdList(wsIds, ViewId::fromString, "viewIds");
                // Parsing comes first, and an empty result means all views of the basket.
                if ( ids.isEmpty() )
                    ids = bktCfg.getViewIds();
                List<WSBasketViewConfig> result = new ArrayList<>(ids.size());
                for ( ViewId id : ids )
                    result.add(new WSBasketViewConfig(bktCfg.getViewConfig(id)));
                return result;
            } catch ( ArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        }
    }

    @WebMethod (operationName = "changeBasketViewConfig")
    public void changeBasketViewConfig (
            @WebParam (name = "sessionId") @XmlElement (required = true) String sessionId,
            @WebParam (name = "viewConfig") @XmlElement (required = true) WSBasketViewConfig cfgData )
        throws BasketServiceFault
    {
        try ( CallContext ctx = acquireCallContext(sessionId) ) {
            IBasketConfig bktCfg = (IBasketConfig) ctx.getBasket();
        // get affected view from config data
            IBasketViewConfig viewCfg;
            try {
                // The check both validates the request and returns the view it refers to. An
                // invalid request faults before any change.
                viewCfg = cfgData.checkBasketViewConfigParams(bktCfg);
            } catch ( NullArgumentException | IllegalArgumentException e ) {
                throw new BasketServiceFault(e, "invalid argument");
            }
        // change view config
            try ( INotificationContext x = viewCfg.deferNotifications()) {
                if ( cfgData.displayMode != null )
                    viewCfg.setDisplayMode(cfgData.displayMode);
                if ( cfgData.expandGroups != null )
                    viewCfg.setExpandGroups(cfgData.expandGroups);
                if ( cfgData.expandPlanningFolders != null )
                    viewCfg.setExpandPlanningFolders(cfgData.expandPlanningFolders);
                if ( cfgData.expandBasketFolders != null )
                    viewCfg.setExpandBasketFolders(cfgData.expandBasketFolders);
                if ( cfgData.expandPartialPlannings != null )
                    viewCfg.setExpandPartialPlannings(cfgData.expandPartialPlannings);
                if ( cfgData.expandAggregates != null )
                    viewCfg.setExpandAggregates(cfgData.expandAggregates);
                if ( cfgData.textItemsVisible != null )
                    viewCfg.setTextItemsVisible(cfgData.textItemsVisible);
                if ( cfgData.mergeMode != null )
                    viewCfg.setMergeMode(cfgData.mergeMode);
                if ( cfgData.autoColumnWidth != null )
                    viewCfg.setAutoColumnWidth(cfgData.autoColumnWidth);
                if ( cfgData.hiddenDiscounts != null )
                    viewCfg.setHiddenDiscounts(cfgData.hiddenDiscounts);
                if ( cfgData.setArticleMode != null )
                    viewCfg.setSetArticleMode(cfgData.setArticleMode);
                // A null or empty name leaves the view name unchanged.
                if ( !Strings.gIsNullOrEmpty(cfgData.name) )
                    viewCfg.setViewName(cfgData.name);
                // All listed columns are made visible first. Others are hidden only if the visible
                // count then differs from the list size. For example, listing [A, B] while A, B, C
                // end up visible gives 3 ≠ 2, so C is hidden.
                if ( cfgData._visibleColumns != null ) {
                // turn on visibility of specified columns, hide all others
                    for ( ColumnId cId : cfgData._visibleColumns )
                        viewCfg.setColumnVisible(cId, true);
                    // The loop below walks a copy, so hiding a column cannot disturb the iteration
                    // even if this list reflects live state.
                    List<ColumnId> curVisible = viewCfg.getVisibleColumns();
                    if ( curVisible.size() != cfgData._visibleColumns.size() ) // check whether some are incorrectly set
                        for ( ColumnId cId : Immutable.copy(curVisible) )
                            if ( !cfgData._visibleColumns.contains(cId) )
                                viewCfg.setColumnVisible(cId, false);
                // reorder columns
                    ColumnId betterThan = ColumnId.NULL; // no "upper bound"
                    // Walking the list backwards and moving each column before the previously
                    // placed one gives the listed relative order. For [A, B, C]: C goes before
                    // NULL, B before C, A before B.
                    for ( ColumnId cId : Util.gNewReverseIterable(cfgData._visibleColumns) ) {
                        viewCfg.moveColumnBefore(cId, betterThan);
                        betterThan = cId;
                    }
                }
                if ( cfgData._columnWidths != null )
                    for ( Map.Entry<ColumnId, Integer> e : cfgData._columnWidths.entrySet() )
                        viewCfg.setColumnWidth(e.getKey(), e.getValue());
            // sort config
                WSBasketViewSortConfig suppliedSort = cfgData.sortConfig;
                // Sort groups are applied only when a sort config is supplied, even though they
                // are held in a separate field.
                if ( suppliedSort != null ) {
                    IBasketViewSortSpec sortSpec = viewCfg.getSortSpec();
                    if ( cfgData._sortGroups != null )
                        sortSpec.setSortGroups(cfgData._sortGroups);
                    if ( suppliedSort.collatorStrength != null )
                        sortSpec.setCollatorStrength(suppliedSort.collatorStrength);
                    if ( suppliedSort.collatorDecomposition != null )
                        sortSpec.setCollatorDecomposition(suppliedSort.collatorDecomposition);
                }
            // article description mode
                if ( cfgData._articleDescrMode != null )
                    viewCfg.setArticleDescriptionMode(cfgData._articleDescrMode);
            } catch ( ArgumentException e ) {
                // Argument and read-only errors are logged here, unlike in the other column and
                // config operations.
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "invalid argument");
            } catch ( ReadOnlyException e ) {
                log(ctx).debug(e);
                throw new BasketServiceFault(e, "read-only view configuration");
            }
        }
    }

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

    /**
     * Builds the text manager reply for one item or view; the object o is the one resolved for
     * that id.
     */
    private WSTxtMngItem tmGetTextItem(final CallContext cc, final IBasket basket, final IdBase id, final Object o,
                                       final TMGetTextOptions options)
            throws InconsistentStateException {

        // Get the data from the text manager object
        final List<WSTxtMngRow> rows = getTextManagerRows(cc, o, getTextManager(basket, o), options);

        // Create item with data
        return new WSTxtMngItem(id, rows);
    }

    @WebMethod(operationName="tmSetText")
    public void tmSetText(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                          @WebParam(name="viewId") @XmlElement(required=false) final String viewIdStr,
                          @WebParam(name="itemId") @XmlElement(required=false) final String itemIdStr,
                          @WebParam(name="textId") @XmlElement(required=true) final String textId,
                          @WebParam(name="lang") @XmlElement(required=true) final String langTagStr,
                          @WebParam(name="text") @XmlElement(required=true) final WSDisplayText wsText)
            throws BasketServiceFault {

        // Closing the call context also runs when a BasketServiceFault is thrown from the inner
        // block.
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IBasket basket = cc.getBasket();
            try {
                final Object o = getTextManagerObject(basket, viewIdStr, itemIdStr);
                final LanguageTag lang = parseLanguageTag(langTagStr, "lang");
                getTextManager(basket, o).setText(o, textId, lang, wsText.toPMLText("text"), false);
            } catch (final UnknownItemIdException uiiex) {
                throw new BasketServiceFault(uiiex, "unknown item id");
            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final egr.eai.exceptions.ReadOnlyPropertyException ropex) {
                throw new BasketServiceFault(ropex, "text is read-only");
            } catch (final InconsistentStateException isex) {
                // Only inconsistent basket state is logged; the other faults go back to the caller
                // as they are.
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="tmSetTextVisibility")
    public void tmSetTextVisibility(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                    @WebParam(name="viewId") @XmlElement(required=false) final String viewIdStr,
                                    @WebParam(name="itemId") @XmlElement(required=false) final String itemIdStr,
                                    @WebParam(name="textId") @XmlElement(required=true) final String textId,
                                    @WebParam(name="visible") @XmlElement(required=true) final boolean visible)
            throws BasketServiceFault {
        
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IBasket basket = cc.getBasket();
            try {
                final Object o = getTextManagerObject(basket, viewIdStr, itemIdStr);
                getTextManager(basket, o).setTextVisible(o, textId, visible, false);
            } catch (final UnknownItemIdException uiiex) {
                throw new BasketServiceFault(uiiex, "unknown item id");
            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final egr.eai.exceptions.ReadOnlyPropertyException ropex) {
                throw new BasketServiceFault(ropex, "text is read-only");
            } catch (final InconsistentStateException isex) {
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }
        }
    }

    @WebMethod(operationName="getManufacturerInfo")
    public List<WSManufacturerInfo> getManufacturerInfo(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                                        @WebParam(name="itemIds") final List<String> itemIdStrList,
                                                        @WebParam(name="manuIds") final List<String> manuIdStrList,
                                                        @WebParam(name="seriesIds") final List<String> seriesIdStrList,
                                                        @WebParam(name="options") final GetManufacturerInfoOptions options)
            throws BasketServiceFault {

        try (final CallContext cc = acquireCallContext(sessionIdStr)) {

            final IBasket basket = cc.getBasket();

            try {
                // Check options
                final GetManufacturerInfoOptions opt = GetManufacturerInfoOptions.validate(options);

                // Get basket view
                final IBasketView view = getView(basket, opt);

                // Select items

                Stream<ArticleItemAdapter> items = null;

                // Check if items should be selected
                if (!itemIdStrList.isEmpty()) {

                    // Without a view the ids are basket item ids (BItemId); with a view they are
                    // view item ids (VItemId). Selected items that are not article items map to
                    // null and are dropped.
                    if (view == null) {
                        // Get items from basket
                        items = selectItems(basket, parseIdList(itemIdStrList, BItemId::fromString, "itemIds"), opt)
                                .stream().map(ArticleItemAdapter::get).filter(Predicates.isNotNull());
                    } else {
                        // Get items from basket view
                        items = selectItems(view, parseIdList(itemIdStrList, VItemId::fromString, "itemIds"), opt)
                                .stream().map(ArticleItemAdapter::get).filter(Predicates.isNotNull());
                    }
                }

                // Get information
                final List<WSManufacturerInfo> info = getManufacturerInfo(cc, items,
                        getIdTestPredicate(manuIdStrList, "manuIds", IDCheck::isValidManufacturerId),
                        getIdTestPredicate(seriesIdStrList, "seriesIds", IDCheck::isValidSeriesId), opt);

                // Return result
                return info;

            } catch (final ArgumentException aex) {
                throw new BasketServiceFault(aex, "invalid argument");
            } catch (final InconsistentStateException isex) {
                log(cc).debug(isex);
                throw new BasketServiceFault(isex, "inconsistent basket state");
            }

        }
    }

    @WebMethod(operationName="startOFMLDebugging")
    public void startOFMLDebugging(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr,
                                   @WebParam(name="debugModes") final List<String> modeStrings,
                                   @WebParam(name="traceLevel") final int traceLevel,
                                   @WebParam(name="detailLevel") final int detailLevel,
                                   @WebParam(name="outputDevice") final String outputDevice,
                                   @WebParam(name="debugClasses") final List<String> suppressedDebugClasses)
            throws BasketServiceFault {

        try (final CallContext cc = acquireCallContext(sessionIdStr)) {

            // Settings
            final IProject project = cc.getProject();
            final ImmutableList<Symbol> modes = Immutable.map(modeStrings, Symbol::new);
            // A null or empty output device falls back to "log".
            final DebugSettings settings =
                    new DebugSettings(modes, traceLevel, detailLevel, Strings.gIsNullOrEmpty(outputDevice)? "log" : outputDevice,
                                      suppressedDebugClasses, false);

            // Switch on debugging
            project.getOFMLManager().startDebugging(settings);

        } catch (final ArgumentException aex) {
            throw new BasketServiceFault(aex, "invalid argument");
        } catch (final OperationNotSupportedException onsex) {
            throw new BasketServiceFault(onsex, "operation not supported");
        }
    }

    @WebMethod(operationName="stopOFMLDebugging")
    public void stopOFMLDebugging(@WebParam(name="sessionId") @XmlElement(required=true) final String sessionIdStr)
            throws BasketServiceFault {

        // Switch off debugging
        try (final CallContext cc = acquireCallContext(sessionIdStr)) {
            final IProject project = cc.getProject();
            project.getOFMLManager().stopDebugging();
        }
    }

    /// Helpers ///

    //- Numeric

    static BigDecimal xsDecimal(Decimal64 decimal) {

        // Check for 0 and special values
        final int logB = decimal.logB();
        // logB reports zero and non-finite values with the two int extremes; all of them come out
        // as 0, so NaN or an infinity is indistinguishable from a real zero here. Callers that
        // must tell NaN apart use xsNilableDecimal.
        if (logB == Integer.MIN_VALUE || logB == Integer.MAX_VALUE) {
            return BigDecimal.ZERO;
        }

        // Clamp decimal to maximum xs:decimal value
        final int numberOfDigits = decimal.logB() + 1;
        // An xs:decimal result is limited to 18 integer digits; logB is the exponent of the
        // leading digit, so 1.5E18 has logB 18, i.e. 19 digits, and is clamped to the signed
        // maximum.
        if (numberOfDigits > 18) {
            return decimal.isSignMinus() ? s_maxXSDecimal.negate() : s_maxXSDecimal;
        }

        // Reduce precision, if necessary

        final int targetPrecision = 18;
        // quantexp is the exponent of the last stored digit, so a value below -18 means more than
        // 18 fractional digits.
        int sigDigits = decimal.quantexp();

        // Scaling by 10^18 moves the 18th fractional digit to the units place, so rounding there
        // and scaling back leaves 18 fractional digits. For example, 1234567890123456E-20 becomes
        // 12345678901234.56, rounds to 12345678901235 under the default money rounding mode, and
        // ends as 12345678901235E-18.
        if (sigDigits < -targetPrecision) {
            decimal = decimal
                    .scaleB(targetPrecision)
                    .round(Money.getDefaultRoundingMode())
                    .scaleB(-targetPrecision);
        }

        // Return converted xs:decimal
        return decimal.bigDecimalValue();
    }

    /**
     * Null and NaN both map to null (nil), whereas xsDecimal alone would turn NaN into 0.
     */
    static BigDecimal xsNilableDecimal(final Decimal64 decimal) {
        return decimal != null && !decimal.isNaN()? xsDecimal(decimal) : null;
    }

    //- Images

    ServerBase getServerBase() {
        // Reads the injected context's message context, so this only works while a web service
        // request is being processed.
        return ServerBases.getInstance().get(m_wsContext.getMessageContext());
    }

    String getImageURL(final ServerBase serverBase, final Path path, final boolean useBackground) {
        // Relative paths, a missing data server or a missing server base all yield an empty
        // string, never null.
        if (m_dataServer != null && serverBase != null && path != null && path.isAbsolute()) {
            final URI uri = m_dataServer.getClientAccessibleURL(serverBase, path, useBackground);
            if (uri != null) {
                return uri.toASCIIString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    //- SetPrice

    static Currency selectCurrency(final Money pc, final Money cc) {
        final Currency pcc = pc.getCurrency();
        final Currency ccc = cc.getCurrency();
        // Currencies are compared by identity. When both are known but differ, cc wins;
        // UNKNOWN_CURRENCY on one side yields the other side's currency.
        if (pcc == ccc) {
            return pcc;
        } else if (pcc == Money.UNKNOWN_CURRENCY) {
            return ccc;
        } else if (ccc == Money.UNKNOWN_CURRENCY) {
            return pcc;
        } else {
            return ccc;
        }
    }

    static BigDecimal getMonetaryValue(final Money mon, final Currency currency) {
        if (mon.isInvalid()) {
            return null;
        } else if (mon.getCurrency() == currency || mon.isZero()) {
            return xsDecimal(mon.getValue());
        } else {
            return null;
        }
    }

    //- Misc

    static Currency getCurrencyInstance(final String name, final String str, final boolean emptyAllowed) throws ArgumentException {
        try {
            // Empty input means "no currency" only when emptyAllowed is set; otherwise it goes to
            // the lookup like any other string.
            if (emptyAllowed && str.isEmpty()) {
                return Money.UNKNOWN_CURRENCY;
            } else {
                return Util.gGetCurrencyInstance(str);
            }
        } catch (IllegalArgumentException iaex) {
            // Rethrown with the parameter name so the caller can report it as an invalid argument
            // of that parameter.
            throw new ArgumentException(name, iaex.getMessage());
        }
    }

    /// Implementation of Base Class ///

    protected String getContextPath() {
        return "EAI/Basket";
    }

    protected List<LogicalHandler<LogicalMessageContext>> getHandlerChainImpl() {
        // This service installs no extra message handlers.
        return Immutable.emptyList();
    }

    @Override
    protected BasketServiceFault newWebServiceFault(final Throwable cause, final String message) {
        return new BasketServiceFault(cause, message);
    }

    protected LogFacility getLogFacility() {
        return LOG_FACILITY.get();
    }

    /// Helpers ///

    private Path copyItems(final CallContext cc, final IBasket basket, final Map<BItemId, List<BItemId>> map,
                           final BasketCopyOptions options,
                           final Optional<String> sessionIdOrNone,
                           final boolean cutFlag)
            throws FeatureNotEnabledException, ArgumentException, InvalidItemTypeException,
            OFMLException, InconsistentStateException, IOException {
        // Stays non-null only while the file has to be discarded; the finally block deletes
        // whatever it still points to.
        Path newFile = null;
        try {
            // Create file
            newFile = cc.session.getNewTemporaryFilePath(SCFileType.CutBuffer, sessionIdOrNone);
            // CREATE_NEW makes the write fail rather than reuse an existing file under the newly
            // issued temporary path.
            final OpenOption[] oo = { StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW };
            try (final BufferedWriter bw = Files.newBufferedWriter(newFile, options.getEncoding(), oo)) {
                // Copy or cut
                if (cutFlag) {
                    basket.cut(map, options, bw);
                } else {
                    basket.copy(map, options, bw);
                }
            }
            final Path res = newFile;
            // Cleared before returning so the finally block keeps the finished file; any
            // exception, including one while closing the writer, leaves it set and the file is
            // removed.
            newFile = null;
            return res;
        } catch (final UnknownItemIdException uiiex) {
            // Unknown ids in the map are treated as a programming error rather than a client
            // fault, so they surface as AssertionError instead of a BasketServiceFault.
            throw new AssertionError(uiiex);
        } finally {
            if (newFile != null) {
                try {
                    // deleteIfExists because the failure may have happened before the file was
                    // created, e.g. while opening it.
                    Files.deleteIfExists(newFile);
                } catch (final IOException ioex) {
                    // A failed delete is only logged so that the exception that caused the cleanup
                    // is the one that propagates.
                    log(cc).err("failed to delete file after failed cut or copy: %s", ioex);
                }
            }
        }
    }

    private void copyItems(final CallContext cc, final IBasket basket, final Map<BItemId, List<BItemId>> map,
                           final BasketCopyOptions options, final URI uri, final boolean overwriteFile,
                           final boolean cutFlag)
            throws FeatureNotEnabledException, ArgumentException, InvalidItemTypeException, OFMLException,
            InconsistentStateException, IOException {
        // Get file
        final Path file = cc.session.getFilePath(uri, FileAccessMode.WRITE);
        // Only a file opened here is deleted on failure
        boolean deleteFile = false;
        // With overwriteFile an existing file is truncated on open, so a failing cut or copy loses
        // its previous content as well, since the file is then deleted. Without it, an existing
        // file makes the open fail and is left untouched.
        try {
            // Create and write to it
            final OpenOption[] oo = overwriteFile?
                    new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING} :
                    new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW};
            try (final BufferedWriter bw = Files.newBufferedWriter(file, options.getEncoding(), oo)) {
                // Set only after the open succeeded, so a file that could not be opened, e.g. one
                // that already exists under CREATE_NEW, is never deleted here.
                deleteFile = true;
                if (cutFlag) {
                    basket.cut(map, options, bw);
                } else {
                    basket.copy(map, options, bw);
                }
                // Cleared as soon as cut or copy returns; from here on the file is kept.
                deleteFile = false;
            }
        } catch (final UnknownItemIdException uiiex) {
            throw new AssertionError(uiiex);
        } finally {
            if (deleteFile) {
                try {
                    // Plain delete is enough because the file is known to exist once deleteFile is
                    // set.
                    Files.delete(file);
                } catch (final IOException ioex) {
                    log(cc).err("failed to delete file after failed cut or copy: %s", ioex);
                }
            }
        }
    }

    /**
     * This method gets the item properties of a basket item.
     * @param cc CallContext
     * @param basket Basket
     * @param item Item for which to get item properties.
     * @param options Options for getting the item properties.
     * @return ItemProperties object containing item properties.
     * @throws BasketServiceFault For any errors.
     */
    private ItemProperties getItemProperties(final CallContext cc,
                                             final IBasket basket,
                                             final IBasketItem item,
                                             final GetItemPropertiesOptions options)
            throws BasketServiceFault, InconsistentStateException {

        // Get access to language list
        final LanguageList pdLangs = options.pdLangs;

        // Create ItemProperties object
        final ItemProperties ip = new ItemProperties();

        // General properties
        ip.itemId = item.getItemId().toString();
        ip.itemType = BasketItemType.convert(item.getItemType());
        ip.visible = item.isVisibleItem(null);
        ip.expanded = item.isExpandedItem(null);
        ip.label = item.getLabel(pdLangs).toPlainString();
        ip.setArticleId = item.getSetArticleId().toString();

        // Get text manager data
        ip.tmRows = getTextManagerRows(cc, basket, item, options);
        ip.tmDescription = getTextManagerDescription(basket, item, options);

        // Composable geometry properties
        final IComposableGeometryItem composableGeometryItem = Util.gDynamicCast(IComposableGeometryItem.class, item);
        if (composableGeometryItem != null) {
            // Fill object
            final ComposableGeometryProperties composableGeometryProperties = new ComposableGeometryProperties();
            composableGeometryProperties.enabled = composableGeometryItem.isComposeEnabled();
            composableGeometryProperties.position = WSVector3.convert(composableGeometryItem.getPosition());
            composableGeometryProperties.rotation = WSRotation.convert(composableGeometryItem.getRotation());
            // Scale is only filled in for scalable items; otherwise it stays unset.
            if (composableGeometryItem.isScalable())
                composableGeometryProperties.scale = WSVector3.convert(composableGeometryItem.getScale());
            final URI uri = composableGeometryItem.getGeometry();
            // A missing geometry is sent as an empty string rather than omitted.
            composableGeometryProperties.geometry = uri != null? uri.toString() : "";
            // Pass object on
            ip.composableGeometry = composableGeometryProperties;
        }

        // Folder item properties
        final IFolderItem folderItem = Util.gDynamicCast(IFolderItem.class, item);
        // Set article items are also folder items but get no folder section; they are described by
        // the set article section further down.
        if (folderItem != null && !(item instanceof ISetArticleItem)) {
            // Fill object
            final FolderProperties fp = new FolderProperties();
            fp.setName(folderItem, options);
            fp.showSubTotal = folderItem.getShowSubTotal();
            // Pass object on
            ip.folder = fp;
        }

        // Article item properties
        final IArticleItem articleItem = Util.gDynamicCast(IArticleItem.class, item);

        if (articleItem != null) {

            // Check for OFML article item
            final IOFMLArticleItem ofmlArticleItem = Util.gDynamicCast(IOFMLArticleItem.class, item);

            // Fill object (always)
            final ArticleProperties ap = new ArticleProperties();

            // Add general article properties
            final CatalogId catId = articleItem.getCatalogId();

            // A missing catalog id is sent as an empty string.
            ap.catalogId = catId != null ? catId.toString() : "";
            ap.manufacturerId = articleItem.getManufacturerId();
            ap.manufacturerName = WSDisplayText.convert(articleItem.getManufacturerName(pdLangs));
            ap.seriesId = articleItem.getSeriesId();
            ap.seriesName = WSDisplayText.convert(articleItem.getSeriesName(pdLangs));

            // Add product info data
            setProductInfo(ap, articleItem.getProductInfo());

            // Add article numbers
            ap.baseArticleNumber = getArtNr(cc, articleItem, ArtSpecType.Base);
            ap.finalArticleNumber = getArtNr(cc, articleItem, ArtSpecType.Final);
            ap.variantCode = getArtNr(cc, articleItem, ArtSpecType.VarCode);

            // Add OFML-specific properties, if applicable
            if (ofmlArticleItem != null) {
                ap.ofmlVariantCode = getArtNr(cc, ofmlArticleItem, ArtSpecType.OFMLVarCode);
                if (options.getAddStateCodesEnabled()) {
                    ap.addStateCodes = Immutable.copy(ofmlArticleItem.getAddStateCodes());
                }
                ap.useFinalArticleNumber = ofmlArticleItem.getUseFinalArtNr();
            }

            // Add description
            ap.setDescription(articleItem, options);

            // Check if article item price data should be returned
            final boolean returnOfPriceInfo = isReturnOfPriceInfoEnabled(cc);

            // Add price data
            if (returnOfPriceInfo) {
                ap.setPrice(cc, articleItem, options);

                // Add price date data
                ap.priceDateSupported = articleItem.isPriceDateSupported();
                ap.priceDateEditable = articleItem.isPriceDateEditable();
                ap.priceDate = articleItem.getPriceDate();
            }

            // Add data on quantity and pricing
            ap.quantity = xsDecimal(articleItem.getQuantity());
            ap.setInactivePositionState(articleItem, options);
            ap.setInconsistency(cc, articleItem, options);

            // Add price information, if necessary
            if (returnOfPriceInfo)
                ap.priceInfo = getPriceInfo(articleItem, options);

            // Add packaging information, if present
            ap.packagingInfo = getPackagingInfo(articleItem);

            // Add other properties computed from article data
            ap.pseudoArticle = articleItem.isPseudoArticle();
            ap.nonOfferArticle = articleItem.isNonOfferArticle();
            ap.nonOrderArticle = articleItem.isNonOrderArticle();

            // Add article classification data, if applicable
            if (options.getArticleClassifications())
                ap.articleClassifications = getArticleClassifications(articleItem);

            // Add update state, if possible
            if (ofmlArticleItem != null) {
                ap.ofmlUpdateState = ofmlArticleItem.getKnownUpdateState();
            }

            // Pass object on
            ip.article = ap;

            // Add article GLDF-related properties, if possible
            if (ofmlArticleItem != null) {
                // Add geometry identifier, if possible
                try {
                    // Request the geometry checksum from the article item
                    final Digest geometryIdentifier = ofmlArticleItem.getGeometryChecksum(
                            new Flags(GeometryChecksumFlag.IncludeSubArticles,
                                      GeometryChecksumFlag.OnlyIfKnown,
                                      GeometryChecksumFlag.WithTransformation)
                    );
                    // With OnlyIfKnown the checksum may be absent; geometryId then stays unset.
                    if (geometryIdentifier != null) {
                        // Add geometry id to object
                        ap.geometryId = geometryIdentifier.toBase64URL();
                    }
                } catch (DataRegistrationException | DatabaseException | OFMLException | ArticleDataNotFoundException |
                        ArticleMigrationRequiredException | ArticleInstantiationException ex) {
                    // Checksum failures are only logged so that the remaining properties are still
                    // returned, just without geometryId.
                    log(cc).debug(ex);
                }

                // Add GLDF hint
                ap.hasGLDFInfoHint = ofmlArticleItem.getHasGLDFInfoHint();
            }

            // If article item is an IBasketArticleItem, extract pre-configuration data
            if (articleItem instanceof IBasketArticleItem) {
                // Add pre-configuration data to object
                ap.preConfigurationData = ((IBasketArticleItem)articleItem).getPreConfigurationData();
            }
        }

        // Set article item properties
        final ISetArticleItem setArticleItem = Util.gDynamicCast(ISetArticleItem.class, item);
        if (setArticleItem != null) {
            // Create object
            final SetArticleProperties sp = new SetArticleProperties();
            sp.partIds = toStringList(setArticleItem.getSetArticlePartIds());
            sp.allPartIds = toStringList(setArticleItem.getAllSetArticlePartIds());
            sp.collapsed = setArticleItem.isSetArticleCollapsed(null);
            // Pass object on
            ip.setArticle = sp;
        }

        // Text item properties
        final IAddTextItem textAddItem = Util.gDynamicCast(IAddTextItem.class, item);
        if (textAddItem != null) {
            // Create object
            final TextItemProperties tp = new TextItemProperties();
            tp.setText(textAddItem, options);
            // Pass object on
            ip.textItem = tp;
        }

        // Return item properties
        return ip;
    }

    private void setProductInfo(final ArticleProperties ap, final IProductInfo pi) {
        if (pi != null) {
            final PackageId progId = pi.getProgId();
            // The distribution region is only read when a program id exists; an empty region
            // leaves the field unset.
            if (progId != null) {
                ap.manufacturer = progId.getManufacturer();
                ap.program = progId.getProgram();
                final String drgn = pi.getDistributionRegion();
                if (!drgn.isEmpty()) ap.distributionRegion = drgn;
            }
            // discountable is only set when false, so an unset value means the product info does
            // not forbid discounts.
            if (!pi.isDiscountable()) {
                ap.discountable = Boolean.FALSE;
            }
        }
    }

    private WSPriceInfo getPriceInfo(final IArticleItem articleItem, final GetItemPropertiesOptions options)
            throws BasketServiceFault, InconsistentStateException {
        // Check if price info is enabled
        if (!options.isPriceInfoEnabled()) {
            // Null omits the price info from the reply when it is not requested.
            return null;
        }
        // Get pricing procedure
        final String prProc = options.getPricingProcedureName();
        // Get calculation
        final DispRef<ICalculation> calculation = getItemCalculation(articleItem, prProc);
        // Get price info
        try {
            // Set article parts and inactive positions are passed on as one flag.
            final boolean setPartOrInactPos = articleItem.isSetArticlePart() || articleItem.isInactivePosition(prProc);
            return getPriceInfo(calculation.get(), setPartOrInactPos, Optional.empty(), options);
        } finally {
            // The calculation reference is released even when building the price info throws.
            calculation.dispose();
        }
    }

	/** Builds the {@code ItemProperties} of the given view item. */
	private ItemProperties getItemProperties(BasicWebService<BasketServiceFault>.CallContext context,
			IBasketView view, IBasketViewItem item, GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		ItemType itemType = item.getItemType();
		ItemProperties properties = new ItemProperties();
		properties.itemId = item.getItemId().toString();
		properties.itemType = BasketItemType.convert(itemType);
		properties.label = item.getLabel(options.pdLangs).toPlainString(); //ws_entityLabel
		if (options.getPositionNumbersEnabled()) {
			properties.positionNumber = item.getPositionNumber().toString(); // ws_entityPositionNumber
		}
		IBasket basket = view.getBasket();
		properties.tmRows = getTextManagerRows(context, basket, item, options); // ws_entityTxtMngTableRows
		properties.tmDescription = getTextManagerDescription(basket, item, options); // ws_entityTxtMngDescription
		// composableGeometries is created lazily and stays null when no referenced item is
		// composable.
		for (IBasketItem referencedItem : getReferencedBasketItems(view, item)) {
			if (referencedItem instanceof IComposableGeometryItem cGItem) {
				ComposableGeometryProperties cGProperties = new ComposableGeometryProperties();
				cGProperties.itemId = referencedItem.getItemId().toString();
				cGProperties.enabled = cGItem.isComposeEnabled(); // ws_composableGeometryEnabled
				cGProperties.position = WSVector3.convert(cGItem.getPosition());
				cGProperties.rotation = WSRotation.convert(cGItem.getRotation());
				if (cGItem.isScalable()) {
					// the scale is only reported for scalable items
					cGProperties.scale = WSVector3.convert(cGItem.getScale());
				}
				URI g = cGItem.getGeometry();
				// A missing geometry is sent as an empty string.
				cGProperties.geometry = g != null ? g.toString() : ""; // ws_composableGeometryFile
				if (properties.composableGeometries == null) {
					properties.composableGeometries = new ArrayList<>();
				}
				properties.composableGeometries.add(cGProperties); // ws_entityComposableGeometry
			}
		}
		if (item instanceof IFolderViewItem folderItem) {
			FolderProperties folderProperties = new FolderProperties();
			folderProperties.setName(folderItem, options); // ws_entityFolderName
			folderProperties.showSubTotal = Boolean.valueOf(folderItem.getShowSubTotal()); // ws_entityFolderShowSubTotal
			properties.folder = folderProperties; // ws_entityFolder
		}
		if (item instanceof IArticleViewItem articleItem) {
			properties.article = getArticleProperties(context, view, articleItem, Optional.empty(), options);  // ws_entityArticle
		}
		// The set article ID is reported for every item type.
		properties.setArticleId = item.getSetArticleId().toString(); // ws_entitySetArticleId
		if (itemType == ItemType.SetArticle) {
			// An item of type SetArticle is expected to wrap an ISetArticleItem; the cast fails
			// otherwise.
			ISetArticleItem setArticleItem = (ISetArticleItem)item.getBasketItem();
			SetArticleProperties setArticleProperties = new SetArticleProperties();
			boolean collapsed = setArticleItem.isSetArticleCollapsed(view);
			setArticleProperties.collapsed = collapsed; // ws_entitySetArticleCollapsed
			// Collapsed set articles report no part IDs; both lists stay null.
			if (!collapsed) {
				setArticleProperties.partIds = toStringList(
						getViewItemIds(view, setArticleItem.getSetArticlePartIds())); // ws_entitySetArticlePartIds
				setArticleProperties.allPartIds = toStringList(
						getViewItemIds(view, setArticleItem.getAllSetArticlePartIds())); // ws_entitySetArticleAllPartIds
			}
			properties.setArticle = setArticleProperties; // ws_entitySetArticle
		}
		if (item instanceof IAddTextViewItem textItem) {
			TextItemProperties textItemProperties = new TextItemProperties();
			textItemProperties.setText(textItem, options); // ws_entityTextItemText
			properties.textItem = textItemProperties; // ws_entityTextItem
		}
		return properties;
	}

	/**
	 * Builds the article part of the item properties. decimalQuantity is empty for top-level items
	 * and set for sub-articles of a compact aggregate.
	 */
	private ArticleProperties getArticleProperties(BasicWebService<BasketServiceFault>.CallContext context,
			IBasketView basketView, IArticleViewItem item, Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		ArticleProperties properties = new ArticleProperties();
		CatalogId catalogId = item.getCatalogId();
		// An item without a catalog reports an empty string.
		properties.catalogId = catalogId != null ? catalogId.toString() : ""; // ws_articleCatalog
		LanguageList pdLangs = options.pdLangs;
		properties.manufacturerId = item.getManufacturerId(); // ws_articleManufacturerId
		properties.manufacturerName = WSDisplayText.convert(item.getManufacturerName(pdLangs)); // ws_articleManufacturer
		properties.seriesId = item.getSeriesId(); // ws_articleSeriesId
		properties.seriesName = WSDisplayText.convert(item.getSeriesName(pdLangs)); // ws_articleSeries
		setProductInfo(properties, item.getProductInfo());
		properties.baseArticleNumber = getArtNr(context, item, ArtSpecType.Base); // ws_articleBaseNumber
		properties.finalArticleNumber = getArtNr(context, item, ArtSpecType.Final); // ws_articleFinalNumber
		properties.variantCode = getArtNr(context, item, ArtSpecType.VarCode); // ws_articleVariantCode
		IBasketItem basketItem = item.getBasketItem();
		// Stays null for non-OFML articles; this null later skips the OFML-only update and
		// geometry block.
		IOFMLArticleItem ofmlArticleItem = null;
		if (basketItem instanceof IOFMLArticleItem t) {
			ofmlArticleItem = t;
			properties.ofmlVariantCode = getArtNr(context, ofmlArticleItem, ArtSpecType.OFMLVarCode);  // ws_articleOfmlVariantCode
			if (options.getAddStateCodesEnabled()) {
				properties.addStateCodes = Immutable.copy(ofmlArticleItem.getAddStateCodes()); // ws_articleOfmlAddStateCodes
			}
			properties.useFinalArticleNumber = Boolean.valueOf(ofmlArticleItem.getUseFinalArtNr()); //ws_entityOfmlUseFinalArticleNumber
		}
		properties.setDescription(item, options); // ws_articleDescription
		// Read once so the price fields and priceInfo are both gated by the same answer.
		boolean isReturnOfPriceInfoEnabled = isReturnOfPriceInfoEnabled(context);
		if (isReturnOfPriceInfoEnabled) {
			properties.setPrice(context, item, options); // ws_articleUnitPrice, ws_articlePrice and ws_articleCurrency
			properties.priceDateSupported = Boolean.valueOf(item.isPriceDateSupported()); // ws_price_date_supported
			properties.priceDateEditable = Boolean.valueOf(item.isPriceDateEditable()); // ws_price_date_editable
			properties.priceDate = item.getPriceDate(); // ws_price_date
		}
		properties.quantity = xsDecimal(item.getQuantity()); // ws_articleQuantity
		properties.setInactivePositionStateState(item, options); // ws_articleIactivePositionState (not to be confused with ws_is_inactive!)
		properties.setInconsistency(context, item, options);
		if (isReturnOfPriceInfoEnabled) {
			properties.priceInfo = getPriceInfo(item, decimalQuantity, options); // ws_articlePriceInfo
		}
		properties.packagingInfo = getPackagingInfo(item); // ws_articlePackagingInfo
		properties.pseudoArticle = item.isPseudoArticle(); // ws_entityIsPseudoArticle
		properties.nonOfferArticle = item.isNonOfferArticle(); // ws_entityIsNonOfferArticle
		properties.nonOrderArticle = item.isNonOrderArticle(); // ws_entityIsNonOrderArticle
		if (options.getArticleClassifications()) {
			properties.articleClassifications = getArticleClassifications(item); // ws_articleClassifications
		}
		// Update state, geometry ID and the GLDF hint are only reported in MergeMode.None.
		if (ofmlArticleItem != null && basketView.getMergeMode() == MergeMode.None) {
			// ws_entityOfmlUpdateState; only if mode = MergeMode.None
			properties.ofmlUpdateState = ofmlArticleItem.getKnownUpdateState();
			// ws_entityGeometryId; only if mode = MergeMode.None
			try {
				// With OnlyIfKnown the checksum may be null; geometryId then stays unset.
				Digest checksum = ofmlArticleItem.getGeometryChecksum(new Flags(
						GeometryChecksumFlag.IncludeSubArticles,
						GeometryChecksumFlag.OnlyIfKnown,
						GeometryChecksumFlag.WithTransformation));
				if (checksum != null) {
					properties.geometryId = checksum.toBase64URL();
				}
			} catch (DataRegistrationException | DatabaseException | OFMLException
					| ArticleDataNotFoundException | ArticleMigrationRequiredException
					| ArticleInstantiationException e) {
				// A failed checksum is only logged at debug level; the remaining properties are
				// still returned.
				log(context).debug(e);
			}
			properties.hasGLDFInfoHint = ofmlArticleItem.getHasGLDFInfoHint(); // ws_articleHasGLDFInfoHint
		}
		// ws_articleSubArticles
		properties.subArticles = basketView.getMergeMode().isCompact()
			? this.getSubArticleProperties(context, basketView, item, decimalQuantity, options)
			: Immutable.emptyList();
		return properties;
	}

	/** Returns the price info of {@code item}, or {@code null} if price info is not enabled. */
	private WSPriceInfo getPriceInfo(IArticleViewItem item,
			Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		// priceInfo stays null unless the caller asked for it.
		if (!options.isPriceInfoEnabled()) {
			return null;
		}
		try {
			String pricingProcedureName = options.getPricingProcedureName();
			DispRef<? extends ICalculation> calculationRef = getItemCalculation(item, pricingProcedureName);
			try {
				// The effective quantity is guessed when an outer quantity is passed in
				// (sub-articles of a compact aggregate), for set article parts, and for inactive
				// positions under the chosen pricing procedure.
				return getPriceInfo(calculationRef.get(),
						decimalQuantity.isPresent()
						|| item.isSetArticlePart()
						|| item.isInactivePosition(pricingProcedureName),
						decimalQuantity,
						options);
			} finally {
				// Disposed in finally so the calculation reference is released even when building
				// the price info throws.
				calculationRef.dispose();
			}
		} catch (FeatureNotEnabledException e) {
			// The missing feature is reported to the client as a service fault carrying the same
			// message.
			throw new BasketServiceFault(e.getMessage());
		}
	}

	private WSPriceInfo getPriceInfo(ICalculation calculation, boolean guessEffectiveQuantity,
			Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws InconsistentStateException {
		return WSPriceInfo.convert(
				calculation.getPriceInfo(
						guessEffectiveQuantity,
						decimalQuantity,
						options._extraPriceInfoSelectors));
	}

	private List<WSTxtMngRow> getTextManagerRows(BasicWebService<BasketServiceFault>.CallContext context, IBasket basket,
			Object owner, GetItemPropertiesOptions options) throws InconsistentStateException {
		// When rows are omitted the text manager is not consulted at all.
		return options.getOmitTextManagerRows()
				? Immutable.emptyList() // IEmptyListOf<WSTxtMngRow>
				: this.getTextManagerRows(context, owner, basket.getArticleTextManager(), options);
	}

	/**
	 * Returns one row per text manager table row of owner, minus skipped rows.
	 */
	private List<WSTxtMngRow> getTextManagerRows(BasicWebService<BasketServiceFault>.CallContext context,
			Object owner, ITextManager articleTextManager, TextManagerOptions options)
			throws InconsistentStateException {
		List<TMRow> presentationTableRows = articleTextManager.getTableRows(owner);
		// Capacity is an upper bound, since rows may be skipped.
		ArrayList<WSTxtMngRow> arrayList = new ArrayList<>(presentationTableRows.size());
		// OmitRow drops product data rows entirely. Omit (checked in getTextManagerRowTexts) keeps
		// the row but gives it no texts.
		final boolean omitProductDataTexts = options.getProductTextMode() == TMProductTextMode.OmitRow;
		for (TMRow textManagerRow : presentationTableRows) {
			try {
				if (omitProductDataTexts && textManagerRow.getTextType().isProductDataText()) {
					continue;
				}
				String textId = textManagerRow.getTextId();
				arrayList.add(new WSTxtMngRow(
						textId,
						textManagerRow.isReadOnly(),
						articleTextManager.isTextVisible(owner, textId),
						this.getTextManagerRowTexts(owner, articleTextManager, textManagerRow, options)));
			} catch (ArgumentException e) {
				log(context).debug(e);
			}
		}
		return arrayList;
	}

	/**
	 * Returns the texts of one row: a single undetermined-language text in Single mode, otherwise
	 * one entry per language.
	 */
	private List<WSTxtMngText> getTextManagerRowTexts(Object owner, ITextManager textManager,
			TMRow textManagerRow, TextManagerOptions options)
			throws ArgumentException, InconsistentStateException {
		TMProductTextMode mode = options.getProductTextMode();
		if (textManagerRow.getTextType().isProductDataText()
				&& mode == TMProductTextMode.Omit) {
			return Immutable.emptyList(); // IEmptyListOf<WSTxtMngText>
		}
		String textId = textManagerRow.getTextId();
		TMLanguageMode languageMode = options.getLanguageMode();
		LanguageList languages = options.getLanguages();
		ImmutableList<WSTxtMngText> result = Immutable.emptyList(); // IEmptyListOf<WSTxtMngText>
		if (languageMode == TMLanguageMode.Single) {
			PMLText maybeText = textManager.getText(owner, textId, languages, mode);
			if (!maybeText.isEmpty()) {
				// The single resolved text is reported under the undetermined tag rather than a
				// concrete language.
				final LanguageTag langTagUnd = LanguageTag.UNDETERMINED;
				result = Immutable.singletonList(new WSTxtMngText(langTagUnd, maybeText, options));
			}
		} else {
			PMLTextMap map = textManager.getText(owner, textId, mode);
			// In Alpha2 mode, tags that are not ISO 639 alpha-2 compatible are removed. A mutable
			// map is taken only when at least one tag must go; otherwise the map is used as is.
			if (languageMode == TMLanguageMode.Alpha2
					&& !map.keySet().stream().allMatch(LanguageTag::isISO639Alpha2Compatible)) {
				map = map.asMutableMap();
				for (Iterator<LanguageTag> itr = map.keySet().iterator(); itr.hasNext(); ) {
					if (!itr.next().isISO639Alpha2Compatible()) {
						itr.remove();
					}
				}
			}
			result = Immutable.map(map.entrySet(), e -> new WSTxtMngText(e, options));
		}
		return result;
	}

	/**
	 * Returns an empty description unless the options request at least one description type.
	 */
	@SuppressWarnings("deprecation")
	private WSDisplayText getTextManagerDescription(IBasket basket, Object owner,
			GetItemPropertiesOptions options) throws InconsistentStateException {
		PMLText text;
		Flags descriptionMode = options.getTextManagerDescriptionMode();
		// A mode holding nothing but PreferUserDescr asks for no description at all, so the text
		// manager is not queried and the description is empty.
		if (descriptionMode.reset(DescrType.PreferUserDescr).isEmpty()) { // ignore PreferUserDescr
			text = PMLText.EMPTY;
		} else {
			// PreferUserDescr is added only after the emptiness test, so this option can never
			// start a lookup on its own.
			if (options.getPreferUserDescriptions()) {
				descriptionMode = descriptionMode.set(DescrType.PreferUserDescr);
			}
			text = basket.getArticleTextManager().getDescription(
					owner,
					descriptionMode,
					options.pdLangs.withDefault());
		}
		return WSDisplayText.convert(text, options); // ws_articleDescription
	}

	/**
	 * Validates ids and returns a matcher for them. Invalid IDs throw ArgumentException naming
	 * paramName.
	 */
	@SuppressWarnings("deprecation")
	private static Predicate<String> getIdTestPredicate(List<String> ids, String paramName,
			Predicate<String> validateId) throws ArgumentException {
		// Every ID is validated first, so one bad ID fails the whole call before any filter is
		// built.
		if (!ids.stream().allMatch(validateId)) {
			throw new ArgumentException(paramName, "invalid ID"); //$NON-NLS-1$
		}
		// An empty list means no filter: every ID passes. One ID is matched with equals, several
		// through a set.
		switch (ids.size()) {
		case 0:
			return Predicates.alwaysTrue();
		case 1:
			return ids.get(0)::equals;
		default:
			return Immutable.asSet(ids)::contains;
		}
	}

	/** Return a list of {@code WSManufacturerInfo}s. Each element represents a manufacturer ID
	 *  that passes {@code isIncludedManufacturerId}. If series info is requested, the element
	 *  also includes a list of associated {@code WSSeriesInfo}s for the series IDs that pass
	 *  {@code isIncludedSeriesId}.
	 * @param usedArticleAdapters the used articles in the operating basket; if {@code null},
	 * 	the manufacturers and series known to the package manager are used instead
	 * @throws ArgumentException
	 */
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	private static List<WSManufacturerInfo> getManufacturerInfo(BasicWebService<BasketServiceFault>.CallContext context,
			Stream<ArticleItemAdapter> usedArticleAdapters,
			Predicate<String> isIncludedManufacturerId, Predicate<String> isIncludedSeriesId,
			GetManufacturerInfoOptions options)
			throws BasketServiceFault, ArgumentException, InconsistentStateException {
		IProject project = context.getProject();
		// With allLanguages an empty language list is used; otherwise the project languages plus
		// the default.
		LanguageList dsrLangs = options.allLanguages ? LanguageList.EMPTY : //
			project.getEffectiveLanguages().withDefault();
		HashMap<String, WSManufacturerInfo> mMap = new HashMap<>();
		if (usedArticleAdapters != null) {
			HashMap<String, HashMap<String, WSSeriesInfo>> msMap = new HashMap<>();
			for (Iterator<ArticleItemAdapter> itr = usedArticleAdapters.iterator(); itr.hasNext(); ) {
				final ArticleItemAdapter articleManager = itr.next();
				String manufacturerId = articleManager.getManufacturerId();
				// Articles without a manufacturer ID are ignored.
				if (manufacturerId.isEmpty() || !isIncludedManufacturerId.test(manufacturerId)) {
					continue;
				}
				WSManufacturerInfo mElem = mMap.get(manufacturerId);
				if (mElem == null) {
					mElem = new WSManufacturerInfo(manufacturerId); // ws_manufacturerInfo
					if (options.manufacturerName) {
						// Note: this computes the manufacturer name for mElem
						mElem.setManufacturerName(articleManager.getManufacturerName(), dsrLangs); // ws_manufacturerInfoName
					}
					mMap.put(manufacturerId, mElem);
				}
				// The manufacturer is already recorded at this point, so an empty or excluded
				// series only drops the series, not the manufacturer.
				if (options.seriesInfo) {
					String seriesId = articleManager.getSeriesId();
					if (seriesId.isEmpty() || !isIncludedSeriesId.test(seriesId)) {
						continue;
					}
					HashMap<String, WSSeriesInfo> sMap = msMap.computeIfAbsent(
							manufacturerId,
							(s) -> new HashMap<>());
					WSSeriesInfo sElem = sMap.get(seriesId);
					if (sElem == null) {
						sElem = new WSSeriesInfo(seriesId);
						if (options.seriesName) {
							// Note: this computes the series name for sElem
							sElem.setSeriesName(articleManager.getSeriesName(), dsrLangs);
						}
						sMap.put(seriesId, sElem);
					}
				}
			}
			// Manufacturers with no included series get an empty list rather than null.
			for (WSManufacturerInfo e : mMap.values()) {
				HashMap<String, WSSeriesInfo> sMap = msMap.get(e.manufacturerId);
				e.seriesInfos = sMap != null ? WSSeriesInfo.getSortedList(sMap.values())
						: Immutable.emptyList();
			}
		} else {
			IPackageManager packageManager = project.getPackageManager();
			// The raw cast only retypes the set of known IDs for iteration.
			for (String manufacturerId : (Set<String>) (Set) packageManager.getKnownManufacturerIds()) {
				if (!isIncludedManufacturerId.test(manufacturerId)) {
					continue;
				}
				WSManufacturerInfo mElem = mMap.computeIfAbsent(manufacturerId, (id) -> {
					WSManufacturerInfo elem = new WSManufacturerInfo(id); // ws_manufacturerInfo
					if (options.manufacturerName) {
						elem.setManufacturerName(packageManager.getManufacturerName(id), dsrLangs); // ws_manufacturerInfoName
					}
					return elem;
				});
				if (!options.seriesInfo) {
					continue;
				}
				HashMap<String, WSSeriesInfo> sMap = new HashMap<>();
				for (String seriesId : (Set<String>) (Set) packageManager.getKnownSeriesIds(manufacturerId)) {
					if (!isIncludedSeriesId.test(seriesId)) {
						continue;
					}
					sMap.computeIfAbsent(seriesId, (id) -> {
						WSSeriesInfo elem = new WSSeriesInfo(id);
						if (options.seriesName) {
							elem.setSeriesName(packageManager.getSeriesName(manufacturerId, id), dsrLangs);
						}
						return elem;
					});
				}
				mElem.seriesInfos = WSSeriesInfo.getSortedList(sMap.values());
			}
		}
		// Config fields are filled for every collected manufacturer. One without package manager
		// info keeps them unset.
		if (options.manufacturerConfig) {
			IPackageManager packageManager = project.getPackageManager();
			for (WSManufacturerInfo mi : mMap.values()) {
				IManufacturerInfo dsrMi = packageManager.getManufacturerInfo(mi.manufacturerId);
				if (dsrMi != null) {
					mi.concernId = dsrMi.getConcernId(); // ws_manufacturerInfoConcernId
					mi.supplierId = dsrMi.getSupplierId(); // ws_manufacturerInfoSupplierId
					mi.priceProfileRegionId = dsrMi.getPriceProfileRegionId(); // ws_manufacturerInfoPricingRegionId
					if (options.distributorName) {
						// ws_manufacturerInfoDistributorName
						setDSRText(dsrMi, "distributor_name", dsrLangs, (t) -> mi.distributorName = t); //$NON-NLS-1$
					}
					if (options.copyright) {
						// ws_manufacturerInfoCopyright
						setDSRText(dsrMi, "copyright", dsrLangs, (t) -> mi.copyright = t); //$NON-NLS-1$
					}
					if (options.address) {
						// ws_manufacturerInfoAddressName
						setDSRText(dsrMi, "address.name", dsrLangs, (t) -> mi.addressName = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressStreet
						setDSRText(dsrMi, "address.street", dsrLangs, (t) -> mi.addressStreet = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressCity
						setDSRText(dsrMi, "address.city", dsrLangs, (t) -> mi.addressCity = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressState
						setDSRText(dsrMi, "address.state", dsrLangs, (t) -> mi.addressState = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressPOBox
						setDSRText(dsrMi, "address.postbox", dsrLangs, (t) -> mi.addressPOBox = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressZIP
						setDSRText(dsrMi, "address.zip", dsrLangs, (t) -> mi.addressZIP = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressCountry
						setDSRText(dsrMi, "address.country", dsrLangs, (t) -> mi.addressCountry = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressEMail
						setDSRText(dsrMi, "address.email", dsrLangs, (t) -> mi.addressEMail = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressPhone
						setDSRText(dsrMi, "address.tel", dsrLangs, (t) -> mi.addressPhone = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressFAX
						setDSRText(dsrMi, "address.fax", dsrLangs, (t) -> mi.addressFAX = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressWWW
						setDSRText(dsrMi, "address.www", dsrLangs, (t) -> mi.addressWWW = t); //$NON-NLS-1$
					}
					if (options.externalCatalog) {
						URI externalCatalogURL = dsrMi.getExternalCatalogURL();
						// The catalog name is only looked up when a catalog URL exists.
						if (externalCatalogURL != null) { // ws_manufacturerInfoExtCatalogURL
							mi.externalCatalogURL = externalCatalogURL.toASCIIString();
							// ws_manufacturerInfoExtCatalogName
							setDSRText(dsrMi, "external_catalog.name", dsrLangs, (t) -> mi.externalCatalogName = t); //$NON-NLS-1$
						}
					}
				}
			}
		}
		// Output is sorted, so HashMap iteration order never reaches the caller.
		return WSManufacturerInfo.getSortedList(mMap.values());
	}

	/**
	 * Resolves a translated value of the manufacturer info by key and hands the resulting display
	 * texts to setter.
	 */
	private static void setDSRText(IManufacturerInfo dsrMi, String key, LanguageList dsrLangs,
			Consumer<List<WSDisplayText>> setter) {
		WSDisplayText.setDisplayText(dsrMi.getTranslatedValue(key), dsrLangs, setter);
	}

	@SuppressWarnings("deprecation")
	private List<ArticleProperties> getSubArticleProperties(BasicWebService<BasketServiceFault>.CallContext context,
			IBasketView basketView, IArticleViewItem item, Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		// Callers must only use this in a compact merge mode.
		assert basketView.getMergeMode().isCompact();
		ItemType itemType = item.getItemType();
		// Only aggregates and partial plannings carry hidden sub-articles; every other item yields
		// an empty list.
		if (itemType != ItemType.BasketAggregate && itemType != ItemType.BasketPartialPlanning) {
			return Immutable.emptyList();
		}
		List<? extends IBasketViewItem> children = item.getHiddenChildren();
		final int size = children.size();
		switch (size) {
		case 0:
			return Immutable.emptyList();
		default:
			// A top-level aggregate lends its own quantity to its children. Nested aggregates get
			// the outer quantity already present and keep it. So with an outer quantity of 3,
			// every level below prices with 3.
			if (decimalQuantity.isEmpty()) {
				decimalQuantity = Optional.of(item.getQuantity());
			}
			ArrayList<ArticleProperties> arraylist = new ArrayList<>(size);
			for (IBasketViewItem child : children) {
				// Hidden children that are not articles are skipped, so the result can be shorter
				// than size.
				if (child instanceof IArticleViewItem articleViewItem) {
					arraylist.add(getArticleProperties(context, basketView, articleViewItem,
							decimalQuantity, options));
				}
			}
			return arraylist;
		}
	}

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

	private ICondition getCondition(CallContext ctx, ICalculation calculation, String conditionTypeName,
									int counter) throws BasketServiceFault {
		try {
			IPricingProcedureLine condLine = calculation.getPricingProcedure().getLine(conditionTypeName);
			if (condLine == null)
				throw new BasketServiceFault("pricing procedure does not contain condition type");

			ICondition condition = null;
			LineKey key = condLine.getKey();

			if (counter >= 0) {
				// Find the specified condition.
				if (counter != key.getCounter()) {
					int min = condLine.getCounter();
					// Valid counters run from the line's own counter up to, but not including,
					// that counter plus maxOccurs; for example, counter 10 with maxOccurs 3 allows
					// 10, 11 and 12. The check is skipped when the requested counter already
					// equals the key's counter.
					int max = min+condLine.getMaxOccurs();
					if (counter < min || counter >= max)
						throw new BasketServiceFault("counter out of range");

					key = key.withCounter(counter);
				}

				condition = (ICondition)calculation.getLine(key);
			}
			else {
				// Make sure there is at most one condition.
				int max = condLine.getMaxOccurs();
				// Probes every possible occurrence key, starting at the line's key, and faults if
				// more than one is present. When none is present, null is returned rather than a
				// fault.
				for (int i = 0; i < max; ++i) {
					ICalculationLine line = calculation.getLine(key);
					if (line != null) {
						if (condition != null)
							throw new BasketServiceFault("must use counter to disambiguate conditions");

						condition = (ICondition)line;
					}

					key = key.next();
				}
			}

			return condition;
		}
		catch (InvalidUnicodeIdentifierException e) {
			throw new BasketServiceFault(e, "invalid condition type name: %s", conditionTypeName);
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}
	}

	private List<IItemCondition> getItemConditions(
		CallContext ctx, IItemCalculation calculation, IPricingProcedureLine condLine, int counter)
		throws BasketServiceFault {

		try {
			final ImmutableList<IItemCondition> condition;
			// A negative counter returns the lines for every counter of this condition type.
			if (counter < 0) {
				// Return lines for *all* counters.
				condition = Immutable.map(
					calculation.getConditionLines(condLine.getConditionType().getName()),
					old -> (IItemCondition)old);
			}
			else {
				// Return the line for exactly this counter.
				LineKey key = condLine.getKey();
				if (counter != key.getCounter()) {
					final int min = condLine.getCounter();
					final int max = min+condLine.getMaxOccurs();
					if (counter < min || counter >= max)
						throw new BasketServiceFault("counter out of range");

					key = key.withCounter(counter);
				}

				final IItemCondition itemCondition = (IItemCondition)calculation.getLine(key);
				// When no line exists for the counter, an empty list is returned rather than a
				// fault.
				condition =
					itemCondition != null ?
					Immutable.singletonList(itemCondition) :
					Immutable.<IItemCondition>emptyList();
			}

			return condition;
		}
		catch (InvalidUnicodeIdentifierException e) {
			// The condition type is taken from an existing pricing procedure line.
			throw new AssertionError(e);
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}
	}

	private ICalculationLine getCalculationLine(
		CallContext ctx, ICalculation calculation, int level, int counter)
		throws BasketServiceFault {

		try {
			for (Iterator it = calculation.getLineIterator(); it.hasNext(); ) {
				final ICalculationLine line = (ICalculationLine)it.next();
				final LineKey key = line.getLineKey();
				// This is a linear scan that returns the first line matching both level and
				// counter.
				if (key.getLevel() == level && key.getCounter() == counter)
					return line;
			}
		}
		catch (InconsistentStateException e) {
			log(ctx).debug(e);
			throw new BasketServiceFault(e, "inconsistent basket state");
		}

		// Reached only when no line matched, so a missing line is reported as a fault and never as
		// null.
		throw new BasketServiceFault(
			"line %s not found in calculation",
			LineKey.toString(level, counter));
	}

	private void setConditionAmount(ICondition condition, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Value amount = makeAmount(condition, condition.getCalculationRule(), value, unit);
			condition.setManualConditionAmount(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "amount and/or currency invalid for condition");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "modification of condition amount or currency is prohibited");
		}
	}

	private void adjustConditionValue(ICondition condition, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Money amount = makeMoney(condition.getCalculation(), value, unit);
			condition.adjustManualConditionValue(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "value and/or currency invalid for condition");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of condition value is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of condition value failed");
		}
	}

	private void adjustSubtotalAmount(ISubtotal subtotal, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Value amount = makeAmount(
				subtotal,
				subtotal.getSubtotalType().getCalculationRule(),
				value,
				unit);

			subtotal.adjustAmount(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "amount and/or currency invalid for subtotal");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal amount is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal amount failed");
		}
	}

	private void adjustSubtotalValue(ISubtotal subtotal, BigDecimal value, String unit)
		throws BasketServiceFault {

		try {
			final Money amount = makeMoney(subtotal.getCalculation(), value, unit);
			subtotal.adjustValue(amount);
		}
		catch (ArgumentException e) {
			throw new BasketServiceFault(e, "value and/or currency invalid for subtotal");
		}
		catch (egr.eai.exceptions.ReadOnlyPropertyException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal value is prohibited");
		}
		catch (ValidationException e) {
			throw new BasketServiceFault(e, "adjustment of subtotal value failed");
		}
	}

	// Helper method for setConditionAmount and adjustSubtotalAmount.
	private static Value makeAmount(
		ICalculationLine conditionOrSubtotal,
		CalculationRule calculationRule, BigDecimal value, String unit)
		throws BasketServiceFault {

		final Currency currency;
		if (!unit.isEmpty()) {
			// A "%" unit always yields a Percentage, whatever the line's calculation rule.
			if (unit.equals("%")) {
				currency = null;
			}
			else {
				try {
					currency = Util.gGetCurrencyInstance(unit);
				}
				catch (IllegalArgumentException e) {
					throw new BasketServiceFault(e, "invalid or unknown currency code");
				}
			}
		}
		else {
			switch (calculationRule) {
				case Invalid:
					throw new BasketServiceFault(
						"cannot derive currency for line with invalid calculation rule");

				case Percent:
					// If no unit is specified, and the calculation rule is percentage,
					// then we assume that the user wants a percentage amount.
					currency = null;
					break;

				default:
					// The old amount is reused only if it is a valid non-null Money. A Percentage
					// or an unset amount falls back to the document currency.
					final Money oldAmount = Util.gDynamicCast(Money.class, conditionOrSubtotal.getAmount());
					if (oldAmount != null && oldAmount.isValidNonNull()) {
						// Reuse the currency of the current amount.
						currency = oldAmount.getCurrency();
					}
					else {
						// Fall back to the document currency.
						currency = conditionOrSubtotal.getCalculation().getDocumentCurrency();
					}
			}
		}

		// A null currency here means a percentage was chosen above, either by "%" or by the
		// Percent rule.
		return currency == null ? new Percentage(value) : new Money(value, currency);
	}

	// Helper method for adjustConditionValue and adjustSubtotalValue.
	private static Money makeMoney(ICalculation calculation, BigDecimal value, String unit)
		throws BasketServiceFault {

		final Currency currency;
		// Values are always money. An empty unit means the document currency, and there is no
		// percentage case as in makeAmount.
		if (unit.isEmpty()) {
			currency = calculation.getDocumentCurrency();
		}
		else {
			try {
				currency = Util.gGetCurrencyInstance(unit);
			}
			catch (IllegalArgumentException e) {
				throw new BasketServiceFault(e, "invalid or unknown currency code");
			}
		}

		return new Money(value, currency);
	}

	private String tryResolveURI(CallContext ctx, IBasketColumn column, String value) {
		switch (column.getItemAttrId()) {
			case CatalogImage:
			case ArticleImage:
			case GeneratedImage:
				break;

			case UserDefined:
				// A user-defined column falls through to the default case unless it is an image
				// column.
				if (column.getColumnType() == ColumnType.Image)
					break;

			default:
				// Not a column that might contain a URI.
				return value;
		}

		// The column might contain a URI.
		// Make sure we return a full URI to be retrieved by the client directly.
		try {
			final ServerBase server = getServerBase();
			// The value is trimmed before parsing, but on any failure the untrimmed original is
			// returned.
			final URI oldURI = new URI(Strings.gTrim(value));
			final URI newURI = ctx.session.getClientAccessibleURL(server, oldURI);
			return toString(newURI);
		}
		catch (URISyntaxException e) {
			// Seems not to be a URI after all.
			return value;
		}
		catch (Throwable e) {
			log(ctx).debug(e);
			return value;
		}
	}

	private static void condUpdateOFMLArticleTaxInfo(
		IBasket basket, ITaxConfiguration taxConfig, TaxInfoKey expectedTaxInfoKey) {

		// Recalculate the tax info of the OFML articles if the tax info key has changed.
		if (!taxConfig.getCurrentTaxScheme().getTaxInfoKey().equals(expectedTaxInfoKey))
			updateOFMLArticleTaxInfo(basket);
	}

	private static void updateOFMLArticleTaxInfo(IBasket basket) {
		final List<BItemId> itemIds = getOFMLArticleItemIds(basket);
		try {
			basket.updateArticleTaxInfo(itemIds, Flags.empty());
		}
		catch (UnknownItemIdException e) {
			throw new AssertionError(e);
		}
	}

	private static List<BItemId> getOFMLArticleItemIds(IBasket basket) {
		final List<BItemId> itemIds = new ArrayList<BItemId>();

		final ArrayDeque<IBasketItem> stack = new ArrayDeque<IBasketItem>();

		final BItemId topFolderId = basket.getTopFolderId();
		if (topFolderId.isNull())
			return Immutable.emptyList(); // empty basket

		try {
			stack.add(basket.getItem(topFolderId));

			IBasketItem item;
			// The deque is used first-in first-out, so items are visited breadth-first from the
			// top folder, and IDs come out in that order. The loop ends when poll returns null on
			// an empty deque.
			while ((item = stack.poll()) != null) {
				assert item != null;

				if (item instanceof IOFMLArticleItem)
					itemIds.add(item.getItemId());

				stack.addAll(item.getChildren());
			}
		}
		catch (UnknownItemIdException e) {
			// This should never happen.
			throw new AssertionError(e);
		}

		return itemIds;
	}

	//-------------------------------------------------------------------------
	// Text management
	//-------------------------------------------------------------------------

	private static Object getTextManagerObject(
		IBasket basket, String vId, String bId)
		throws BasketServiceFault, UnknownItemIdException {
		return getTextManagerObject(basket, getView(basket, vId), bId);
	}

	private static Object getTextManagerObject(
		IBasket basket, IBasketView view, String bId)
		throws BasketServiceFault, UnknownItemIdException {

		if (view != null) { // base on a view
			final VItemId vid = parseId(bId, VItemId::fromString, "itemId");
			// A null item ID addresses the view itself; otherwise a view item is returned.
			return vid.isNull() ? view : view.getItem(vid);
		}
		else { // base on a basket
			final BItemId bid = parseId(bId, BItemId::fromString, "itemId");
			// A null item ID addresses the basket itself; otherwise a basket item is returned.
			return bid.isNull() ? basket : basket.getItem(bid);
		}
	}

	private static ITextManager getTextManager(IBasket basket, Object obj) {
		// Items use the article text manager, while the basket or a view uses the basket text
		// manager. Any other object is treated as impossible.
		if (obj instanceof IBasketItem || obj instanceof IBasketViewItem)
			return basket.getArticleTextManager();
		else if (obj instanceof IBasket || obj instanceof IBasketView)
			return basket.getBasketTextManager();
		else
			throw new AssertionError(obj != null ? obj.getClass() : null);
	}

	//-------------------------------------------------------------------------
	// OAP
	//-------------------------------------------------------------------------

	private static IOAPManager getOAPManager(IProject project) {
		return project.getOFMLManager().getOAPManager();
	}

	//-------------------------------------------------------------------------
	//  Languages
	//-------------------------------------------------------------------------

	private static LanguageList getPricingProcedureLanguages(IBasket basket) {
		// Pricing procedure languages are the product data languages plus the default language.
		return getPricingProcedureLanguages(basket.getProject());
	}

	private static LanguageList getPricingProcedureLanguages(IProject project) {
		// The product data languages including the default language.
		return getProductDataLanguages(project).withDefault();
	}

	private static LanguageList getProductDataLanguages(IBasket basket) {
		return getProductDataLanguages(basket.getProject());
	}

	private static LanguageList getProductDataLanguages(IProject project) {
		return project.getEffectiveLanguages();
	}

	//-------------------------------------------------------------------------
	//  Item and view selection options
	//-------------------------------------------------------------------------

	private static IBasketView getView(IBasket basket, ItemSelectionOptions options)
		throws BasketServiceFault {

		// Null options mean no view, so callers then work on the basket.
		return options != null ? getView(basket, options.viewId) : null;
	}

	private static IBasketView getView(IBasket basket, String viewId)
		throws BasketServiceFault {

		try {
			final ViewId vid = ViewId.fromString(viewId);
			// A null view ID yields null, meaning the basket itself rather than a view.
			return vid.isNull() ? null : basket.getView(vid);
		}
		catch (IllegalArgumentException | ArgumentException e) {
			throw new BasketServiceFault(e, "invalid view ID");
		}
	}

	/**
	 * Gets the IDs of the view items that correspond to the given basket item
	 * IDs, skipping items that are not visible or hidden in the view.
	 */
	private static Collection<VItemId> getViewItemIds(
		IBasketView view, Collection<BItemId> itemIds)
		throws InconsistentStateException {

		try {
			final IBasket basket = view.getBasket();
			final HashSet<VItemId> vItemSet = new HashSet<VItemId>(itemIds.size());
			// Basket items that are not visible in the view, or whose view item should be hidden,
			// are left out of the result.
			for (BItemId id : itemIds) {
				IBasketItem item = basket.getItem(id);
				if (item.isVisibleItem(view)) {
					IBasketViewItem vitem = view.getViewItem(id);
					if (!vitem.shouldBeHidden())
						vItemSet.add(vitem.getItemId());
				}
			}
			return vItemSet; // set, not list (from basket item id, duplicates possible)
		}
		catch (UnknownItemIdException e) {
			// This should not happen at this point.
			throw new InconsistentStateException(e,
				"no view item found for part of expandedset-article");
		}
	}

	//-------------------------------------------------------------------
	// Other utilities
	//-------------------------------------------------------------------

	private static final <T extends IdBase> T parseId(
		final String string, Function<String, T> parser, final String name)
		throws BasketServiceFault {

		try {
			return parser.apply(string);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	/** Parses a list of IDs given as strings. */
	private static final <T extends IdBase> List<T> parseIdList(
		final List<String> strings, Function<String, T> parser, final String name)
		throws BasketServiceFault {
		try {
			// The parser is applied to each string. The first string that is rejected faults the
			// whole call with the argument name.
			return Immutable.map(strings, parser);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	private static final <T extends IdBase> List<String> toStringList(
		final Collection<T> ids) {
		final int size = ids.size();
		// Sizes 0 and 1 avoid allocating an array. Larger sizes copy in the collection's iteration
		// order.
		switch (size) {
		case 0:
			return Immutable.emptyList();
		case 1:
			return Immutable.singletonList(ids.iterator().next().toString());
		default:
			final String[] array = new String[size];
			int i = 0;
			for (T id : ids)
				array[i++] = id.toString();
			assert i == size;
			return Immutable.wrap(array);
		}
	}

	private static LanguageTag parseLanguageTag(
		final String string, final String name)
		throws BasketServiceFault {

		try {
			return LanguageTag.getInstance(string);
		}
		catch (IllegalArgumentException e) {
			throw new BasketServiceFault(e, "invalid argument: %s", name);
		}
	}

	private static CatalogId parseCatalogId(
		final String string, final String name)
		throws BasketServiceFault {
		// An empty string means no catalog and returns null.
		if (string.isEmpty()) {
			return null;
		}
		else {
			try {
				return CatalogId.parse(string);
			}
			catch (ParseException e) {
				throw new BasketServiceFault(e, "invalid argument: %s", name);
			}
		}
	}

	private static List<CatalogId> parseCatalogIds(
		final List<String> strings, final String name)
		throws BasketServiceFault {

		final List<CatalogId> ids = new ArrayList<CatalogId>(strings.size());
		for (String s : strings) {
			CatalogId id = parseCatalogId(s, name);
			// Unlike a single catalog ID, an empty entry in the list is rejected.
			if(id ==null) {
				throw new BasketServiceFault(String.format(Locale.ROOT,
						"invalid argument: %s (catalog ID must not be empty)", name));
			}
			ids.add(id);
		}
		return ids;
	}

	/** Parses a package ID. Returns null for the empty string. */
	private static PackageId parsePackageId(
		final String string, final String name)
		throws BasketServiceFault {

		// An empty string means no package. Any version detail is accepted when parsing.
		if (string.isEmpty()) {
			return null;
		}
		else {
			try {
				return PackageId.parse(string, PackageId.VersionDetail.Any);
			}
			catch (ParseException e) {
				throw new BasketServiceFault(e, "invalid argument: " + name);
			}
		}
	}

	/**
	 * Depending on the options, gets the items whose IDs are specified as well as
	 * their composite, sub and parent items. If no options are specified, returns
	 * only the specified items. If no IDs are specified, returns all items.
	 *
	 * @return the selected items in basket order
	 */
	private static List<IBasketItem> selectItems(
		IBasket basket, Collection<BItemId> itemIds, ItemSelectionOptions options)
		throws InconsistentStateException, BasketServiceFault {

		// With no IDs, every item is returned and the options are not applied.
		if (itemIds.isEmpty())
			return getAllItems(basket);

		final ArrayList<IBasketItem> items = new ArrayList<IBasketItem>();
		final HashSet<BItemId> idSet = new HashSet<BItemId>();
		for (BItemId id : itemIds) {
			// Duplicates are an error only when expansion options are given; otherwise the
			// repeated ID is skipped silently.
			if (!idSet.add(id)) {
				if (options != null)
					throw new BasketServiceFault("duplicate item id");
				continue;
			}

			try {
				items.add(basket.getItem(id));
			}
			catch (UnknownItemIdException e) {
				throw new BasketServiceFault(e, "unknown item id");
			}
		}

		if (options != null) {
			// items explicitly selected
			int newCount = items.size();

			if (options.wholeComposite()) {
				// The composite pass runs first so that the sub-item and parent passes below also
				// expand the items it adds.
				newCount = selectWholeComposite(items, idSet, newCount);
			}

			if (options.subItems()) {
				// The bound newCount grows while looping, so items added in this pass are visited
				// too. Children of children are therefore reached, not just direct children.
				for (int i = 0; i < newCount; ++i) {
					for (IBasketItem subItem : items.get(i).getChildren())
						newCount += addSelectedItem(items, idSet, subItem);
				}
			}

			if (options.parentItems()) {
				// This runs after the sub-item pass and also walks the fathers added here, so all
				// ancestors are selected. Siblings reached only through an added father are not.
				for (int i = 0; i < newCount; ++i) {
					final IBasketItem father = items.get(i).getFather();
					if (father != null)
						newCount += addSelectedItem(items, idSet, father);
				}
			}
		}

		// Order: same as in the basket
		items.clear();
		for (IBasketItem item : getAllItems(basket)) {
			if (idSet.contains(item.getItemId()))
				items.add(item);
		}

		return items;
	}

	// Adds the main article items and the sub article items of the selected article items.
	private static int selectWholeComposite(
		ArrayList<IBasketItem> items,
		HashSet<BItemId> idSet, int newCount)
		throws InconsistentStateException {

		// The first pass adds the main article of each selected article item. The second pass then
		// collects sub-articles from those main items as well.
		for (int i = 0; i < newCount; ++i) {
			final IBasketItem item = items.get(i);
			if (item instanceof IBasketArticleItem) {
				final IBasketArticleItem mainItem = ((IBasketArticleItem)item).getMainArticleItem();
				if(mainItem != null) {
					newCount += addSelectedItem(items, idSet, mainItem);
				}
			}
		}

		// Here too newCount grows during the loop, so sub-articles of newly added sub-articles are
		// also collected.
		for (int i = 0; i < newCount; ++i) {
			final IBasketItem item = items.get(i);
			if (item instanceof IBasketArticleItem) {
				for (IBasketArticleItem subItem : ((IBasketArticleItem)item).getSubArticleItems())
					newCount += addSelectedItem(items, idSet, subItem);
			}
		}

		return newCount;
	}

	private static int addSelectedItem(ArrayList<IBasketItem> items, HashSet<BItemId> idSet, IBasketItem item) {
		// Returns the number of items added, 0 or 1, so callers can keep newCount equal to
		// items.size().
		if (!idSet.add(item.getItemId()))
			return 0;

		items.add(item);
		return 1;
	}

	/**
	 * Depending on the options, gets the view items whose IDs are specified as
	 * well as their composite, sub and parent items. If no options are
	 * specified, returns only the specified items. If no IDs are specified,
	 * returns all view items.
	 *
	 * @return the selected view items in view order
	 */
	private static List<IBasketViewItem> selectItems(
		IBasketView view, Collection<VItemId> itemIds, ItemSelectionOptions options)
		throws BasketServiceFault, InconsistentStateException {

		// With no IDs, every view item is returned and the options are not applied.
		if (itemIds.isEmpty())
			return getAllViewItems(view);

		final ArrayList<IBasketViewItem> items = new ArrayList<IBasketViewItem>();
		final HashSet<VItemId> idSet = new HashSet<VItemId>();
		for (VItemId id : itemIds) {
			if (!idSet.add(id)) {
				// Unlike the basket variant, a duplicate ID here always faults, even without
				// options.
				throw new BasketServiceFault("duplicate item id");
			}

			try {
				items.add(view.getItem(id));
			}
			catch (UnknownItemIdException e) {
				throw new BasketServiceFault(e, "unknown item id");
			}
		}

		if (options != null) {
			// items explicitly selected
			int newCount = items.size();

			if (options.wholeComposite()) {
				newCount = selectWholeComposite(view, items, idSet, newCount);
			}

			if (options.subItems()) {
				for (int i = 0; i < newCount; ++i) {
					for (IBasketViewItem subItem : items.get(i).getChildren())
						newCount += addSelectedItem(items, idSet, subItem);
				}
			}

			if (options.parentItems()) {
				for (int i = 0; i < newCount; ++i) {
					final IBasketViewItem father = items.get(i).getFather();
					if (father != null)
						newCount += addSelectedItem(items, idSet, father);
				}
			}

			// Clears the expansion fields on the caller's options object after they have been
			// applied.
			options.wholeComposite = null;
			options.subItems = null;
			options.parentItems = null;
		}

		// Order: same as in the view
		items.clear();
		for (IBasketViewItem item : getAllViewItems(view)) {
			if (idSet.contains(item.getItemId()))
				items.add(item);
		}

		return items;
	}

    public static final class Factory extends BasketWebServiceFactory {

        @Override
        protected BasketWebService _newInstance(
                IApplication app, IThroughputThrottle throttle, ISessionManager session_manager,
                IOFMLDataServer ofml_data_server, ISimpleHttpServer http_server) {
            // The casts require the concrete OFMLDataServer and SimpleHttpServer implementations.
            // Any other implementation fails with ClassCastException.
            return new BasketWebService(app, throttle, session_manager,
                    (OFMLDataServer)ofml_data_server, (SimpleHttpServer)http_server);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * If the view's merge mode supports selecting whole composites, additionally selects the
     * main-article items and the sub-article items of the selected article items.
     *
     * @return the new number of selected items
     */
    private static int selectWholeComposite(
            IBasketView view, ArrayList<IBasketViewItem> selected_items, HashSet<VItemId> selected_ids, int count)
            throws InconsistentStateException {

        if (!view.getMergeMode().wholeCompositeSelectSupported()) {
            return count;
        }

        // The catch block names the failed lookup from this value, so step must be set right
        // before each getViewItem call. Any new lookup that can throw UnknownItemIdException needs
        // its own case, or the catch throws AssertionError.
        int step = 0;

        try {
            // Find main article items for all selected items and add/select them.
            for (int i=0; i != count; i++) {
                IBasketViewItem view_item = selected_items.get(i);
                if (view_item instanceof IArticleViewItem) {

                    IBasketItem item = view_item.getBasketItem();
                    if (item instanceof IBasketArticleItem) {
                        IBasketArticleItem main_article_item =
                                ((IBasketArticleItem)item).getMainArticleItem();
                        if (main_article_item != null) {
                            step = 1;
                            IBasketViewItem main_article_view_item =
                                    view.getViewItem(main_article_item.getItemId());
                            count += addSelectedItem(selected_items, selected_ids, main_article_view_item);
                        }
                    }
                }
            }

            // Then find sub-article items for all selected items and add/select them.
            for (int i=0; i != count; i++) {
                IBasketViewItem view_item = selected_items.get(i);
                if (view_item instanceof IArticleViewItem) {

                    IBasketItem item = view_item.getBasketItem();
                    if (item instanceof IBasketArticleItem) {
                        for (IBasketArticleItem sub_article_item : ((IBasketArticleItem)item).getSubArticleItems()) {
                            step = 2;
                            IBasketViewItem sub_article_view_item =
                                    view.getViewItem(sub_article_item.getItemId());
                            count += addSelectedItem(selected_items, selected_ids, sub_article_view_item);
                        }
                    }
                }
            }
        }
        catch (UnknownItemIdException e) {
            String what;
            switch (step) {
                case 1:  what = "view item for main-article item";
                    break;
                case 2:  what = "view item for sub-article item";
                    break;
                default: throw new AssertionError(step);
            }
            throw new InconsistentStateException(e, "%s not found", what);
        }

        return count;
    }

    /**
        Add an item and make it selected, unless it was already selected. Returns 1 if
        the item was added and made selected, 0 otherwise.
     */
    private static int addSelectedItem(
            ArrayList<IBasketViewItem> selected_items, HashSet<VItemId> selected_ids,
            IBasketViewItem view_item) {

        // HashSet.add returns false for an ID already present, which keeps selected_items free of
        // duplicates.
        if (!selected_ids.add(view_item.getItemId())) {
            // item was already selected; do nothing
            return 0;
        }
        selected_items.add(view_item);
        return 1;
    }

    /**
        Returns all the basket items of the specified basket in depth-first pre-order,
        starting with the top folder item.
     */
    private static List<IBasketItem> getAllItems(IBasket basket)
            throws InconsistentStateException {

        // Collect all items of the basket.
        ArrayList<IBasketItem> all_items;
        {
            // Used as a stack, since push and poll both work at the head. That yields depth-first
            // pre-order with the top folder first.
            ArrayDeque<IBasketItem> queue = new ArrayDeque<>();

            // Start with the top folder item.
            try {
                queue.push(basket.getItem(basket.getTopFolderId()));
            }
            catch (UnknownItemIdException e) {
                throw new InconsistentStateException(e, "failed to get top folder item");
            }

            all_items = new ArrayList<>();
            final Set<BItemId> all_item_ids = new HashSet<>();

            // Traverse item tree to find all items.
            for (IBasketItem item; (item = queue.poll()) != null; ) {

                // Rejects any item ID seen twice, whether from a cycle or an item listed under two
                // parents. Without this check a cycle would loop forever.
                if (!all_item_ids.add(item.getItemId())) {
                    throw new InconsistentStateException("cycle in item tree");
                }

                all_items.add(item);

                // Push children in reverse order so that they are polled in their original order.
                List<? extends IBasketItem> children = item.getChildren();
                for (ListIterator it=children.listIterator(children.size()); it.hasPrevious(); ) {
                    IBasketItem child_item = (IBasketItem)it.previous();
                    queue.push(child_item);
                }
            }
        }

        return all_items;
    }

    private static List<IBasketViewItem> getAllViewItems(IBasketView view)
            throws InconsistentStateException {

        // Collect all view items of the basket view.
        ArrayList<IBasketViewItem> all_view_items;
        {
            ArrayDeque<IBasketViewItem> queue = new ArrayDeque<>();

            // Start with the top folder item.
            try {
                queue.push(view.getItem(view.getTopFolderId()));
            }
            catch (UnknownItemIdException e) {
                throw new InconsistentStateException(e, "failed to get top folder view item");
            }

            all_view_items = new ArrayList<>();
            final Set<VItemId> all_item_ids = new HashSet<>();

            // Traverse view item tree to find all view items.
            for (IBasketViewItem view_item; (view_item = queue.poll()) != null; ) {

                // Same rule as for basket items: a repeated view item ID fails instead of looping.
                if (!all_item_ids.add(view_item.getItemId())) {
                    throw new InconsistentStateException("cycle in view item tree");
                }

                all_view_items.add(view_item);

                // Push children in reverse order so that they are polled in their original order.
                List<? extends IBasketViewItem> children = view_item.getChildren();
                for (IBasketViewItem child : Util.gNewReverseIterable(children)) {
                    queue.push(child);
                }
            }
        }

        return all_view_items;
    }

    private static ORI getIcon(
            IPropertySupport context, PropId prop_id, IPropDef.Value value_def)
            throws DataRegistrationException, DatabaseException,
            DataProcessingException, PropertyValueException, OFMLException, BasketException {

        // A cached icon in the value definition takes precedence over the "Picture" property info.
        if (value_def.iconValid) {
            return value_def.icon;
        }

        String picName = context.getPropInfo(prop_id, value_def.value, "Picture");

        // An empty or unparsable picture name yields null, so a bad name never fails the request.
        if (picName.isEmpty()) {
            return null;
        }
        else try {
            return ORI.parseQualifiedName(picName);
        }
        catch (ParseException e) {
            return null;
        }
    }

    private static String toString(URI uri) {
        // Maps a null URI to the empty string.
        return uri != null ? uri.toString() : "";
    }

    /**
     * Database and data-processing failures are logged at debug and give null, so one unreadable
     * article spec does not fail the whole call.
     */
    private String getArtNr(
            CallContext ctx, IArticleItem article_item, ArtSpecType spec_type) {
        try {
            return article_item.getArticleSpec(spec_type);
        }
        catch (DatabaseException | DataProcessingException e) {
            log(ctx).debug(e);
        }
        return null;
    }

    private static WSPackagingInfo getPackagingInfo(IArticleItem article_item)
            throws InconsistentStateException {

        // Set articles have no packaging info and yield null. For other articles
        // OperationNotSupportedException is treated as impossible.
        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            IArticlePackagingInfo packaging_info = article_item.getArticlePackagingInfo();
            return new WSPackagingInfo(packaging_info);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<WSArticleClassification> getArticleClassifications(IArticleItem article_item) {
        // Set articles have no classifications and yield null, which differs from an empty list.
        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            return Immutable.map(article_item.getArticleClassifications(), WSArticleClassification::new);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Same rule as the basket-item variant. View items may also report an inconsistent state,
     * which is passed on.
     */
    private String getArtNr(
            CallContext ctx, IArticleViewItem article_item, ArtSpecType spec_type)
            throws InconsistentStateException {

        try {
            return article_item.getArticleSpec(spec_type);
        }
        catch (DatabaseException | DataProcessingException e) {
            log(ctx).debug(e);
        }
        return null;
    }

    private static WSPackagingInfo getPackagingInfo(IArticleViewItem article_item)
            throws InconsistentStateException {

        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            IArticlePackagingInfo packaging_info = article_item.getArticlePackagingInfo();
            return new WSPackagingInfo(packaging_info);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<WSArticleClassification> getArticleClassifications(IArticleViewItem article_item)
            throws InconsistentStateException {

        if (article_item.getItemType() == ItemType.SetArticle) {
            return null;
        }

        try {
            return Immutable.map(article_item.getArticleClassifications(), WSArticleClassification::new);
        }
        catch (OperationNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Extracts the specified option, as in "Option=Value", from the list of option strings and
     * removes the matching entries from the list.
     *
     * @return the trimmed value of the last matching entry, or the empty string if no entry
     * matches.
     */
    private static String extractOption(ArrayList<String> options, String option) {

        final int option_len = option.length();
        String value = "";

        for(Iterator<String> it = options.iterator(); it.hasNext(); ) {
            String s = it.next();
            int eq_pos = s.indexOf('=');
            // Matches only if the first '=' sits right after the option name and the name matches
            // exactly, case-sensitively. With option "Mode", "Mode=fast" has eq_pos 4 == 4 and
            // gives "fast", while "Modes=x" (eq_pos 5) and "Mode =x" do not match. "Mode=a=b"
            // gives "a=b".
            if (eq_pos == option_len && s.startsWith(option)) {
                // found the option
                value = Strings.gTrim(s.substring(eq_pos+1));
                // Every matching entry is removed, and later matches overwrite earlier ones, so
                // the last "Mode=..." wins.
                it.remove();
            }
        }
        return value;
    }

    /**
        Parses application data paths and values strings and converts them into paths and
        values pairs. If a path turns out to be syntactically wrong, an exception is thrown.
     */
    private static List<Pair<AppDataAccess.Path, String>> parseAppData(
            AppDataAccess appdata, List<String> data) throws ArgumentException {

        // The cardinality of the data array is the same as the resulting list.
        List<Pair<AppDataAccess.Path, String>> result = new ArrayList<>(data.size());

        for (String data_str : data) {
            CharacterIterator iter = new StringCharacterIterator(data_str);
            try {
                // Path is on the left side of the '=' character, value on the right.
                AppDataAccess.Path path = appdata.parsePath(iter);

                // parsePath stops at the first character that does not belong to the path. At the
                // end of the string current() is CharacterIterator.DONE, so an entry without '='
                // is rejected.
                if (iter.current() != '=') {
                    throw new ParseException("'=' expected", iter.getIndex());
                }

                // Everything after the '=' is taken as the value.
                String value = data_str.substring(iter.getIndex()+1); // rest of string

                result.add(new Pair<>(path, value));
            }
            catch (ParseException e) {
                // One bad entry fails the whole request. No partial list is returned.
                throw new ArgumentException("data", e, "invalid path: %s", data_str);
            }
        }

        return result;
    }

    private static List<AppDataAccess.Path> parseAppDataPaths(
            AppDataAccess access, List<String> paths) throws ArgumentException {

        // The cardinality of the paths array is the same as the resulting list.
        List<AppDataAccess.Path> result = new ArrayList<>(paths.size());
        for (String path_str : paths) {
            try {
                result.add(access.parsePath(path_str));
            }
            catch (ParseException e) {
                throw new ArgumentException("paths", e, "invalid path: %s", path_str);
            }
        }
        return result;
    }

    private static void setAppData(
            AppDataAccess access, Element app_data, List<Pair<AppDataAccess.Path, String>> data) {

        for (Pair<AppDataAccess.Path, String> p : data) {
            access.set(app_data, p.getFirst(), p.getSecond());
        }
    }

    private static List<String> getAppData(
            AppDataAccess access, Element app_data, List<AppDataAccess.Path> paths) {

        int cardinality = paths.size();

        if (app_data == null) {
            // There is no application data. All of the results are null.
            return Collections.nCopies(cardinality, null);
        }

        List<String> result = new ArrayList<>(cardinality);
        for (AppDataAccess.Path p : paths) {
            result.add(access.get(app_data, p));
        }
        return result;
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            CallContext ctx, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault {

        IBasket basket = ctx.getBasket();
        IBasketView view = getView(basket, options);

        try {
            // A null view means the request addresses basket items directly, and item IDs are
            // parsed as BItemIds. Otherwise they are parsed as VItemIds of the view.
            if (view == null) {
                return getCalculation(basket, item_ids, procedure, options, group_calc_flags);
            }
            else {
                return getCalculation(view, item_ids, procedure, options, group_calc_flags);
            }
        }
        catch (FeatureNotEnabledException e) {
            throw new BasketServiceFault(e.getMessage());
        }
        catch (InconsistentStateException e) {
            // Logged at debug only. The client gets a generic message without internal details.
            log(ctx).debug(e);
            throw new BasketServiceFault(e, "inconsistent basket state");
        }
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            IBasket basket, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        List<BItemId> item_id_list = parseIdList(item_ids, BItemId::fromString, "itemIds");

        // A list holding just one null ID stands for the whole document. The document price
        // calculation is used, and options and flags are ignored.
        if (item_id_list.size() == 1 && item_id_list.getFirst().isNull()) {
            return getDocumentCalculation(basket, procedure);
        }

        List<IBasketItem> selected_items = selectItems(basket, item_id_list, options);

        // A single article item uses its own calculation unless the flags require group pricing.
        // Everything else, including several items, a non-article item or an empty selection, goes
        // to a group calculation.
        if (selected_items.size() == 1 && selected_items.getFirst() instanceof IArticleItem item) {
            if (!forceUseOfGroupCalc(group_calc_flags, item)) {
                return getItemCalculation(item, procedure);
            }
        }

        return newGroupCalculation(basket, Immutable.map(selected_items, IBasketItem::getItemId),
                procedure, group_calc_flags);
    }

    private DispRef<? extends ICalculation>
    getCalculation(
            IBasketView view, List<String> item_ids, String procedure,
            ItemSelectionOptions options, Flags<GroupCalculationFlag> group_calc_flags)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        List<VItemId> item_id_list = parseIdList(item_ids, VItemId::fromString, "itemIds");

        if (item_id_list.size() == 1 && item_id_list.getFirst().isNull()) {
            // Document calculations always belong to the underlying basket, even when a view is in
            // use.
            return getDocumentCalculation(view.getBasket(), procedure);
        }

        List<IBasketViewItem> selected_items = selectItems(view, item_id_list, options);

        if (selected_items.size() == 1 && selected_items.getFirst() instanceof IArticleViewItem item) {
            if (!forceUseOfGroupCalc(group_calc_flags, item)) {
                return getItemCalculation(item, procedure);
            }
        }

        return newGroupCalculation(view, Immutable.map(selected_items, IBasketViewItem::getItemId),
                procedure, group_calc_flags);
    }

    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> flags, IArticleItem item) {
        // && binds tighter than ||. AMOUNT_PER_UNIT or GroupSubArticles always force group
        // calculation, and GroupPseudoArticleParts does so only for pseudo articles.
        return    flags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || flags.test(GroupCalculationFlag.GroupSubArticles)
                || flags.test(GroupCalculationFlag.GroupPseudoArticleParts) && item.isPseudoArticle();
    }

    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> flags, IArticleViewItem item)
            throws InconsistentStateException {

        return    flags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || flags.test(GroupCalculationFlag.GroupSubArticles)
                || flags.test(GroupCalculationFlag.GroupPseudoArticleParts) && item.isPseudoArticle();
    }

    private static DispRef<IDocumentCalculation>
    getDocumentCalculation(IBasket basket, String procedure) throws BasketServiceFault {

        try {
            return DispRef.wrap(basket.getPriceCalculation(procedure));
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<ICalculation>
    getItemCalculation(IArticleItem item, String procedure) throws BasketServiceFault {

        try {
            return DispRef.wrap(item.getCalculation(procedure));
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<? extends ICalculation>
    getItemCalculation(IArticleViewItem item, String procedure)
            throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {

        try {
            return item.getCalculation(procedure);
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name: %s", procedure);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
    }

    private static DispRef<IGroupCalculation>
    newGroupCalculation(
            IBasket basket, Collection<BItemId> item_ids, String procedure,
            Flags<GroupCalculationFlag> flags)
                    throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {
        try {
            return basket.newGroupCalculation(item_ids, procedure, flags);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
        catch (InvalidUnicodeIdentifierException e) {
            // Unlike the other pricing methods, this message omits the procedure name.
            throw new BasketServiceFault(e, "invalid pricing procedure name");
        }
        catch (UnknownItemIdException e) {
            // The IDs come from items just selected in this basket, so an unknown ID here means a
            // broken selection step, not bad input.
            throw new AssertionError(e);
        }
    }

    private static DispRef<IGroupCalculation>
    newGroupCalculation(
            IBasketView view, Collection<VItemId> item_ids, String procedure,
            Flags<GroupCalculationFlag> flags)
                    throws BasketServiceFault, FeatureNotEnabledException, InconsistentStateException {
        try {
            return view.newGroupCalculation(item_ids, procedure, flags);
        }
        catch (NameNotFoundException e) {
            throw new BasketServiceFault(e, "unknown or inactive pricing procedure");
        }
        catch (InvalidUnicodeIdentifierException e) {
            throw new BasketServiceFault(e, "invalid pricing procedure name");
        }
        catch (UnknownItemIdException e) {
            // The IDs come from view items just selected in this view, so an unknown ID is not
            // expected.
            throw new AssertionError(e);
        }
    }

    private static Set<BItemId> getAllItemIds(IBasketItem item)
            throws InconsistentStateException {

        final BItemId item_id = item.getItemId();
        final List<? extends IBasketItem> children = item.getChildren();

        if (children.isEmpty()) {
            // Leaves get an immutable singleton, so callers must not modify the returned set.
            return Immutable.singletonSet(item_id);
        }

        HashSet<BItemId> all_ids = new HashSet<>();
        all_ids.add(item_id);

        // Breadth-first order is fine here because only the set of IDs is returned.
        ArrayDeque<IBasketItem> queue = new ArrayDeque<>(children);
        for (IBasketItem i; (i = queue.poll()) != null; ) {
            BItemId id = i.getItemId();
            // The root ID is added first, so a descendant carrying the root's ID is also caught.
            if (!all_ids.add(id)) {
                throw new InconsistentStateException("item ID %s encountered twice", id);
            }
            queue.addAll(i.getChildren());
        }

        return all_ids;
    }

    private static Set<VItemId> getAllItemIds(IBasketViewItem item)
            throws InconsistentStateException {

        final VItemId item_id = item.getItemId();
        final List<? extends IBasketViewItem> children = item.getChildren();

        if (children.isEmpty()) {
            return Immutable.singletonSet(item_id);
        }

        HashSet<VItemId> all_ids = new HashSet<>();
        all_ids.add(item_id);

        ArrayDeque<IBasketViewItem> queue = new ArrayDeque<>(children);
        for (IBasketViewItem i; (i = queue.poll()) != null; ) {
            VItemId id = i.getItemId();
            if (!all_ids.add(id)) {
                throw new InconsistentStateException("item ID %s encountered twice", id);
            }
            queue.addAll(i.getChildren());
        }

        return all_ids;
    }

    /**
        Returns the basket items referenced by the specified view item.

        If the view has a compact merge mode, the sub-article basket items of the referenced
        article items are included as well, and a basket item referenced twice is treated as
        an inconsistent state.

        @param view the view from which the view item was obtained or derived
        @param view_item a view item from this view
     */
    private static Collection<IBasketItem>
    getReferencedBasketItems(IBasketView view, IBasketViewItem view_item)
            throws InconsistentStateException {

        try {
            final IBasket basket = view.getBasket();

            final Collection<BItemId> basket_item_ids = view_item.getBasketItemIds();
            final ArrayDeque<IBasketItem> items = new ArrayDeque<>(basket_item_ids.size());

            for (BItemId id : basket_item_ids) {
                items.add(basket.getItem(id));
            }

            if (!view.getMergeMode().isCompact()) {
                // In non-compact mode the referenced items are returned as they are, in ID order.
                // Duplicates are not checked and sub-articles are not added.
                return items;
            }

            final LinkedHashMap<BItemId, IBasketItem> unique_items = new LinkedHashMap<>();

            for (IBasketItem item; (item = items.poll()) != null; ) {
                // A basket item reached twice, either directly or as a sub-article of another
                // referenced item, is an inconsistent state.
                if (unique_items.putIfAbsent(item.getItemId(), item) != null) {
                    throw new InconsistentStateException("duplicate reference to basket item");
                }

                if (!(item instanceof IBasketArticleItem)) {
                    continue;
                }

                IBasketArticleItem article_item = (IBasketArticleItem)item;
                List<BItemId> sub_article_item_ids = article_item.getSubArticleItemIds();

                if (sub_article_item_ids.isEmpty()) {
                    continue;
                }

                // Push in reverse order so that sub-articles are polled in their original order.
                ListIterator<BItemId> it = sub_article_item_ids.listIterator(sub_article_item_ids.size());
                // The do-while is safe only because the empty list returned above. previous() on
                // an empty list would throw NoSuchElementException.
                do {
                    BItemId sub_article_item_id = it.previous();
                    items.push(basket.getItem(sub_article_item_id));
                }
                while (it.hasPrevious());
            }

            // Returns the map's values view, in first-encounter order.
            return unique_items.values();
        }
        catch (UnknownItemIdException e) {
            throw new InconsistentStateException(e, "referenced basket item not found");
        }
    }

    private static boolean isGenerated(URI uri) {
        // Scheme comparison is case-sensitive, and a URI without a scheme gives false. The URI
        // itself must not be null.
        return "gen".equals(uri.getScheme());
    }

    private static boolean isImported(URI uri) {
        return "imp".equals(uri.getScheme());
    }
}
