/*
 * Adapts a generic-framework context (GFContext) to the IOFMLContext interface, delegating most
 * queries straight to the wrapped context. getInterface turns an ObjectPath into a typed OFML
 * interface object by looking up the requested interface class in a static factory table, building
 * the matching GF wrapper and initializing it. createObject drives a longer sequence: it validates
 * the arguments, resolves the package, chooses father, reference and root objects, asks
 * Complex.checkAdd for an insert position while climbing the tree, creates and configures the
 * object, and finally undoes every temporary change it made. A concurrent per-class data cache
 * lets callers attach lazily created data to the context.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.FApiException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.gf.Hierarchy;
import egr.eai.gf.IGFContext;
import egr.eai.gf.afml.Primitive;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.CreateObjectArguments;
import egr.eai.ofml.CreateObjectFlag;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.NoObjectCreatedException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.OAPManager;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleInsertMode;
import egr.eai.ofml.oi.AttachPts;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.Complex;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MObject;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.oi.MigratableArticleException;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.PropertySupport;
import egr.eai.ofml.oi.UnknownArticleException;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.ofml.xoi.OrderItem;
import egr.eai.ofml.xoi.XBase;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * OFML context implementation for generic framework.
 */
class GFOFMLContext implements IOFMLContext {
    /**
     * Session used only to obtain loggers; the factories receive it but build wrappers from the
     * context and path alone.
     */
    private final ISession m_session;
    private final GFManager m_gfMng;
    /**
     * Wrapped context that every query, creation and selection call is forwarded to.
     */
    private final GFContext m_gfCtx;
    /**
     * Cache behind getContextSpecificData, holding at most one value per class key; being
     * concurrent, putIfAbsent decides which value wins when callers race.
     */
    private final ConcurrentHashMap<Class<?>, Object> m_contextData;

    /**
     * The asserts only run with assertions enabled; otherwise null arguments are stored without
     * any check.
     */
    GFOFMLContext(ISession session, GFManager gfMng, GFContext gfCtx) {
        assert session != null;
        assert gfMng != null;
        assert gfCtx != null;

        m_session = session;
        m_gfMng = gfMng;
        m_gfCtx = gfCtx;
        m_contextData = new ConcurrentHashMap<Class<?>, Object>();
    }

    @Override
    public String getContextId() {
        return m_gfCtx.getContextId();
    }

    public IGFContext _getGFContext() {
        return m_gfCtx;
    }
    @Override
    public boolean isPlanningContext() {
        // Returning false means createObject skips all planning-context steps (history, auto
        // update, selection handling) for this class; any override returning true must be a
        // GFPlanningContext, or the cast in createObject fails with ClassCastException.
        return false;
    }
    @Override
    public SortedSet<PackageId> getRegisteredPackages() {
        return m_gfCtx.getRegisteredPackages();
    }
    public PackageId resolvePartialPackageId(PackageId packageId)
            throws PackageNotFoundException {
        return m_gfCtx.resolvePartialPackageId(packageId);
    }
    @Override
    public Planning getPlanning()
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        return getPlanning(Planning.class);
    }
    @Override
    public <T extends Planning> T getPlanning(Class<T> itfClass)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        // Builds an absolute path to the Scene hierarchy root in this context, so it always passes
        // the context check in getInterface.
        return getInterface(itfClass, new ObjectPath(this.m_gfCtx.getContextId(),
                Hierarchy.Scene.getRoot()));
    }
    @Override
    public Planning getConfiguration()
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        return getConfiguration(Planning.class);
    }
    @Override
    public <T extends Planning> T getConfiguration(Class<T> itfClass)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        // Same as getPlanning, but addresses the root of the Config hierarchy instead of the Scene
        // hierarchy.
        return getInterface(itfClass, new ObjectPath(this.m_gfCtx.getContextId(),
                Hierarchy.Config.getRoot()));
    }
    @Override
    public <Interface> Interface getInterface(Class<Interface> itfClass,
          ObjectPath obj)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        if (itfClass == null)
            throw new NullArgumentException("itfClass");
        if (obj == null)
            throw new NullArgumentException("obj");

        GFContext gfCtx = m_gfCtx;
        // Local paths are rejected, and so are absolute paths naming another context; other paths
        // are accepted as they are.
        if (obj.isLocal() || (obj.isAbsolute() && !obj.getContext().equals(gfCtx.getContextId()))) {
            throw new IllegalArgumentException(
                    "obj: either local or wrong context: " + obj);
        }

        // The lookup uses the exact class object, so a sub- or super-interface of a registered
        // class is not found and produces IllegalArgumentException.
        ObjectFactory<?> factory = s_interfaceImplementations.get(itfClass);
        if (factory == null)
            throw new IllegalArgumentException("itfClass: unknown interface: " + itfClass.getName());

        // The put helper only accepts factories whose product type implements the key interface,
        // which is what lets this cast succeed.
        return itfClass.cast(factory.newObject(m_session, gfCtx, obj));
    }
    @Override
    public <Interface> Interface tryGetInterface(Class<Interface> itfClass,
            ObjectPath obj)
            throws ObjectNotFoundException, OFMLException {

        try {
            // Only NoSuchInterfaceException becomes null; a missing object, other OFML errors and
            // the argument checks in getInterface still propagate.
            return getInterface(itfClass, obj);
        }
        catch (NoSuchInterfaceException e) {
            return null;
        }
    }
    @Override
    public boolean objectExists(ObjectPath obj) throws OFMLRuntimeError {
        try {
            // An FApiException is logged and reported as false, so callers cannot tell a failed
            // query from an absent object.
            return m_gfCtx.objectExists(obj);
        }
        catch (FApiException e) {
            log().errp(e, "fObjectExists() failed");
        }
        return false;
    }

    public ObjectPath createObject(CreateObjectArguments args)
        throws ArgumentException, DataRegistrationException,
               NoInsertPositionFoundException, MigratableArticleException,
               UnknownArticleException, OFMLException {
        checkDisposed();

        String contextId = m_gfCtx.getContextId();

        // Check parameters.
        {
            // A null catalog id skips the check; a non-null one must be among the catalogs
            // registered with the wrapped context.
            CatalogId catalogId = args.getCatalogId();
            if ((catalogId != null) && !m_gfCtx.getRegisteredCatalogs().contains(catalogId))
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "catalog %s not registered for use with context %s", catalogId, contextId));
            ObjectPath father = args.getFather();
            // Father and reference object are validated with checkObject, which rejects relative
            // paths and paths from another context.
            if (father != null)
                checkObject(father, contextId, "args.father");
            ObjectPath referenceObject = args.getReferenceObject();
            if (referenceObject != null)
                checkObject(referenceObject, contextId, "args.referenceObject");
        }

        // Create planning context adapter interface if applicable.
        final GFPlanningContext planningContext = isPlanningContext() ? (GFPlanningContext)this : null;

        // Resolve package and optionally set final article specification (OFML variant code).
        PackageId packageId = null;
        // Migrate is recorded first because it also forces UseSetupConfiguration on the local
        // flags copy just below.
        final boolean migrate;
        final boolean useSetupConfiguration;
        {
            packageId = args.getPackageId();
            // A partial package id is completed here, and the resolved id also becomes the active
            // package further down.
            packageId = m_gfCtx.resolvePartialPackageId(packageId);
            IPackage pkg = m_gfMng.getPackageManager().getPackage(packageId);
            assert pkg != null;
            // Flags.set returns a new value that is assigned back, so args itself keeps its
            // original flags; the flag block below rereads args and must therefore test Migrate
            // separately.
            Flags flags = args.getFlags();
            // Note: InsertArticleFlag.Migrate will have same effect as InsertArticleFlag.UseSetupConfiguration by
            // implicitly setting InsertArticleFlag.UseSetupConfiguration below.
            migrate = flags.isSet(CreateObjectFlag.Migrate);
            if (migrate)
                flags = flags.set(CreateObjectFlag.UseSetupConfiguration);
            useSetupConfiguration = flags.isSet(CreateObjectFlag.UseSetupConfiguration);
            // A final article number is only considered when no OFML variant code is given; it
            // requires that setup configuration is off and that the package enables the named DSR
            // feature.
            if (args.getOFMLVariantCode().isEmpty() && !args.getFinalArticleNumber().isEmpty()) {
                if (useSetupConfiguration)
                    throw new ArgumentException("args", "InsertArticleFlag.UseSetupConfiguration (possibly implied by Migrate)"
                            + " cannot be used with final article number");
                // Check that GF DSR feature is enabled allowing to assign final article specifications.
                final String maySetFinalArticleSpecFeatureName = "maySetFinalArticleSpec";
                if (!pkg.hasFeature(maySetFinalArticleSpecFeatureName))
                    throw new ArgumentException("args",
                            "cannot use final article number to initialize OFML article in package %s (DSR feature '%s' not enabled)",
                                    pkg.getPackageId(), maySetFinalArticleSpecFeatureName);
            }
        }

        // Determine flags.
        final boolean enableHistoryDuringCreate;
        final boolean setCreationMode;
        {
            Flags flags = args.getFlags();
            // History stays enabled only for a plain create: for example, Migrate alone turns it
            // off even though the args flags lack UseSetupConfiguration.
            enableHistoryDuringCreate = !flags.isSet(CreateObjectFlag.UseSetupConfiguration)
                    && !flags.isSet(CreateObjectFlag.Migrate) && !flags.isSet(CreateObjectFlag.NoHistory);
            setCreationMode = !flags.isSet(CreateObjectFlag.DontSetCreationMode);
        }

        // Decide if and how to try and find valid insert position.
        Boolean reenableHistoryDuringCreate = null;
        // Each of these variables records state that the finally block restores or undoes; null or
        // false means there is nothing to restore.
        Boolean reenableAutoUpdate = null;
        Planning planning = null;
        AttachPts attachPts = null;
        Symbol prevAttachPoint = null;
        ObjectPath prevSelectedArticle = null;
        boolean restoreSelectedArticle = false;
        ObjectPath result = null;
        boolean succeeded = false;

        try {
            if (planningContext != null) {
                // The previous history setting is saved before it is overwritten so that the
                // finally block can restore it.
                reenableHistoryDuringCreate = planningContext.isHistoryEnabled();
                planningContext.setHistoryEnabled(enableHistoryDuringCreate);
            }
            m_gfCtx.setActivePackage(packageId);
            if (planningContext != null) {
                // Auto update is switched off only when the Update flag is set; the returned
                // previous value is kept for the finally block.
                if (args.getFlags().isSet(CreateObjectFlag.Update))
                    reenableAutoUpdate = m_gfCtx.setAutoUpdate(false);
                // The current selection is the default reference object below, and it is
                // reselected afterwards if creation fails.
                prevSelectedArticle = m_gfCtx.getSelection();
                restoreSelectedArticle = true;
            }

            ObjectPath father = null, referenceObject = null, root = null;
            father = args.getFather();

            // Given father: the reference object defaults to the father, and the root is the
            // father's root.
            if (father != null) {
                referenceObject = args.getReferenceObject();
                if (referenceObject == null)
                    referenceObject = father;
                root = father.getRoot();
            }
            else {
                // Only a reference object given: its root is used both as father and as root.
                referenceObject = args.getReferenceObject();
                if (referenceObject != null) {
                    father = referenceObject.getRoot();
                    root = father;
                }
                else {
                    // Nothing given in a planning context: the selection, or the root when nothing
                    // is selected, becomes the reference object, and it is used as father only
                    // when it lies inside the planning root's tree.
                    if (planningContext != null) {
                        root = planningContext.getRootObject();
                        // Will use selection as default reference object.
                        ObjectPath currentSelection = prevSelectedArticle;
                        if (currentSelection == null)
                            referenceObject = root;
                        else
                            referenceObject = currentSelection;
                        // Will try the reference object and then bubble up the tree; if the reference object
                        // lies outside the tree, start at the tree root.
                        if (referenceObject.getRoot().equals(root))
                            father = referenceObject;
                        else
                            father = root;
                    }
                    else {
                        // Default if no objects at all to work with: configuration root.
                        root = new ObjectPath(contextId, Hierarchy.Config.getRoot());
                        // Outside a planning context with no objects given, father, reference
                        // object and root all resolve to the configuration root.
                        referenceObject = root;
                        father = root;
                    }
                }
            }

            // Root is non-null in every branch above; the Planning interface at the root is used
            // for creation mode, default properties and insert notification.
            planning = getInterface(Planning.class, root);

            // Enable creation mode if flags allow it.
            if (setCreationMode)
                planning.setCreationMode(args.getFlags().isSet(CreateObjectFlag.Recreate) ? 1 : 0);
            // Set attach point if required.
            if (args.getAttachPoint() != null) {
                // The attach point is only applied when the reference object supports AttachPts;
                // the previous point is saved so that the finally block can put it back.
                attachPts = tryGetInterface(AttachPts.class, referenceObject);
                if (attachPts != null) {
                    prevAttachPoint = attachPts.getActiveAttPt();
                    attachPts.setActiveAttPt(args.getAttachPoint());
                }
            }


            // Get position at which to insert new object.
            Vector3 position = null;
            Complex complex;
            // Tries checkAdd on the current father and climbs to its parent while no position is
            // found, NoUpwardTraversal is unset, the root has not been reached and a parent
            // exists; for example, with father a/b/c and root a it tries c, then b, then a.
            do {
                complex = getInterface(Complex.class, father);

                // The method is cleared on every attempt so that getMethod below reports only what
                // the successful checkAdd call set.
                complex.clearMethod();

                position = doCheckAdd(complex, referenceObject, args);

                if (planningContext != null)
                    planningContext.safeDeselect();
            }
            while ((position == null) && !args.getFlags().isSet(CreateObjectFlag.NoUpwardTraversal) && !father.equals(root)
                      && ((father = father.getParent()) != null));

            // Reached when every attempt returned null, or when the first attempt failed with
            // upward traversal disabled.
            if (position == null)
                throw new NoInsertPositionFoundException("no insert position found");


            // Create new object.
            String method = complex.getMethod();
            // Father and complex now belong to the attempt that produced the position, so the
            // object is created under the Complex that accepted it.
            result = m_gfCtx.createObject(args.getType(), father, true, position, method, args.getCreateArguments(), 0);
            // A null result means nothing was created, so the finally block has nothing to
            // destroy.
            if (result == null)
                throw new NoObjectCreatedException("failed to create object of type %s as child of %s at position %s",
                       args.getType(), father, position);

            // Make sure the supposedly created object really exists.
            if (!m_gfCtx.objectExists(result)) {
                // The path returned by the create call does not name an existing object.
                NoObjectCreatedException e = new NoObjectCreatedException("supposedly created object %s of type %s doesn't exist",
                    result, args.getType());
                // Clearing the result keeps the finally block from destroying an object that does
                // not exist.
                result = null; // Nothing to destroy below.
                throw e;
            }

            Article article = null;
            // Article setup runs only when a base article number is given, either through
            // setupConfiguration or by writing the base number, article code and optional ODB
            // parameters directly.
            if (!args.getBaseArticleNumber().isEmpty()) {
                article = getInterface(Article.class, result);
                if (useSetupConfiguration) {
                    setupConfiguration(article, args, migrate);
                }
                else {
                    article.setXArticleSpec(ArticleCodeType.Base, args.getBaseArticleNumber());
                    // Set resource article code if applicable
                    Pair<ArticleCodeType, String> articleCode = args.getArticleCode();
                    article.setXArticleSpec(articleCode.getFirst(), articleCode.getSecond());
                    String odbParams = args.getODBParameters();
                    if (!odbParams.isEmpty())
                        article.setXArticleSpec(ArticleCodeType.OdbParams, odbParams);
                }
                // Failures to set additional state codes are only logged; creation still counts as
                // successful.
                List<AddStateCode> addStateCodes = args.getAdditionalStateCodes();
                if (!addStateCodes.isEmpty()) {
                    try {
                        setAddStateCodes(article, addStateCodes);
                    } catch (OFMLException e) {
                        ofmlLog().errp(e, "failed to set additional state codes");
                    }
                }
            }
            LocalDate priceDate = args.getPriceDate();
            // The price date is also applied to objects created without a base article number,
            // when they expose Article; otherwise it is silently ignored.
            if (priceDate != null) {
                if (article == null)
                    article = tryGetInterface(Article.class, result);
                if (article != null)
                    article.setPriceDate(priceDate);
            }
            // Default property values are skipped for Recreate, and failures here are logged only.
            if (!args.getFlags().isSet(CreateObjectFlag.Recreate)) {
                try {
                    planning.assignDefaultPropValues(result);
                }
                catch (OFMLException e) {
                    ofmlLog().errp(e, "failed to assign default property values");
                }
            }
            //  Assign catalog information to articles only.
            if (article != null) {
                // Catalog information is stored only when an Article interface was obtained above.
                CatalogInfo catalogInfo = args.getCatalogInfo();
                if (catalogInfo != null)
                    article.setCatalogInfo(catalogInfo);
            }
            try {
                // The reference object is passed only when it differs from the father; otherwise
                // null.
                planning.articleInserted(result, referenceObject.equals(father) ? null : referenceObject, ArticleInsertMode.Create);
            } catch (OFMLException e) {
                ofmlLog().errp(e, "failed to notify planning about inserted article");
            }
            //  Set initial property values.
            List<Pair<String, GDRValue>> initProps = args.getInitProps();
            // Initial properties are applied after the defaults so that they override them;
            // setProperties already handles failures per property.
            if (!initProps.isEmpty()) {
                try {
                    setProperties(result, initProps);
                } catch (OFMLException e) {
                    ofmlLog().errp(e,"failed to set initial properties");
                }
            }
            // Set just before returning, so any exception thrown earlier leaves it false and the
            // finally block destroys the new object.
            succeeded = true;
            return result;
        }
        finally {
            // Cleanup errors are logged and not rethrown, so the exception that aborted creation
            // is the one the caller sees.
            if (!succeeded && result != null) {
                try {
                    m_gfCtx.destroyObject(result);
                }
                catch (OFMLException e) {
                    ofmlLog().errp(e, "failed to destroy newly created object");
                }
                catch (RuntimeException e) {
                    log().debug(e);
                }
            }
            // The attach point is restored whether or not creation succeeded.
            if (attachPts != null) {
                try {
                    attachPts.setActiveAttPt(prevAttachPoint);
                }
                catch (OFMLException e) {
                    ofmlLog().warnp(e, "failed to restore original active attach point");
                }
                catch (RuntimeException e) {
                    log().debug(e);
                }
            }

            try {
                // Creation mode is reset to 0 only if this call set it and the Planning interface
                // was obtained.
                if (planning != null && setCreationMode)
                    planning.setCreationMode(0);
            }
            catch (OFMLException e) {
                ofmlLog().warnp(e, "failed to reset creation mode");
            }
            catch (RuntimeException e) {
                log().debug(e);
            }
            if (planningContext != null) {
                try {
                    // On success the new object becomes the selection; otherwise the previous
                    // selection is restored, or cleared when that object no longer exists.
                    if (succeeded && result != null)
                        m_gfCtx.selectObject(result);
                    else if (restoreSelectedArticle) {
                        ObjectPath selectionToRestore = prevSelectedArticle;
                        if ((selectionToRestore != null) && !m_gfCtx.objectExists(selectionToRestore))
                            selectionToRestore = null;
                        m_gfCtx.selectObject(selectionToRestore);
                    }
                }
                catch (OFMLException e) {
                    ofmlLog().errp(e, "failed to set selection after object creation");
                }
                catch (RuntimeException e) {
                    log().debug(e);
                }
                // Listeners are notified only for Update, matching the auto-update suspension
                // above.
                if (args.getFlags().isSet(CreateObjectFlag.Update))
                    planningContext.notifySelectionChanged();
                // Auto update is restored only when it was suspended for the Update flag.
                if (reenableAutoUpdate != null) {
                    try {
                        m_gfCtx.setAutoUpdate(reenableAutoUpdate);
                    }
                    catch (OFMLException e) {
                        ofmlLog().warnp(e, "failed to reset auto update");
                    }
                    catch (RuntimeException e) {
                        log().debug(e);
                    }
                }
                // History is restored last, after every other change made during the creation.
                if (reenableHistoryDuringCreate != null)
                    planningContext.setHistoryEnabled(reenableHistoryDuringCreate);
            }
        }
    }

    /**
     * Forwards directly to the wrapped context without the disposal check used by the other
     * mutating methods.
     */
    public void destroyObject(ObjectPath obj) throws OFMLException {
        m_gfCtx.destroyObject(obj);
    }

    public void setProperties(ObjectPath obj,
          List<Pair<String, GDRValue>> props)
            throws OFMLException {

        checkDisposed();
        if (obj == null)
            throw new NullArgumentException("obj");
        if (props == null)
            throw new NullArgumentException("props");

        // A missing PropertySupport interface aborts the whole call, whereas a failure on a single
        // property does not.
        PropertySupport propSupport = getInterface(PropertySupport.class, obj);
        for (Pair<String, GDRValue> p : props) {
            try {
                // Each property is set independently: OFML errors are logged as warnings and
                // argument errors at debug level, and the loop carries on with the remaining
                // pairs.
                propSupport.setPropValue(p.getFirst(), p.getSecond());
            }
            catch (OFMLException e) {
                ofmlLog().warnp(e, "failed to set property");
            }
            catch (ArgumentException e) {
                log().debug(e);
            }
        }
    }

    public PriceProfileInformation getOFMLPriceProfileInformation(String catalogName, String priceProfileName) {
        return m_gfCtx.getOFMLPriceProfileInformation(catalogName, priceProfileName);
    }
    @Override
    public String getStringResource(ObjectPath obj, String id) throws OFMLException {
        return m_gfCtx.getStringResource(obj, id);
    }
    <T> T getContextSpecificData(Class<T> type, Supplier<T> ctor) {
        // Returns the cached value for the type, or creates one via ctor when it is absent; a null
        // ctor makes this a pure lookup, and a ctor returning null stores nothing.
        if (type == null)
            throw new NullArgumentException("type");

        T data = type.cast(m_contextData.get(type));
        if ((data == null) && (ctor != null)) {
            data = ctor.get();
            if (data != null) {
                // If another caller stored a value first, that value wins and the freshly built
                // one is discarded, so every caller shares a single instance per type.
                Object existingData = m_contextData.putIfAbsent(type, data);
                if (existingData != null)
                    data = type.cast(existingData);
            }
        }
        return data;
    }

    /**
     * The bound Class<? super T> makes the compiler check that the factory's product type
     * implements the key interface.
     */
    private static <T extends GFObject> void put(HashMap<Class<?>, ObjectFactory<?>> map,
            Class<? super T> itfClass, ObjectFactory<T> factory) {

        map.put(itfClass, factory);
    }

    /**
     * Delegates the disposal check to the wrapped context.
     */
    private void checkDisposed() {
        m_gfCtx.checkDisposed();
    }
    
    /**
     * Builds a GF wrapper for a context and path by calling the stored constructor reference and
     * then initialize.
     */
    private static final class ObjectFactory<T extends GFObject> {
        private final BiFunction<GFContext, ObjectPath, T> m_ctor;

        ObjectFactory(Class<T> itfClass, BiFunction<GFContext, ObjectPath, T> ctor) {
            assert ctor != null;
            m_ctor = ctor;
        }
        @SuppressWarnings("unchecked")
        T newObject(ISession session, GFContext ctx, ObjectPath path)
                throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
            GFObject newObject = m_ctor.apply(ctx, path);
            // The BiFunction cannot throw checked exceptions, so the declared ObjectNotFound and
            // OFML exceptions can only come from initialize.
            newObject.initialize();
            return (T) newObject;
        }
    }
    
    private ILogger log() {
        // General session logger; ofmlLog below writes OFML-specific failures under the OFML
        // facility.
        return Logger.get(m_session, LOG_FACILITY.get());
    }
    private ILogger ofmlLog() {
        return Logger.get(m_session, LogFacility.OFML);
    }

    private Vector3 doCheckAdd(Complex complex, ObjectPath referenceObject, CreateObjectArguments args)
            throws OFMLException  {

        String baseArticleNumber = args.getBaseArticleNumber();
        // The temporary article spec tells the complex which article is to be inserted before
        // checkAdd runs.
        if (!baseArticleNumber.isEmpty()) {
            Pair<ArticleCodeType, String> articleCode = args.getArticleCode();
            complex.setTempArticleSpec(baseArticleNumber, articleCode.getSecond(), articleCode.getFirst(),
                    args.getODBParameters());
        }

        Flags flags = args.getFlags();

        Object[] position;
        // Without PositionValid no position is passed; with PositionValid but not RotationValid
        // only the position and a null rotation are passed, and the two CheckAdd flags are
        // ignored.
        if (!flags.isSet(CreateObjectFlag.PositionValid))
            position = null;
        else if (!flags.isSet(CreateObjectFlag.RotationValid))
            position = new Object[]{args.getPosition(), null};
        else {
            // Bit 1: always use the given position, bit 2: check for collisions.
            int checkAddFlags = 2;
            // The flags start at 2 and are then adjusted: AlwaysUsePosition alone gives 3,
            // NoCollisionCheck alone gives 0, and both together give 1.
            if (flags.isSet(CreateObjectFlag.CheckAddAlwaysUsePosition))
                checkAddFlags |= 1;
            if (flags.isSet(CreateObjectFlag.CheckAddNoCollisionCheck))
                checkAddFlags &= ~2;
            position = new Object[] {args.getPosition(), args.getYRotation(), checkAddFlags};
        }

        return complex.checkAdd(args.getType(), referenceObject, position, args.getCheckAddArguments());
    }

    private void setupConfiguration(Article article, CreateObjectArguments args, boolean migrate)
            throws MigratableArticleException, UnknownArticleException, OFMLException {

        String finalArticleSpec = args.getOFMLVariantCode();
        ArticleCodeType finalArticleSpecType;
        // A non-empty OFML variant code takes precedence; otherwise the plain variant code is
        // used, even when it is empty.
        if (!finalArticleSpec.isEmpty())
            finalArticleSpecType = ArticleCodeType.OFMLVarCode;
        else {
            finalArticleSpec = args.getVariantCode();
            finalArticleSpecType = ArticleCodeType.VarCode;
        }
        boolean success = article.setupConfiguration(
                args.getBaseArticleNumber(), finalArticleSpec, finalArticleSpecType, migrate);
        if (success)
            return;

        // After a failed setup the update state decides the outcome: under migrate, Up2Date is
        // accepted silently; without migrate, Migratable throws MigratableArticleException; any
        // other state throws UnknownArticleException.
        UpdateState updateState = article.getUpdateState();
        if (migrate) {
            // An article that is already up to date needs no migration.
            if (updateState == UpdateState.Up2Date)
                return;
        }
        else if (updateState == UpdateState.Migratable) {
            throw new MigratableArticleException(article.getPath(), args.getPackageId(), args.getBaseArticleNumber(),
                    finalArticleSpec, finalArticleSpecType);
        }
        // Reaching here with any state other than Invalid, for example Migratable under migrate,
        // is logged at info level before the exception.
        if (updateState != UpdateState.Invalid)
            ofmlLog().info("update state of %s expected to be 'Invalid', but got '%s'", article.getPath(), updateState);

        throw new UnknownArticleException(article.getPath(), args.getPackageId(), args.getBaseArticleNumber(),
                finalArticleSpec, finalArticleSpecType);
    }

    private void setAddStateCodes(Article article, List<AddStateCode> stateCodes)
            throws OFMLException {

        // A single code goes through the per-domain setter; any other count, including an empty
        // list, is passed to the list setter.
        if (stateCodes.size() != 1)
            article.setAddStateCodes(stateCodes);
        else {
            AddStateCode stateCode = stateCodes.get(0);
            article.setAddStateCode(stateCode.getDomain(), stateCode.getCode());
        }
    }
    private static void checkObject(ObjectPath o, String contextId, String name) {
        // Unlike getInterface, local paths are not rejected here; only null, relative and
        // foreign-context absolute paths are.
        if (o == null)
            throw new NullArgumentException(name);

        if (o.isRelative())
            throw new IllegalArgumentException(name + ": must not be relative");

        if (o.isAbsolute() && !o.getContext().equals(contextId))
            throw new IllegalArgumentException(name + ": wrong context");
    }    
    /**
     * Filled once in the static initializer and only read afterwards, which maps each supported
     * OFML interface class to the factory for its GF wrapper.
     */
    private static final HashMap<Class<?>, ObjectFactory<?>> s_interfaceImplementations;
    static {
        HashMap<Class<?>, ObjectFactory<?>> map = new HashMap<Class<?>, ObjectFactory<?>>();

        // Primitive and MObject share the base GFObject wrapper, while the remaining interfaces
        // each get their own wrapper class.
        put(map, Primitive.class, new ObjectFactory<GFObject>(GFObject.class, GFObject::new));
        put(map, MObject.class, new ObjectFactory<GFObject>(GFObject.class, GFObject::new));
        put(map, Base.class, new ObjectFactory<GFBase>(GFBase.class, GFBase::new));
        put(map, XBase.class, new ObjectFactory<GFXBase>(GFXBase.class, GFXBase::new));

        put(map, PropertySupport.class, new ObjectFactory<GFPropertySupport>(GFPropertySupport.class, GFPropertySupport::new));

        put(map, Complex.class, new ObjectFactory<GFComplex>(GFComplex.class, GFComplex::new));

        put(map, Article.class, new ObjectFactory<GFArticle>(GFArticle.class, GFArticle::new));
        put(map, CompositeArticle.class, new ObjectFactory<GFCompositeArticle>(GFCompositeArticle.class, GFCompositeArticle::new));
        put(map, MetaType.class, new ObjectFactory<GFMetaType>(GFMetaType.class, GFMetaType::new));

        put(map, Planning.class, new ObjectFactory<GFPlanning>(GFPlanning.class, GFPlanning::new));
        put(map, PDManager.class, new ObjectFactory<GFPDManager>(GFPDManager.class, GFPDManager::new));
        put(map, XPlanning.class, new ObjectFactory<GFXPlanning>(GFXPlanning.class, GFXPlanning::new));
        put(map, OrderItem.class, new ObjectFactory<GFOrderItem>(GFOrderItem.class, GFOrderItem::new));
        put(map, AttachPts.class, new ObjectFactory<GFAttachPts>(GFAttachPts.class, GFAttachPts::new));
        put(map, OAPManager.class, new ObjectFactory<GFOAPManager>(GFOAPManager.class, GFOAPManager::new));
        s_interfaceImplementations = map;
    }
}
