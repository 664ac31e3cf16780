/*
 * Keeps the FAPI shell contexts of one project and hands them out by context ID, catalog, catalog
 * set or object path. Contexts are created on demand with their shell settings, the global and
 * default packages, the three OFML configuration files, every registered system callback and the
 * project's language, price date and debug settings. The Factory builds the manager, calls
 * initialize to register event listeners and resolve configuration files and default packages, and
 * wraps it so that disposing the reference runs dispose. Contexts live in one shared list:
 * createNewConfigurationContext appends to it and unregisterContext removes from it. Events keep
 * language and price date in step and drop contexts whose shell terminated abnormally.
 */
package egr.eai.impl.gf;

import egr.eai.basket.events.PriceDateChangedEvent;
import egr.eai.dsr.ConflictingPackageException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fapi.AbnormalFApiShellTerminationEvent;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.FApiShellFactory;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiShell;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.IEventListener;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.LogFacility;
import egr.eai.gf.GFManagerFactory;
import egr.eai.gf.Hierarchy;
import egr.eai.gf.IGFManager;
import egr.eai.gf.ISystemCallback;
import egr.eai.gf.UnexpectedGFContextDisposalEvent;
import egr.eai.ofml.ContextNotFoundException;
import egr.eai.ofml.ContextSelectionException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.project.IProject;
import egr.eai.project.events.ProjectLanguageChangeEvent;
import egr.eai.util.CatalogId;
import egr.eai.util.DefaultEncodings;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.epr.EPR;
import egr.generic.CharIterator;
import egr.generic.DispRef;
import egr.generic.IdentityHashSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

// package-private
final class GFManager implements IGFManager {
  // final members
  private final ISession m_session;
  private final IProject m_project;
  private final IPackageManager m_pkgMng;

  // event listeners
  private final IEventListener<AbnormalFApiShellTerminationEvent> m_abnormFApiTermL;
  /**
   * The listener lambdas are kept in fields so that removeEventListeners can pass the very
   * instances that addEventListeners registered.
   */
  private final IEventListener<ProjectLanguageChangeEvent> m_projLangChL;
  private final IEventListener<PriceDateChangedEvent> m_priceDateChL;

  /**
   * Set once by dispose; public methods then throw ObjectDisposedException, while the event-driven
   * propagation methods just return.
   */
  private boolean m_disposed;
  /**
   * Holds every live context, private ones included, in creation order, so searches return the
   * earliest matching context.
   */
  private final ArrayList<GFContext> m_fshCtxList;
  /**
   * Incremented for every context creation attempt and never reset, so IDs such as fsh@0 and fsh@1
   * are not reused after a context is disposed.
   */
  private int m_fshCtxSerial;
  /**
   * Set true at the start of initialize and cleared by the loading steps when files or default
   * packages are missing.
   */
  private boolean m_cfgAvailable;
  /**
   * Assigned only when all three files are found; otherwise they stay null.
   */
  private Path m_defFml, m_defEnv, m_cfgFml;  // OFML configuration files

  /**
   * Each package in this list is loaded as a library into every new context.
   */
  private ImmutableList<? extends IPackage> m_defPkgs = Immutable.emptyList();

  /**
   * Hash map of application callbacks, mapping an application callback to its
   * adapter.
   */
  private final IdentityHashMap<IApplicationCallback, SysToAppCBAdapter> m_appCBs;

  /**
   * Hash map of system callbacks, mapping a pair of subsystem and function to
   * the system callback.
   */
  private final HashMap<Pair<String, String>, ISystemCallback> m_sysCBs;

  // startup property keys
  private static final String MIN_CTO_KEY = "egr.eai.gf.min_cmd_timeout";
  /**
   * The min and max bounds come from the application startup file, while CTO_KEY comes from the
   * session's startup properties; MXDS_KEY is also read from the startup file.
   */
  private static final String MAX_CTO_KEY = "egr.eai.gf.max_cmd_timeout";
  private static final String CTO_KEY = "egr.eai.gf.cmd_timeout";
  private static final String MXDS_KEY = "egr.eai.gf.max_data_seg_size";



  /**
   * Only reached through the Factory; listeners are created here but registered later by
   * initialize.
   */
  private GFManager(IProject project, IPackageManager pkgMng) {
    if (project == null)
      throw new NullArgumentException("project");

    if (pkgMng == null)
      throw new NullArgumentException("pkgMng");

    m_session = project.getSession();

    // intialize final members
    m_project = project;
    m_pkgMng = pkgMng;

    // initialize event listeners
    m_abnormFApiTermL = event -> handleEvent(event);
    m_projLangChL = event -> handleEvent(event);
    m_priceDateChL = event -> handleEvent(event);

    m_fshCtxList = new ArrayList<>(2);
    m_appCBs = new IdentityHashMap<>();
    m_sysCBs = new HashMap<>();
  }


  /**
   * m_cfgAvailable must be true first because each loading step returns early when it is false.
   * The file paths are checked first, so missing files skip the package check and leave m_defPkgs
   * empty.
   */
  private void initialize() {
    // this method is only invoked by the singleton factory

    m_cfgAvailable = true;

    addEventListeners();

    initializeFmlFilePaths();
    initializeDefaultPackages();
  }


  /**
   * Repeated calls return at once; the finally block marks the manager disposed even when context
   * disposal throws, so a failed disposal is not retried.
   */
  private void dispose() {
    // this method is only invoked by the singleton factory

    if (m_disposed)
      return;


    try {
      m_defPkgs = Immutable.emptyList();

      m_sysCBs.clear();
      m_appCBs.clear();

      // Disposes private contexts too, since all contexts share m_fshCtxList.
      disposeOfGFContexts();

      removeEventListeners();
    }
    finally {
      m_disposed = true;
    }
  }


  /**
   * Wraps the application callback in an adapter and validates the subsystem and function names
   * derived by the adapter. It records the adapter in both maps and registers it on each existing
   * context. A failure on one context is only logged, so the callback stays recorded and is still
   * given to contexts created later.
   */
  @Override
  public void addSystemCallback(IApplicationCallback cb) {
    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (cb == null)
      throw new NullArgumentException("cb");

    // Duplicates are detected by callback identity only; a different callback mapping to the same
    // subsystem and function replaces the earlier entry in m_sysCBs.
    if (m_appCBs.containsKey(cb))
      throw new IllegalStateException("system callback already registered");


    // create system callback adapter
    SysToAppCBAdapter sysCB = new SysToAppCBAdapter(m_session, this, cb);

    String sysCallbackSS = sysCB.getSubsystem();
    String sysCallbackFnc = sysCB.getFunction();

    // The check uses the adapter's mapped subsystem, while the message quotes the application
    // callback's own subsystem.
    if (!IDCheck.isValidCobraQualifiedName(sysCallbackSS)) {
      throw new IllegalArgumentException("cb: application callback " +
          "subsystem '" + cb.getSubsystem() + "' doesn't map to a valid " +
          "system callback subsystem");
    }

    if (!IDCheck.isValidCobraIdentifier(sysCallbackFnc)) {
      throw new IllegalArgumentException("cb: application callback function " +
          "is not a valid system callback function: " + sysCallbackFnc);
    }


    // Both maps are updated before the context loop, so the entry stays even if registration fails
    // on every context.
    m_appCBs.put(cb, sysCB);
    m_sysCBs.put(new Pair<>(sysCallbackSS, sysCallbackFnc), sysCB);

    // register the callback on every existing FSH context
    for (GFContext ctx: m_fshCtxList) {
      try {
        ctx.addSystemCallback(sysCallbackSS, sysCallbackFnc, sysCB);
      }
      catch (IllegalArgumentException | FApiException | FApiShellException e) {
        // The context ID is printed directly before the subsystem, for example fsh@0 followed by
        // the subsystem name.
        log().errp(e, "registration of system callback %s%s::%s failed",
            ctx.getContextId(), sysCallbackSS, sysCallbackFnc);
      }
    }
  }


  /**
   * A callback that was never added, or was already removed, is a no-op.
   */
  @Override
  public void removeSystemCallback(IApplicationCallback cb) {
    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (cb == null)
      throw new NullArgumentException("cb");


    SysToAppCBAdapter sysCB = m_appCBs.remove(cb);
    if (sysCB == null)
      return;

    String sysCallbackSS = sysCB.getSubsystem();
    String sysCallbackFnc = sysCB.getFunction();

    // Contexts are only told to remove the pair when m_sysCBs still had an entry for it.
    if (m_sysCBs.remove(new Pair<>(sysCallbackSS, sysCallbackFnc)) != null) {
      for (GFContext ctx: m_fshCtxList)
        ctx.removeSystemCallback(sysCallbackSS, sysCallbackFnc);
    }
  }


  @Override
  public boolean isConfigurationAvailable() {
    return m_cfgAvailable;
  }


  /**
   * Every context is disposed before the availability check, so the call drops all contexts even
   * when it then throws. New contexts are created lazily by later getContext calls.
   */
  @Override
  public void resetConfiguration()
      throws DataRegistrationException, FApiException, FApiShellException {

    if (m_disposed)
      throw new ObjectDisposedException(this);


    disposeOfGFContexts();

    if (!m_cfgAvailable) {
      throw new IllegalStateException(
        "configuration of OFML articles not available");
    }
  }


  @Override
  public GFContext getContext(String ctxId) throws ContextNotFoundException {
    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (ctxId == null)
      throw new NullArgumentException("contextId");

    for (GFContext ctx: m_fshCtxList) {
      if (ctx.getContextId().equals(ctxId))
        return ctx;
    }

    throw new ContextNotFoundException(ctxId);
  }


  /**
   * Tries three steps in order: a non-private context that already has the catalog registered, a
   * non-private context where registerCatalog succeeds, then a new context. The new context uses
   * the encoding of the catalog's package profile after getFApiEncoding mapping.
   */
  @Override
  public GFContext getContext(CatalogId catId)
      throws DataRegistrationException, FApiException, FApiShellException {

    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (catId == null)
      throw new NullArgumentException("catId");


    // check whether the catalog is already registered on one of the contexts
    for (GFContext ctx: m_fshCtxList) {
      if (ctx.isPrivateContext())
        continue;

      if (ctx.getRegisteredCatalogs().contains(catId))
        return ctx;
    }


    ICatalogProfile catProf = m_pkgMng.getCatalogProfile(catId);


    // try to register the catalog on an existing context
    for (GFContext ctx: m_fshCtxList) {
      if (ctx.isPrivateContext())
        continue;

      if (ctx.registerCatalog(catProf))
        return ctx;
    }


    // register the catalog on a new context

    Charset fshEnc =
      getFApiEncoding(catProf.getPackageProfile().getEncoding());

    GFContext ctx = createNewConfigurationContext(fshEnc, false);

    // The new context holds only the global packages at this point, so a refusal here is reported
    // as a conflict with a global package.
    if (!ctx.registerCatalog(catProf))
      throw new ConflictingPackageException("catalog %s not " +
          "useable because it contains at least one package that conflicts " +
          "with a global package", catId);

    return ctx;
  }


  /**
   * Picks one non-private context for all given catalogs. Catalogs already registered must sit on
   * a single context. The rest must share one FAPI encoding, which must also match that context's
   * encoding. Their packages must not conflict with each other or with the packages already on the
   * context. An empty set returns the first non-private context, or a new one using the default
   * encoding.
   */
  @Override
  public GFContext getContext(Set<CatalogId> catIds)
      throws ContextSelectionException, DataRegistrationException,
             FApiException, FApiShellException {

    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (catIds == null)
      throw new NullArgumentException("catIds");

    if (catIds.stream().anyMatch(catId -> catId == null))
      throw new IllegalArgumentException("catIds: null ID");


    GFContext fshCtx  = null;
    CatalogId fstCatId = null;

    // determine context for already registered catalogs
    HashSet<CatalogId> catIdsLeft = new HashSet<> (catIds);
    // Each catalog is matched against the first non-private context that holds it; finding
    // catalogs on two contexts throws, naming the first catalog found and the clashing one.
    for (CatalogId catId: catIds) {
      for (GFContext ctx: m_fshCtxList) {
        if (ctx.isPrivateContext())
          continue;

        if (ctx.getRegisteredCatalogs().contains(catId)) {
          if (fshCtx == null) {
            fshCtx = ctx;
            fstCatId = catId;
          }
          else if (fshCtx != ctx) {
            throw new ContextSelectionException("catalogs %s and %s assigned to different contexts", fstCatId, catId);
          }

          catIdsLeft.remove(catId);
          break;
        }
      }
    }

    // An existing context fixes the encoding, so every remaining catalog must map to the same FAPI
    // encoding as that context's shell.
    Charset newEnc = fshCtx != null ? fshCtx.getFApi().getEncoding() : null;

    // collect profiles of not yet registered catalogs
    IdentityHashSet<ICatalogProfile> profiles = new IdentityHashSet<>();
    for (CatalogId catId: catIdsLeft) {
      ICatalogProfile prof = m_pkgMng.getCatalogProfile(catId);

      Charset fshEnc =
        getFApiEncoding(prof.getPackageProfile().getEncoding());

      // Without an existing context the first unregistered catalog's encoding becomes the
      // reference; a later catalog with another encoding throws.
      if (newEnc == null)
        newEnc = fshEnc;

      else if (!newEnc.equals(fshEnc)) {
        throw new ContextSelectionException("conflicting package encodings %s and %s", newEnc, fshEnc);
      }

      profiles.add(prof);
    }


    // register catalogs
    if (profiles.isEmpty()) {
      if (fshCtx == null) {
        // An empty profile set with no context found is only expected for an empty catalog set,
        // because each unmatched ID yields a profile.
        assert catIds.isEmpty();
        assert newEnc == null;


        // no catalogs to be registered

        for (GFContext ctx: m_fshCtxList) {
          if (!ctx.isPrivateContext()) {
            fshCtx = ctx;
            break;
          }
        }

        if (fshCtx == null)
          fshCtx = createNewConfigurationContext(getFApiEncoding(getDefaultEncoding()), false);


        return fshCtx;
      }
    }
    else {
      // newEnc here is either the found context's encoding or the shared encoding of the remaining
      // catalogs.
      if (fshCtx == null)
        fshCtx = createNewConfigurationContext(newEnc, false);


      // Before we start registering the profiles we check whether the registration of the
      // packages will work.

      SortedArraySet<PackageId> pkgIds = new SortedArraySet<>();
      pkgIds.addAll(fshCtx.getRegisteredPackages());

      for (ICatalogProfile prof: profiles) {
        List <? extends IPackage> ipkgs = prof.getPackageProfile().getPackages();
        ArrayList<PackageId> pkgs = new ArrayList<> (ipkgs.size());

        for (IPackage ip: ipkgs)
          pkgs.add(ip.getPackageId());

        pkgIds.addAll(pkgs);
      }

      // Only neighbours in the set's sorted order are compared. For example, with IDs sorted as a,
      // b, c, the pairs (a, b) and (b, c) are checked. A conflict is therefore detected only where
      // the PackageId ordering places IDs whose programs match next to each other.
      if (!pkgIds.isEmpty()) {
        Iterator<PackageId> pidIt = pkgIds.iterator();
        PackageId pkgId1 = pidIt.next();

        while (pidIt.hasNext()) {
          PackageId pkgId2 = pidIt.next();

          if (pkgId2.programMatches(pkgId1)) {
            throw new ContextSelectionException("conflicting packages %s and %s", pkgId1, pkgId2);
          }

          pkgId1 = pkgId2;
        }
      }


      // Registration is expected to succeed after the check above, so a refusal is treated as an
      // internal error.
      for (ICatalogProfile prof: profiles) {
        if (!fshCtx.registerCatalog(prof))
          throw new AssertionError("unexpected failure to register catalogs");
      }
    }


    return fshCtx;
  }


  /**
   * Only absolute paths are resolved; the context part of the path is matched against context IDs,
   * private contexts included.
   */
  @Override
  public GFContext getContext(ObjectPath path) throws ObjectNotFoundException {
    if (m_disposed)
      throw new ObjectDisposedException(this);

    if (path == null)
      throw new NullArgumentException("obj");

    // relative object paths are not supported
    if (!path.isAbsolute())
      throw new ObjectNotFoundException(path, "object path not absolute");


    // find FSH context
    String ctxId = path.getContext();

    for (GFContext ctx: m_fshCtxList) {
      if (ctx.getContextId().equals(ctxId))
        return ctx;
    }

    throw new ObjectNotFoundException(path, "context not found");
  }


  /**
   * Private contexts use the platform encoding and are skipped by the catalog-based getContext
   * methods; disposing the returned reference disposes the context.
   */
  @Override
  public DispRef<GFContext> newPrivateContext()
      throws DataRegistrationException, FApiException, FApiShellException {

    return DispRef.wrap(
      createNewConfigurationContext(EPR.PLATFORM_ENCODING, true), GFContext::dispose);
  }


  /*
   * Returns always false because we currently don't provide planning contexts.
   */
  @Override
  public boolean hasPlanningContext() {
    return false;
  }


  @Override
  public GFContext getPlanningContext() throws OperationNotSupportedException {
    throw new OperationNotSupportedException(GFManager.class, "getPlanningContext");
  }


  /**
   * Applies the settings to each current context; null settings clear the debug info. Contexts
   * created later take their settings from the project's OFML manager instead.
   */
  public void setDebugSettings(DebugSettings settings) {
    for (GFContext ctx: m_fshCtxList)
      propagateDebugSettings(ctx, settings);
  }


  IPackageManager getPackageManager() {
    return m_pkgMng;
  }


  /**
   * disposeOfGFContexts and the abnormal-termination handler depend on GFContext.dispose leading
   * here, as the assert in disposeOfGFContexts checks.
   */
  void unregisterContext(GFContext ctx) {
    m_fshCtxList.remove(ctx);
  }


  /**
   * A multi-byte encoding is first replaced by the package manager's default encoding, and that
   * result is then passed to getPreferred.
   */
  Charset getFApiEncoding(Charset enc) {
    if (DefaultEncodings.isMultiByteEncoding(enc)) {
      // multibyte encodings are replaced by the default encoding
      enc = getDefaultEncoding();
    }

    // DefaultEncodings.getPreferred() will find a useable encoding.
    return DefaultEncodings.getPreferred(enc);
  }


  private static MsgStr i18n(String msg) {
    return Translator.i18n(GFManager.class, msg);
  }


  private ILogger log() {
    return Logger.get(m_session, LOG_FACILITY.get());
  }


  private ILogger ofmlLog() {
    return Logger.get(m_session, LogFacility.OFML);
  }


  /**
   * Iterates over a copy because disposing a context removes it from m_fshCtxList during the loop.
   */
  private void disposeOfGFContexts() {
    List<GFContext> gfCtxs = new ArrayList<>(m_fshCtxList);
    for (GFContext ctx: gfCtxs)
      ctx.dispose();

    assert m_fshCtxList.isEmpty();
  }


  ///////////////////////////////////////////////////////////////////////////////
  //                               Event handling                              //
  ///////////////////////////////////////////////////////////////////////////////

  private void addEventListeners() {
    // Registration happens in initialize and removal in dispose, both through the session's
    // dispatcher.
    IEventDispatcher disp = m_session.getEventDispatcher();

    disp.addEventListener(AbnormalFApiShellTerminationEvent.class,
      m_abnormFApiTermL);

    disp.addEventListener(ProjectLanguageChangeEvent.class, m_projLangChL);
    disp.addEventListener(PriceDateChangedEvent.class, m_priceDateChL);
  }


  private void removeEventListeners() {
    IEventDispatcher disp = m_session.getEventDispatcher();

    disp.removeEventListener(AbnormalFApiShellTerminationEvent.class,
      m_abnormFApiTermL);

    disp.removeEventListener(ProjectLanguageChangeEvent.class, m_projLangChL);
    disp.removeEventListener(PriceDateChangedEvent.class, m_priceDateChL);
  }


  /**
   * Every context whose shell is the terminated one, compared by identity, is disposed. Its ID is
   * read before dispose so that the posted UnexpectedGFContextDisposalEvent can still name it.
   */
  private void handleEvent(AbnormalFApiShellTerminationEvent e) {
    IFApiShell fshTerminated = e.getFApiShell();

    // should always be a copy as the original list will be altered during the
    // loop iteration
    List <GFContext> fcList = new ArrayList<> (m_fshCtxList);

    for (GFContext ctx: fcList) {
      if (ctx.getFApi() == fshTerminated) {
        String ctxId = ctx.getContextId();
        ctx.dispose();

        m_session.getEventDispatcher().postEvent(new UnexpectedGFContextDisposalEvent(ctxId));
      }
    }
  }


  /**
   * Events for other projects in the same session are ignored.
   */
  private void handleEvent(ProjectLanguageChangeEvent e) {
    if (e.getProjectKey().equals(m_project.getProjectKey()))
      propagateProductDataLanguage();
  }


  /**
   * As with language changes, only price date changes of this manager's project are propagated.
   */
  private void handleEvent(PriceDateChangedEvent e) {
    if (e.getProjectKey().equals(m_project.getProjectKey()))
      propagatePriceDate();
  }


  ///////////////////////////////////////////////////////////////////////////////
  //                                   Loading                                 //
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Initializes the OFML articles configuration files.
   *
   * <p>If the paths to all three OFML articles configuration files could
   * successfully be determined, the state flag <b>m_cfgAvailable</b> is
   * set to true. Otherwise an appropriate error message is written to the
   * <i>UI log</i>.</p>
   */
  private void initializeFmlFilePaths() {
    // Skipped when an earlier step already made configuration unavailable.
    if (!m_cfgAvailable)
      return;


    m_cfgAvailable = false; // reset until all files are found


    // determine the etc-directory as home path of the known configuration files
    Path etcDir = m_session.getApplication().getEtcDir();
    // A missing or invalid etc directory is only logged at debug level, without the user
    // notification given for missing files.
    if (etcDir == null) {
      log().debug("application doesn't provide etc-directory");
      return;
    }
    if (!Files.isDirectory(etcDir)) {
      log().debug("not a directory: %s", etcDir);
      return;
    }

    Path defFml = checkFmlFile(etcDir, "def.fml");
    Path defEnv = checkFmlFile(etcDir, "def.env");
    Path cfgFml = checkFmlFile(etcDir, "cfg.fml");

    if (defFml == null || defEnv == null || cfgFml == null) {
      MsgStr msg = i18n("One or more files required for configuration of " +
                        "OFML articles not found. Configuration of OFML " +
                        "articles will not be available.");

      Notification.error(log(), msg);
    }
    else {
      m_defFml  = defFml;
      m_defEnv  = defEnv;
      m_cfgFml  = cfgFml;

      m_cfgAvailable = true;
    }
  }


  /**
   * Returns the resolved path, or null after an info log entry when it is not a regular file.
   */
  private Path checkFmlFile(Path etcDir, String fileName) {
    Path filePath = etcDir.resolve(fileName);
    if (!Files.isRegularFile(filePath)) {
      log().info("file not found: %s", filePath);
      return null;
    }

    return filePath;
  }


  /**
   * Initializes the default packages used for the FAPI shell contexts.
   *
   * <p>If there is at least one default package registered the state flag
   * <b>m_cfgAvailable</b> is set to true, otherwise an appropriate error
   * message is written to the <i>UI log</i>.</p>
   */
  private void initializeDefaultPackages() {
    // Runs after initializeFmlFilePaths, so missing files skip this step and m_defPkgs stays
    // empty.
    if (!m_cfgAvailable)
      return;


    m_cfgAvailable = false; // reset until default packages are found

    m_defPkgs = Immutable.copy(m_pkgMng.getDefaultPackages());
    if (m_defPkgs.isEmpty()) {
      MsgStr msg = i18n("No default packages registered. Configuration of " +
                        "OFML articles will not be available.");

      Notification.error(log(), msg);
      return;
    }

    m_cfgAvailable = true;
  }


  /**
   * Creates and configures a FAPI shell, builds a context on it and registers the global packages
   * and every recorded system callback. It then loads the default packages as libraries and the
   * scene, environment and configuration files, and adds the context to the list. Any Throwable up
   * to that point disposes the shell and is rethrown. After the context is listed, debug settings,
   * language and price date are applied; those steps log OFMLException themselves, so such
   * failures still return the context.
   */
  private GFContext createNewConfigurationContext(Charset fshEnc, boolean isPrivate)
      throws PackageNotFoundException, FApiException, FApiShellException {

    DispRef<IFApiShell> fsh = FApiShellFactory.newInstance(m_session, fshEnc);

    GFContext ctx;
    try {
      IFApiShell fshPtr = fsh.get();

      fshPtr.setExitOnError(false);   // don't exit shell in case of error
      fshPtr.setCallbacksEnabled(true);
      fshPtr.setCommandTimeout(getFApiShellCommandTimeout());
      fshPtr.setMaximumDataSegmentSize(getMaximumFApiShellDataSegmentSize());

      // The context receives this wrapper, so disposing it disposes the shell reference obtained
      // from the factory.
      DispRef<IFApiBase> fsh2 = new DispRef<IFApiBase>(fshPtr) {
        @Override
        public void dispose() {
          fsh.dispose();
        }
      };

      // The serial is consumed even when a later step fails, so IDs can have gaps.
      String ctxId = "fsh@" + Integer.toString(m_fshCtxSerial++);
      ctx = GFContext.newInstance(m_project, fsh2, this, ctxId, isPrivate);

      boolean success = ctx.registerPackages(m_pkgMng.getGlobalPackages().keySet());
      // Checked only when assertions are enabled; with them off a failed registration goes
      // unnoticed here.
      assert success;

      // register all existing system callbacks
      for (Map.Entry<Pair<String,String>,ISystemCallback> item: m_sysCBs.entrySet()) {
        String system = item.getKey().getFirst();
        String func = item.getKey().getSecond();
        ISystemCallback cb = item.getValue();

        try {
          ctx.addSystemCallback(system, func, cb);
        }
        catch (IllegalArgumentException | FApiException | FApiShellException e) {
          log().errp(e, "registration of system callback %s%s::%s failed", ctxId, system, func);
        }
      }

      for (IPackage pkg: m_defPkgs)
        ctx.loadLibrary(pkg.getPackageId(), true);

      // The three files are loaded in the order scene, environment, configuration.
      ctx.load(0, Hierarchy.Scene, m_defFml);
      ctx.load(0, Hierarchy.Env, m_defEnv);
      ctx.load(0, Hierarchy.Config, m_cfgFml);


      // Added only after every load succeeded, so a failing context never appears in the list.
      m_fshCtxList.add(ctx);
    }
    catch (Throwable e) {
      Util.gCatchAll(e, fsh::dispose);
      throw e;
    }


    // Set up new context according to the global state.


    // setup debug settings
    {
      DebugSettings debugSettings =
        m_project.getOFMLManager().getDebugSettings();

      if (debugSettings != null)
        propagateDebugSettings(ctx, debugSettings);
    }

    // setup language
    {
      List<String> langs = m_project.getEffectiveLanguages();
      // Only the first effective language is used; an empty list would make get(0) throw.
      String lang = langs.get(0);

      propagateProductDataLanguage(ctx, lang);
    }

    // setup price date
    {
      LocalDate priceDate = m_project.getBasket().getDefaultPriceDate();

      propagatePriceDate(ctx, priceDate);
    }


    return ctx;
  }


  /**
   * Zero means undefined, and a max of zero means no upper bound. Example with min 5 and max 60:
   * cmd_timeout 0 gives 60, 100 gives 60, 2 gives 5 and 30 gives 30. With min 90 and max 60, min
   * is first lowered to 60. With nothing configured the result is 0.
   */
  private int getFApiShellCommandTimeout() {
    IStartupFile sf = m_session.getApplication().getStartupFile();

    int minTimeout = getCommandTimeoutPropValue(sf::getProperty, MIN_CTO_KEY, 0);
    int maxTimeout = getCommandTimeoutPropValue(sf::getProperty, MAX_CTO_KEY, 0);

    if (maxTimeout != 0 && minTimeout > maxTimeout) {
      log().config("value of %s (%d) is greater than value of %s (%d)", MIN_CTO_KEY, minTimeout, MAX_CTO_KEY, maxTimeout);
      minTimeout = maxTimeout;
    }

    int sysTimeout = getCommandTimeoutPropValue(m_session::getStartupProperty, CTO_KEY, 0);

    // value 0 means not defined by user
    int gfTimeout;
    if (sysTimeout == 0) {
      gfTimeout = maxTimeout;
    }
    else if (maxTimeout != 0 && sysTimeout > maxTimeout) {
      gfTimeout = maxTimeout;
    }
    else if (sysTimeout < minTimeout) {
      gfTimeout = minTimeout;
    }
    else {
      gfTimeout = sysTimeout;
    }

    return gfTimeout;
  }


  private long getMaximumFApiShellDataSegmentSize() {
    IStartupFile sf = m_session.getApplication().getStartupFile();

    return getMaxDataSegSizePropValue(sf::getProperty, MXDS_KEY, -1);
  }


  /**
   * Integer.decode also accepts hexadecimal and octal forms such as 0x1E. Missing, negative or
   * unparsable values fall back to defValue, and the last two are logged at config level.
   */
  private int getCommandTimeoutPropValue(Function<String,Optional<String>> propGetter, String propKey, int defValue) {
    Optional<String> prop = propGetter.apply(propKey);
    if (!prop.isPresent())
      return defValue;

    try {
      int value = Integer.decode(prop.get());
      if (value < 0) {
        log().config("property %s has negative value %d", propKey, value);
        return defValue;
      }

      return value;
    }
    catch (NumberFormatException e) {
      log().config("property %s has invalid value %s", propKey, prop.get());
      return defValue;
    }
  }


  /**
   * Expects a non-negative number followed by exactly one unit letter B, K, M or G. Examples: 512M
   * gives 512 × 1048576 = 536870912, 0 alone gives 0, 10 fails with a missing suffix and 10KB with
   * an invalid suffix. Each failure returns defValue, which is -1 for MXDS_KEY.
   */
  private long getMaxDataSegSizePropValue(Function<String,Optional<String>> propGetter, String propKey, long defValue) {
    long value;

    Optional<String> prop = propGetter.apply(propKey);
    if (!prop.isPresent())
      return defValue;

    try {
      String str = prop.get();
      CharIterator iter = new StringCharIterator(str);

      value = Strings.gParseInt(iter, 0);
      if (value < 0) {
        log().config("property %s has negative value %d", propKey, value);
        return defValue;
      }

      // A bare zero is the only value accepted without a unit.
      if (value == 0 && iter.done())
        return 0; // no unit if value is 0

      int factor;
      switch (iter.current()) {
      case 'B':
        factor = 1;
        break;

      case 'K':
        factor = 1024;
        break;

      case 'M':
        factor = 1024 * 1024;
        break;

      case 'G':
        factor = 1024 * 1024 * 1024;
        break;

      case '\uffff':
        throw Util.gNewParseException(iter, "missing suffix");

      default:
        throw Util.gNewParseException(iter, "invalid suffix");
      }

      if (iter.next() != '\uffff')
        throw Util.gNewParseException(iter, "invalid suffix");

      // multiplyExact throws ArithmeticException on long overflow, which is caught below and
      // yields defValue.
      value = Math.multiplyExact(value, factor);
    }
    catch (ParseException e) {
      log().config("property %s has invalid value %s", propKey, prop.get());
      return defValue;
    }
    catch (ArithmeticException e) {
      log().config("value of property %s is out of range", propKey, prop.get());
      return defValue;
    }

    return value;
  }


  ///////////////////////////////////////////////////////////////////////////////
  //                             Global state handling                         //
  ///////////////////////////////////////////////////////////////////////////////

  private void propagateProductDataLanguage() {
    // try to propagate the new product data language to each existing
    // context even if exceptions occur for single contexts


    if (m_disposed)
      return;


    // Uses the same first effective language as createNewConfigurationContext, so new and existing
    // contexts agree.
    List<String> langs = m_project.getEffectiveLanguages();
    String lang = langs.get(0);

    for (GFContext ctx: m_fshCtxList)
      propagateProductDataLanguage(ctx, lang);
  }


  /**
   * Sets the language both on the FAPI shell and on the OFML planning context, then notifies the
   * planning object. OFMLException is logged, so callers looping over contexts continue with the
   * next one.
   */
  private void propagateProductDataLanguage(GFContext ctx, String lang) {
    try {
      // setup language on FAPI shell level
      ctx.setLanguage(lang);

      // setup language on planning context level
      Planning planCtx = ctx.getOFMLContext().getPlanning();
      planCtx.setLanguage(lang);
      planCtx.changedPDLanguages();
    }
    catch (OFMLException e) {
      ofmlLog().errp(e, "failed to set product data languages");
    }
  }


  private void propagatePriceDate() {
    // try to propagate the new price date to each existing context even
    // if exceptions occur for single contexts


    if (m_disposed)
      return;


    // The basket's default price date is read once and applied to every listed context.
    LocalDate priceDate = m_project.getBasket().getDefaultPriceDate();

    for (GFContext ctx: m_fshCtxList)
      propagatePriceDate(ctx, priceDate);
  }


  /**
   * The price date is set through the XPlanning view of the context's planning object; failures
   * are logged, not thrown.
   */
  private void propagatePriceDate(GFContext ctx, LocalDate priceDate) {
    try {
      ctx.getOFMLContext().getPlanning(XPlanning.class)
          .setPriceDate(priceDate);
    }
    catch (OFMLException e) {
      ofmlLog().errp(e, "failed to set price date");
    }
  }


  /**
   * Null settings clear debug info; otherwise debug modes, levels, output device and class filters
   * are set, with failures logged.
   */
  private void propagateDebugSettings(GFContext ctx, DebugSettings settings) {
    try {
      XPlanning planCtx = ctx.getOFMLContext().getPlanning(XPlanning.class);
      if (settings == null)
        planCtx.clearDebugInfo();

      else {
        planCtx.setDebugInfo(settings.getDebugModes(), settings.getTraceLevel(),
          settings.getDetailLevel(), settings.getOutputDevice());

        planCtx.setDebugClasses(settings.getDebugClasses(),
          settings.getExcludeClasses());
      }
    }
    catch (OFMLException e) {
      ofmlLog().errp(e, "failed to set debug settings");
    }
  }


  /**
   * Used both for empty catalog sets and to replace multi-byte package encodings.
   */
  private Charset getDefaultEncoding() {
    return m_pkgMng.getDefaultEncoding();
  }






  ///////////////////////////////////////////////////////////////////////////////
  //                                  Factory                                  //
  ///////////////////////////////////////////////////////////////////////////////

  public static final class Factory extends GFManagerFactory {
    /**
     * Builds the manager, runs initialize before anyone can use it, and returns a reference whose
     * disposal calls dispose.
     */
    protected DispRef<IGFManager> _newInstance(IProject project,
        IPackageManager pkgMng) {

      GFManager gfMng = new GFManager(project, pkgMng);

      gfMng.initialize();

      return DispRef.wrap(gfMng, GFManager::dispose);
    }
  }
}
