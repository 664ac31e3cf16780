package egr.eai.impl.ws.basket;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IdBase;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleFlag;
import egr.eai.basket.InsertArticleOptions;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFormatter;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.oi.PlanningDirection;
import egr.eai.ofml.oi.SpatialPlanningDirection;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.server.ISessionManager;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.WebServiceContext;

/**
 * SOAP endpoint "Basket". Each web method opens a CallContext for the session in
 * try-with-resources, so the context is closed on every return and every fault. Library exceptions
 * are rethrown as BasketServiceFault with a short text, and only the inconsistent-state and
 * unexpected cases are also logged at debug level.
 */
@WebService(name = "Basket",
            targetNamespace = "http://basket.ws.eai.egr/",
            serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {
   /** Logging stack base. */
   static { LogFormatter.addStackBase(BasketWebService.class); }

   /** Group calculation flags excluding inactive items. */
   private static final Flags<GroupCalculationFlag> EXCL_INACTIVE_ITEMS = GroupCalculationFlag.ExcludeInactiveItems.flags();

   /** Largest decimal value handled for XML schema decimals. */
   private static final BigDecimal s_maxXSDecimal = new BigDecimal(999999999999999999L);

   /** Context for web method invocation. */
   @Resource private WebServiceContext m_wsContext;

   /** OFML data server. */
   private final OFMLDataServer m_dataServer;

   /** Simple HTTP server. */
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
}
