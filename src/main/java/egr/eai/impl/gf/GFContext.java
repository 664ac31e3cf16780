/*
 * Wraps one FApi engine instance as the graphics context of a project. At creation it registers
 * engine callbacks and configures the engine. Afterwards it forwards scene, selection, history,
 * cut-buffer, manipulation and evaluation requests by casting the single engine object to the
 * matching FApi sub-interface, and routes every engine failure through fapiError, which logs or
 * shows it and then either rethrows or lets the caller continue with a default result. It also
 * keeps state the engine is not asked for: per-hierarchy change flags, hierarchy file paths, the
 * auto-update and manipulation modes, registered packages and catalogs, loaded libraries and
 * price-profile data. Operations aimed at an object other than the current selection select it
 * temporarily and restore the previous selection afterwards.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.Dependency;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiControl;
import egr.eai.fapi.IFApiCoordinates;
import egr.eai.fapi.IFApiCreate;
import egr.eai.fapi.IFApiCutBuffer;
import egr.eai.fapi.IFApiDatabase;
import egr.eai.fapi.IFApiDestroy;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiHistory;
import egr.eai.fapi.IFApiManip;
import egr.eai.fapi.IFApiScene;
import egr.eai.fapi.IFApiSelect;
import egr.eai.fapi.IFApiSettings;
import egr.eai.fapi.IFApiShell;
import egr.eai.fapi.IFApiTests;
import egr.eai.fapi.IFApiView;
import egr.eai.fapi.IFormatUnitCallbacks;
import egr.eai.fapi.IOutputCallbacks;
import egr.eai.fapi.UnitFormatType;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox.Button;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;
import egr.eai.gf.Hierarchy;
import egr.eai.gf.IGFContext;
import egr.eai.gf.IGFContextListener;
import egr.eai.gf.IGFView;
import egr.eai.gf.IInputServer;
import egr.eai.gf.ISystemCallback;
import egr.eai.gf.ISystemCallbackRegistry;
import egr.eai.gf.IUnitFormatter;
import egr.eai.gf.InvalidFApiResultException;
import egr.eai.gf.events.GFResetChangedEvent;
import egr.eai.gf.events.GFSetChangedEvent;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.project.IProject;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.Events;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.generic.CType;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * The constructor is private, so instances exist only through newInstance, which always runs
 * initialize before returning the context.
 */
final class GFContext implements IGFContext {

	/**
	 * Any FApiException or FApiShellException thrown while initialize registers callbacks or
	 * configures the engine propagates, and no context is returned to the caller.
	 */
	static GFContext newInstance(
			IProject project,
			DispRef<IFApiBase> fapiRef,
			GFManager gfMng,
			String ctxId,
			boolean isPriv) throws FApiException, FApiShellException
	{
		return new GFContext(project, fapiRef, gfMng, ctxId, isPriv).initialize();
	}

	/**
	 * Set by dispose in a finally block, so even a teardown that throws leaves the context marked;
	 * checkDisposed then rejects later calls with ObjectDisposedException.
	 */
	private boolean m_disposed;
	private final ISession m_session;
	private final IProject m_project;
	private final DispRef<IFApiBase> m_fapiRef;
	/**
	 * The same engine object is cast to IFApiControl, IFApiView, IFApiScene, IFApiSelect and the
	 * other sub-interfaces as each operation needs, so it has to implement every one of them or
	 * the cast throws ClassCastException.
	 */
	private final IFApiBase m_fapi;
	private final GFManager m_gfMng;
	private final String m_contextId;
	private final boolean m_private;
	/**
	 * Created on first use by getOFMLContext and cached from then on.
	 */
	private GFOFMLContext m_ofmlCtx;

	/**
	 * Kept sorted so that ceiling() finds the smallest registered id at or after a partial id;
	 * resolvePartialPackageId, registerPackages and getRequiredPackages all rely on this lookup.
	 */
	private final TreeSet<PackageId> m_pkgIds = new TreeSet<>();
	/**
	 * Catalogs accepted by registerCatalog; registering a catalog that is already listed returns
	 * true at once without touching packages or price data.
	 */
	private final HashSet<CatalogId> m_catIds = new HashSet<>();
	/**
	 * Keyed by manufacturer id and series id. A null value marks a key that received conflicting
	 * information, and getOFMLPriceProfileInformation then reports nothing for it.
	 */
	private final HashMap<Pair<String, String>, PriceProfileInformation> m_pprInfo = new HashMap<>();

	private final IFormatUnitCallbacks m_unitFmtCB;
	private final IOutputCallbacks m_outputCB;
	private IInputServer m_inpSrv;
	private SystemCallbackRegistry m_sysCBReg;

	/**
	 * Ensures the translated material-failure notice for error codes 3 and 28 is shown at most
	 * once per context; later occurrences only go to the OFML error log.
	 */
	private boolean m_hadInvMatError;
	private boolean m_autoUpdate;
	/**
	 * Stays empty until setLanguage completes its engine call without an exception.
	 */
	private String m_language = "";
	/**
	 * Cached copy of the last mode passed to setManipMode; getManipMode returns it without asking
	 * the engine.
	 */
	private int m_manipMode;
	/**
	 * Starts with no hierarchy flagged; setChanged ORs flags in or clears them, and objectChanged,
	 * undo and redo set them.
	 */
	private Flags<Hierarchy> m_changed = Hierarchy.None.flags();
	private final HashMap<Integer, String> m_hierarchyNames = new HashMap<>();
	/**
	 * Maps a subsystem id and callback name to the registry's callback id and the callback itself,
	 * so removeSystemCallback can hand both back to the registry. Adding the same name again
	 * replaces the entry.
	 */
	private final HashMap<Pair<Integer, String>, Pair<Integer, ISystemCallback>> m_sysCBs = new HashMap<>();
	/**
	 * Views notified by updateViews, resetViews and checkExclObject; addView rejects null.
	 */
	private final ListenerSet<IGFView> m_views = new ListenerSet<>();
	private final ListenerSet<IGFContextListener> m_listeners = new ListenerSet<>();
	/**
	 * The three paths are set by load and by the explicit setters, cleared by clear, and used by
	 * load as the default file when it gets no path.
	 */
	private Path m_sceneFilePath;
	private Path m_envFilePath;
	private Path m_measureFilePath;

	/**
	 * A false value means the library was loaded by loadLibrary but registerPackage has not yet
	 * called setProgContext for it.
	 */
	private final HashMap<PackageId, Boolean> m_loadedLibs = new HashMap<>();
	// ^^^ key: PackageId; value: Boolean indicating whether the program
	// context of the package was registered.

	private GFContext(
			IProject project,
			DispRef<IFApiBase> fapiRef,
			GFManager gfMng,
			String ctxId,
			boolean isPriv)
	{
		// These checks run only when Java assertions are enabled; otherwise bad arguments surface
		// later, when the fields are used.
		assert fapiRef != null;
		assert gfMng != null;
		assert !Strings.gIsNullOrEmpty(ctxId);
		m_session = project.getSession();
		m_project = project;
		m_fapiRef = fapiRef;
		m_fapi = fapiRef.get();
		m_gfMng = gfMng;
		m_contextId = ctxId;
		m_private = isPriv;

		// The unit callback is a single method, so a method reference is enough; the output
		// callbacks need two methods, so an anonymous class forwards both to the private handlers.
		m_unitFmtCB = this::formatUnitCB;
		m_outputCB = new IOutputCallbacks() {
			@Override
			public void outputCB(int type, String format, String msg) { GFContext.this.outputCB(type, format, msg); }
			@Override
			public String questionCB(String format, String descr) { return GFContext.this.questionCB(format, descr); }
		};
	}

	/**
	 * Callbacks are registered before the engine's initialize, so any output, question or unit
	 * formatting the engine requests during that call already reaches this context.
	 */
	private GFContext initialize() throws FApiException, FApiShellException {
		m_fapi.addFormatUnitCallbacks(m_unitFmtCB);
		m_fapi.addOutputCallbacks(m_outputCB);
		m_fapi.initialize(null, m_session.getLocale().getLanguage());

		// The registry is built only after the engine is initialized and receives this context, so
		// it can reach the engine through it.
		m_sysCBReg = SystemCallbackRegistry.newInstance(m_session, this);

		// Passed as the value of the -autoSmooth option in the list below.
		final String debugLevel = "1";
		// The capacity is only an initial hint; the list grows to hold the seven base tokens plus
		// the optional ones.
		ArrayList<String> p = new ArrayList<>(5);
		p.addAll(Arrays.asList(new String[] {
				"-manip2b",
				"-canonicalEvalResultFormat",
				"-autoSmooth", debugLevel,
				"-tscd",
				"-noHlr",
				"-no3DDwgProxies"
		}));
		// The linear-color option is added only when the session's color space resolves to
		// LinearRGB.
		if (Funcs.getColorSpace(m_session, true) == ColorSpace.LinearRGB)
			p.addAll(Arrays.asList(new String[] {"-linearColors", "1"}));

		// File I/O in the engine is switched on only when this application property is true.
		if (Funcs.isPropertyTrue(m_session.getApplication(), "egr.eai.gf.cobra.enable_file_io"))
			p.add("-enableFileIO");

		// All base options go to the engine in one configure call. Log levels come from a system
		// property and are applied afterwards in a separate call, whose failures are only logged.
		m_fapi.configure(p);
		configureLogLevels();

		return this;
	}

	@Override public String getContextId() {
		return m_contextId;
	}

	@Override public IFApiBase getFApi() {
		return m_fapi;
	}

	/**
	 * Not synchronized. The first call creates the OFML context and stores it, and later calls
	 * return the stored instance.
	 */
	@Override public GFOFMLContext getOFMLContext() {
		GFOFMLContext ofmlCtx = m_ofmlCtx;
		if (ofmlCtx == null)
			m_ofmlCtx = ofmlCtx = new GFOFMLContext(m_session, m_gfMng, this);
		return ofmlCtx;
	}

	/**
	 * Unlike most operations, an engine failure here bypasses fapiError: it is logged as a warning
	 * and an empty string is returned.
	 */
	public String queryFeature(final String feature) {
		checkDisposed();

		final IFApiControl fapi = (IFApiControl)m_fapi;
		try {
			return fapi.queryFeature(feature);
		}
		catch (FApiException | FApiShellException e) {
			log().warnp(e, "fQueryFeature() failed");
		}
		return "";
	}

	/**
	 * Events are posted only when the outcome of testing Scene and Env changes between before and
	 * after the update. A repeated call with the same hierarchy and value leaves m_changed
	 * unchanged and posts nothing.
	 */
	public void setChanged(Flags<Hierarchy> hierarchy, boolean changed) {
		checkDisposed();

		final boolean wasSetOrWarned = m_changed.test(Hierarchy.Scene, Hierarchy.Env);
		if (changed) m_changed = m_changed.or(hierarchy);
		else m_changed = m_changed.andNot(hierarchy);
		final boolean isSetOrWarned = m_changed.test(Hierarchy.Scene, Hierarchy.Env);

		if (wasSetOrWarned != isSetOrWarned) {
			final ObjectKey projKey = m_project.getProjectKey();
			if (isSetOrWarned)
				Events.post(m_session, new GFSetChangedEvent(projKey));
			else
				Events.post(m_session, new GFResetChangedEvent(projKey));
		}
	}

	/**
	 * Reads only the cached flags and does not check disposal.
	 */
	public boolean isChanged(Flags<Hierarchy> hierarchy) {
		return m_changed.test(hierarchy);
	}

	/**
	 * The list is joined into one quoted, semicolon-separated argument by pathListToString, for
	 * example two paths a and b become "a;b" including the quotes.
	 */
	public void setLibPath(final List<Path> path) throws FApiException, FApiShellException {
		checkDisposed();

		final String argStr = pathListToString(path);
		try { m_fapi.configure(Arrays.asList(new String[] {"-libPath", argStr})); }
		catch (FApiException e) { fapiError(e); }
	}

	public void setExtLibPath(final List<Path> path) throws FApiException, FApiShellException {
		checkDisposed();

		final String argStr = pathListToString(path);
		try { m_fapi.configure(Arrays.asList(new String[] {"-extLibPath", argStr})); }
		catch (FApiException e) { fapiError(e); }
	}

	public void setDbPath(final List<Path> path) throws FApiException, FApiShellException {
		checkDisposed();

		final String argStr = pathListToString(path);
		try { m_fapi.configure(Arrays.asList(new String[] {"-dbPath", argStr})); }
		catch (FApiException e) { fapiError(e); }
	}

	/**
	 * The engine is contacted only when auto-update is on now or is being switched on; switching
	 * it off while already off returns the cached state. pushHistory, popHistory, destroyObject,
	 * translateObject and rotateObject call this with false and later pass the returned value back
	 * in to restore the state.
	 */
	public boolean setAutoUpdate(final boolean set) throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiView fapi = (IFApiView)m_fapi;
		if (m_autoUpdate == true || set == true) try {
			final boolean viewChanged = fapi.autoUpdate2(set);
			m_autoUpdate = set;
			return viewChanged;
		}
		catch (FApiException e) {
			fapiError(e);
		}
		// Reached when the engine call was skipped, or when fapiError absorbed the failure, in
		// which case m_autoUpdate keeps its previous value.
		return m_autoUpdate;
	}

	public boolean isAutoUpdate() {
		return m_autoUpdate;
	}

	public void setManipMode(int mode) throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiSettings fapi = (IFApiSettings)m_fapi;
		try { fapi.setManipMode(mode); }
		catch (FApiException e) { fapiError(e); }
		// Reached after the engine call returns or after fapiError absorbed its failure, so the
		// cached mode is stored in both cases.
		m_manipMode = mode;
	}

	public int getManipMode() {
		return m_manipMode;
	}

	/**
	 * Returns null when nothing is selected, and also when fapiError absorbs an engine failure. A
	 * selection string that cannot be parsed as an object path becomes an
	 * InvalidFApiResultException.
	 */
	public ObjectPath getSelection() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiSelect fapi = (IFApiSelect)m_fapi;
		try {
			final String selection = fapi.getPrimary();
			// The engine reports "no selection" either as an empty string or as the literal NULL,
			// the same token selectObject sends to deselect.
			if (selection.isEmpty() || selection.equals("NULL"))
				return null;
			try {
				return new ObjectPath(m_contextId, selection);
			}
			catch (IllegalArgumentException e) {
				throw new InvalidFApiResultException(e, "fGetPrimary", selection);
			}
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return null;
	}

	public void setSceneFilePath(Path path) {
		checkDisposed();

		m_sceneFilePath = path;
	}

	public Path getSceneFilePath() {
		return m_sceneFilePath;
	}

	public void setEnvFilePath(Path path) {
		checkDisposed();

		m_envFilePath = path;
	}

	public Path getEnvFilePath() {
		return m_envFilePath;
	}

	public void setMeasureFilePath(Path path) {
		checkDisposed();

		m_measureFilePath = path;
	}

	public Path getMeasureFilePath() {
		return m_measureFilePath;
	}

	public void setAmbientLight(final Color amb) throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiSettings fapi = (IFApiSettings)m_fapi;
		try { fapi.setAmbientLight(amb); }
		catch (FApiException e) { fapiError(e); }
	}

	/**
	 * Color.BLACK is the fallback when fapiError absorbs the failure instead of rethrowing it.
	 */
	public Color getAmbientLight() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiSettings fapi = (IFApiSettings)m_fapi;
		try {
			return fapi.getAmbientLight();
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return Color.BLACK;
	}

	public void configure(List<String> options) throws FApiException, FApiShellException {
		checkDisposed();

		try { m_fapi.configure(options); }
		catch (FApiException e) { fapiError(e); }
	}

	/**
	 * A null argument means the current selection, and nothing happens when there is none or it
	 * cannot be read. Otherwise the path is validated and rebased, and the first hierarchy, in
	 * Hierarchy.values() order, whose root prefixes the path is flagged as changed.
	 */
	public void objectChanged(ObjectPath obj) {
		checkDisposed();

		final boolean currentOnly = (obj == null);
		if (currentOnly) try {
			if ((obj = getSelection()) == null)
				return;
		}
		catch (FApiException | FApiShellException | InvalidFApiResultException e) {
			log().warnp(e, "failed to get primary selection");
			return;
		}
		else
			obj = checkObjectPathArgument(obj, "obj");

		for (final Hierarchy h : Hierarchy.values()) {
			// Only the first matching hierarchy is flagged, so the declaration order of Hierarchy
			// decides the result if roots overlap.
			if (obj.startsWith(h.getRoot())) {
				setChanged(h.flags(), true);
				return;
			}
		}

		log().debug("the %s (%s) doesn't start with a known hierarchy",
				currentOnly ? "current selection" : "argument of objectChanged()", obj);
	}

	public void addView(IGFView view) {
		checkDisposed();

		if (view == null)
			throw new NullArgumentException("view");
		m_views.add(view);
	}

	public void removeView(IGFView view) {
		checkDisposed();

		// Unlike addView, null is not rejected here.
		m_views.remove(view);
	}

	public void updateViews() {
		checkDisposed();

		m_views.invoke(log(), v -> v.update());
	}

	public void resetViews() {
		checkDisposed();

		// Clearing the exclusive object makes every view show its full content again.
		m_views.invoke(log(), v -> v.setExclusiveObject(null));
	}

	/**
	 * Accepts exactly two lowercase ASCII letters. For example "de" passes, while "DE" or "deu"
	 * throws IllegalArgumentException before the engine is contacted.
	 */
	public void setLanguage(String language) throws FApiException, FApiShellException {
		checkDisposed();

		boolean argValid = language != null && language.length() == 2;
		if (argValid)
			argValid = CType.isAsciiLower(language.charAt(0)) && CType.isAsciiLower(language.charAt(1));
		if (!argValid)
			throw new IllegalArgumentException("lang: "+language);
		try {
			m_fapi.setLanguage(language);
			// Updated only if setLanguage on the engine returned normally; an absorbed engine
			// error keeps the old value.
			m_language = language;
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	@Override public String getLanguage() {
		return m_language;
	}

	/**
	 * The object path is rebased onto this context if it is local, and the engine receives it in
	 * local form; an empty string is returned if fapiError absorbs a failure.
	 */
	@Override public String getStringResource(ObjectPath obj, String key) throws FApiException, FApiShellException {
		checkDisposed();

		obj = checkObjectPathArgument(obj, "obj");
		final IFApiDatabase fapi = (IFApiDatabase)m_fapi;
		try {
			return fapi.getStringResource(key, toLocalPathString(obj));
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return "";
	}

	public void setRotationRaster(int angle) throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiSettings fapi = (IFApiSettings)m_fapi;
		try { fapi.setRotationRaster(angle); }
		catch (FApiException e) { fapiError(e); }
	}

	/**
	 * An empty flag set is a no-op and does not even clear the history. Otherwise the history is
	 * cleared first, then the change flags and remembered file paths are reset before the engine
	 * clears the root objects, so they are reset even if the engine call then fails.
	 */
	public void clear(final Flags<Hierarchy> hierarchy) throws FApiException, FApiShellException {
		checkDisposed();

		if (hierarchy.equals(Hierarchy.None.flags()))
			return;

		clearHistory();

		final IFApiScene fapi = (IFApiScene)m_fapi;
		resetChangedHierarchies(hierarchy);
		setHierarchyPath(hierarchy, null);
		final List<String> roots = getRoots(hierarchy);
		try {
			fapi.clear(roots);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * Without a path, the remembered file of the hierarchy is used, and IllegalStateException
	 * follows if there is none. After loading, the hierarchy's change flags are reset, the path is
	 * remembered and listeners receive hierarchyLoaded.
	 */
	public List<ObjectPath> load(int mode, Hierarchy hierarchy, Path path) throws FApiException, FApiShellException {
		checkDisposed();

		if (hierarchy == null)
			throw new NullArgumentException("hierarchy");
		if (path == null && (path = getHierarchyPath(hierarchy)) == null)
			throw new IllegalStateException(String.format(Locale.ROOT, "no filename for hierarchy %s", hierarchy.getRoot()));

		final IFApiScene fapi = (IFApiScene)m_fapi;
		List<ObjectPath> partiallyLoaded = Collections.emptyList();
		try {
			fapi.load(path, mode, hierarchy.getRoot());
		}
		catch (FApiException e) {
			fapiError(e);
			// Reached only when fapiError did not rethrow, that is for codes 3, 28 and 26; only
			// code 26 has its message parsed into the objects that were still loaded.
			if (e.getErrorCode() == 26)
				partiallyLoaded = parseRecoveredObjects(e);
		}

		resetChangedHierarchies(hierarchy.flags());
		setHierarchyPath(hierarchy.flags(), path);

		hierarchyLoaded(mode, new ObjectPath(m_contextId, hierarchy.getRoot()), path);
		return partiallyLoaded;
	}

	/**
	 * Loads into an arbitrary root but, unlike load, does not touch change flags, remembered paths
	 * or listeners.
	 */
	public List<ObjectPath> loadHierarchy(int mode, ObjectPath root, Path path) throws FApiException, FApiShellException {
		checkDisposed();

		root = checkObjectPathArgument(root, "root");
		final IFApiScene fapi = (IFApiScene)m_fapi;
		List<ObjectPath> partiallyLoaded = Collections.emptyList();
		try {
			fapi.load(path, mode, toLocalPathString(root));
		}
		catch (FApiException e) {
			fapiError(e);
			if (e.getErrorCode() == 26)
				partiallyLoaded = parseRecoveredObjects(e);
		}
		return partiallyLoaded;
	}

	/**
	 * The hierarchy's change flags are reset once the save returns or its failure was absorbed;
	 * the path is not remembered here.
	 */
	public void save(final Hierarchy hierarchy, Path path, int mode) throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiScene fapi = (IFApiScene)m_fapi;
		try {
			fapi.save(path, mode, hierarchy.getRoot());
		}
		catch (FApiException e) {
			fapiError(e);
		}

		resetChangedHierarchies(hierarchy.flags());
	}

	/**
	 * Saving below an arbitrary root leaves all change flags as they are.
	 */
	public void saveHierarchy(ObjectPath root, Path path, int mode) throws FApiException, FApiShellException {
		checkDisposed();

		root = checkObjectPathArgument(root, "root");
		final IFApiScene fapi = (IFApiScene)m_fapi;
		try {
			fapi.save(path, mode, toLocalPathString(root));
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	public void undo() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiHistory fapi = (IFApiHistory)m_fapi;
		try {
			fapi.undo();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		// Any hierarchy may have been altered by the history step, so all of them are flagged as
		// changed.
		setChanged(Hierarchy.All, true);
	}

	public void redo() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiHistory fapi = (IFApiHistory)m_fapi;
		try {
			fapi.redo();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		setChanged(Hierarchy.All, true);
	}

	/**
	 * The primary selection is read first and selected again after the history is cleared, so
	 * clearing does not drop it; if the read fails and is absorbed, no reselection happens.
	 */
	public void clearHistory() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiSelect selFapi = (IFApiSelect)m_fapi;
		final IFApiHistory fapi = (IFApiHistory)m_fapi;
		String primary;

		try {
			primary = selFapi.getPrimary();
		}
		catch (FApiException e) {
			fapiError(e);
			primary = "";
		}

		try {
			fapi.clearHistory();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		// A NULL result from getPrimary is not empty, so it is sent back unchanged, which the
		// engine takes as "select nothing", as in selectObject.
		if (!primary.isEmpty()) try {
			selFapi.singleSelect(primary);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * Auto-update is switched off and the selection dropped while the history is pushed. The
	 * nested finally blocks restore the selection first and auto-update last, even when pushing
	 * throws.
	 */
	public void pushHistory() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiHistory fapi = (IFApiHistory)m_fapi;
		final boolean changedView = setAutoUpdate(false);
		try {
			ObjectPath primary = getSelection();
			try {
				if (primary != null)
					selectObject(null); // deselect during the history operation
				try {
					fapi.pushHistory();
				}
				catch (FApiException e) {
					fapiError(e);
				}
			}
			finally {
				if (primary != null)
					selectObject(primary); // restore the previous selection
			}
		}
		finally {
			setAutoUpdate(changedView);
		}
	}

	/**
	 * Same protocol as pushHistory: auto-update off, deselect, pop, reselect, then restore
	 * auto-update.
	 */
	public void popHistory() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiHistory fapi = (IFApiHistory)m_fapi;
		final boolean changedView = setAutoUpdate(false);
		try {
			ObjectPath primary = getSelection();
			try {
				if (primary != null)
					selectObject(null); // deselect during the history operation
				try {
					fapi.popHistory();
				}
				catch (FApiException e) {
					fapiError(e);
				}
			}
			finally {
				if (primary != null)
					selectObject(primary); // restore the previous selection
			}
		}
		finally {
			setAutoUpdate(changedView);
		}
	}

	/**
	 * Returns false without touching the engine when nothing is selected. Views showing the object
	 * exclusively are reset before it leaves the scene, and its hierarchy is flagged as changed
	 * afterwards.
	 */
	public boolean cut() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiCutBuffer fapi = (IFApiCutBuffer)m_fapi;
		final ObjectPath cutObj = getSelection();
		if (cutObj == null)
			return false;

		checkExclObject(cutObj);
		try {
			fapi.cut();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		objectChanged(cutObj);
		return true;
	}

	/**
	 * Returns false when nothing is selected; otherwise the selected object's hierarchy is flagged
	 * as changed after the copy.
	 */
	public boolean copy() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiCutBuffer fapi = (IFApiCutBuffer)m_fapi;
		final ObjectPath copyObj = getSelection();
		if (copyObj == null)
			return false;

		try {
			fapi.copy();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		objectChanged(copyObj);
		return true;
	}

	/**
	 * Errors for the parent argument are reported under the name "father". After pasting, the
	 * hierarchy of the then current selection is flagged as changed, and null is returned if
	 * fapiError absorbed the failure.
	 */
	public ObjectPath paste(ObjectPath parent, Vector3 pos, String method) throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		parent = checkObjectPathArgument(parent, "father");
		if (pos == null)
			throw new NullArgumentException("position");
		if (method == null)
			throw new NullArgumentException("method");

		final IFApiCutBuffer fapi = (IFApiCutBuffer)m_fapi;
		ObjectPath pasteObj;
		try {
			final String str = fapi.paste(toLocalPathString(parent), pos, method);
			try {
				pasteObj = new ObjectPath(m_contextId, str);
			}
			catch (IllegalArgumentException e) {
				throw new InvalidFApiResultException(e, "fPaste", str);
			}
		}
		catch (FApiException e) {
			fapiError(e);
			pasteObj = null;
		}

		objectChanged(null);
		return pasteObj;
	}

	public String getPasteType() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiCutBuffer fapi = (IFApiCutBuffer)m_fapi;
		try {
			return fapi.getPasteType();
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return "";
	}

	public Bounds3 getPasteBounds() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiCutBuffer fapi = (IFApiCutBuffer)m_fapi;
		try {
			return fapi.getPasteBounds();
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return new Bounds3();
	}

	/**
	 * With loadReqPkgs set, the dependency list from getRequiredPackages, which also contains the
	 * package itself when its type qualifies, is loaded one by one without recursion into
	 * dependencies, and the method returns.
	 */
	public void loadLibrary(final PackageId packageId, boolean loadReqPkgs)
			throws PackageNotFoundException, FApiException, FApiShellException
	{
		checkDisposed();

		if (loadReqPkgs) {
			for (PackageId required : getRequiredPackages(packageId))
				loadLibrary(required, false);
			return;
		}

		if (packageId == null)
			throw new NullArgumentException("pkgId");

		// Already loaded libraries are skipped, so loading the same package repeatedly reaches the
		// engine only once.
		if (m_loadedLibs.containsKey(packageId))
			return;

		// Only packages registered through registerPackages or registerCatalog may be loaded.
		if (!m_pkgIds.contains(packageId))
			throw new PackageNotFoundException(
					"package %s not registered for use with GF context '%s'",
					packageId, m_contextId);

		StringBuilder buf = new StringBuilder(16);
		final IFApiDatabase fapi = (IFApiDatabase)m_fapi;

		buf.setLength(0);
		// The library name has the form ::manufacturer::program:: followed by the version when
		// present, for example ::m::p::1 for manufacturer m, program p and version 1.
		buf.append("::").append(packageId.getManufacturer());
		buf.append("::").append(packageId.getProgram()).append("::");
		if (packageId.hasVersion())
			buf.append(packageId.getVersion());

		try {
			fapi.loadLibrary(buf.toString());
			// Marked false: loaded, but its program context is not registered yet; registerPackage
			// sets it to true later.
			m_loadedLibs.put(packageId, false); // program context not yet registered
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * The member name must be a valid Cobra identifier; false is returned if fapiError absorbs the
	 * engine failure.
	 */
	public boolean checkObjectForMember(ObjectPath obj, String member) throws FApiException, FApiShellException {
		checkDisposed();

		obj = checkObjectPathArgument(obj, "obj");
		checkCobraNameArgument(member, "member");

		final IFApiTests fapi = (IFApiTests)m_fapi;
		try {
			return fapi.hasMember(toLocalPathString(obj), member);
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return false;
	}

	/**
	 * Has no disposal check of its own; getSelection performs it. Returns false when nothing is
	 * selected.
	 */
	public boolean checkSelObjectForMember(String member) throws FApiException, FApiShellException, InvalidFApiResultException {
		ObjectPath selection = getSelection();
		if (selection == null)
			return false;
		return checkObjectForMember(selection, member);
	}

	public void setCheckString(final String str) throws FApiException, FApiShellException {
		checkDisposed();

		if (str == null)
			throw new NullArgumentException("str");
		final IFApiScene fapi = (IFApiScene)m_fapi;
		try {
			fapi.setCheckString(str);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	public String getCheckString() throws FApiException, FApiShellException {
		checkDisposed();

		final IFApiScene fapi = (IFApiScene)m_fapi;
		try {
			return fapi.getCheckString();
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return "";
	}

	/**
	 * The class name must start with "::", and a null name is reported as "args". The engine
	 * returns the new object's path, which is parsed and used to flag its hierarchy as changed;
	 * null is returned if fapiError absorbed the failure.
	 */
	public ObjectPath createObject(
			Name className, ObjectPath parent, boolean generateChildren,
			Vector3 pos, String method, String name, int mode)
		throws FApiException, FApiShellException, InvalidFApiResultException
	{
		checkDisposed();

		checkCobraQNameArgument(className, "className");
		parent = checkObjectPathArgument(parent, "father");
		if (pos == null)
			throw new NullArgumentException("position");
		if (method == null)
			throw new NullArgumentException("method");
		if (name == null)
			throw new NullArgumentException("args");

		final IFApiCreate fapi = (IFApiCreate)m_fapi;
		ObjectPath newObj;
		try {
			final String obj = fapi.createObject2(
					className.toString(), toLocalPathString(parent),
					generateChildren, pos, method, name, mode);
			try {
				newObj = new ObjectPath(m_contextId, obj);
			}
			catch (IllegalArgumentException e) {
				throw new InvalidFApiResultException("fCreateObject2", obj);
			}

			objectChanged(newObj);
		}
		catch (FApiException e) {
			fapiError(e);
			newObj = null;
		}
		return newObj;
	}

	/**
	 * A null object returns false. If the object is the selection it is destroyed directly;
	 * otherwise it is selected temporarily with auto-update off and destroyed, and the previous
	 * selection is restored only if it still exists, which also skips restoring when there was
	 * none.
	 */
	public boolean destroyObject(ObjectPath obj) throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();
		if (obj == null)
			return false;
		else
			obj = checkObjectPathArgument(obj, "obj");

		final ObjectPath selObj = getSelection();
		if (obj.equals(selObj)) {
			return destroySelObject();
		}

		final boolean changedView = setAutoUpdate(false);
		try {
			try {
				selectObject(obj);
				return destroySelObject();
			}
			finally {
				if (objectExists(selObj))
					selectObject(selObj);
			}
		}
		finally {
			setAutoUpdate(changedView);
		}
	}

	/**
	 * The order matters: exclusive views are reset and listeners warned while the object still
	 * exists, the selection is reasserted in case a listener moved it, and only then is the engine
	 * asked to destroy the selected object.
	 */
	public boolean destroySelObject() throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		final IFApiDestroy fapi = (IFApiDestroy)m_fapi;
		final ObjectPath selObj = getSelection();
		if (selObj == null)
			return false;

		/*
		 * Reset the exclusive object of views showing the selected object.
		 */
		checkExclObject(selObj);

		/*
		 * Callback aboutToDeleteObject(selObj).
		 */
		aboutToDeleteObject(selObj);

		/*
		 * aboutToDeleteObject() may have selected another object; select
		 * selObj again.
		 */
		ObjectPath newSelObj = getSelection();
		// A listener callback may have changed the selection, and the engine destroys whatever is
		// selected, so the original object is selected again first.
		if (!selObj.equals(newSelObj)) {
			log().info("selection changed to %s by aboutToDeleteObject() callback; needs to be reset to %s",
					newSelObj,
					selObj
				);
			selectObject(selObj);
		}

		/*
		 * Destroy object.
		 */
		try {
			fapi.destroy();
		}
		catch (FApiException e) {
			fapiError(e);
		}

		/*
		 * Callback objectChanged(selObj) and objectDeleted(selObj)
		 */
		objectChanged(selObj);
		objectDeleted(selObj);

		return true;
	}

	/**
	 * Destroys by path without the view reset or listener callbacks that destroySelObject
	 * performs. The object is deselected first if selected, and a warning is logged when the path
	 * has more than one name. It returns true whenever the argument was not null and nothing was
	 * rethrown.
	 */
	public boolean deleteObject(ObjectPath obj) throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		if (obj == null)
			return false;
		else
			obj = checkObjectPathArgument(obj, "obj");

		if (obj.getNameCount() != 1) // it's not a root
			log().warnp("IGFContext.deleteObject() should be used only for roots");

		final ObjectPath selObj = getSelection();
		final IFApiDestroy fapi = (IFApiDestroy)m_fapi;

		if (obj.equals(selObj))
			selectObject(null);

		/*
		 * Delete object.
		 */
		try {
			fapi.destroyObject(toLocalPathString(obj));
		}
		catch (FApiException e) {
			fapiError(e);
		}

		return true;
	}

	public boolean isInstanceOf(ObjectPath obj, Name type) throws FApiException, FApiShellException, InvalidOFMLResultException {
		checkDisposed();

		obj = checkObjectPathArgument(obj, "obj");
		checkCobraQNameArgument(type, "className");
		// For local path P and class T the statement is { var i = 0; try { i = P instanceof T; }
		// i; }, so a failing instanceof leaves i at 0 and yields false.
		final String stmt = "{ var i = 0; try { i = "+ obj.toLocalPath() +" instanceof "+ type +"; } i; }";
		final Integer i = eval(Integer.class, stmt);
		return i != null && i != 0;
	}

	/**
	 * A null argument returns null and a nonexistent object throws IllegalArgumentException. An
	 * evaluation result that is null or not a qualified name is logged on the OFML facility and
	 * null is returned.
	 */
	public Name getClassName(ObjectPath obj) throws FApiException, FApiShellException, InvalidOFMLResultException {
		checkDisposed();

		if (obj == null)
			return null;
		else
			obj = checkObjectPathArgument(obj, "obj");
		if (!objectExists(obj))
			throw new IllegalArgumentException("obj: "+ obj +" (doesn't exist)");

		final String stmt = "typeOf("+ obj.toLocalPath() +")";
		final Name name = eval(Name.class, stmt);
		if (name == null || !name.toString().startsWith("::")) {
			ofmlLog().errp("invalid return value from %s: %s", stmt, name);
			return null;
		}
		return name;
	}

	public boolean objectExists(ObjectPath obj) throws FApiException, FApiShellException {
		checkDisposed();

		// Null returns false before any argument validation.
		if (obj == null)
			return false;
		else
			obj = checkObjectPathArgument(obj, "obj");
		final IFApiTests fapi = (IFApiTests)m_fapi;
		try {
			return fapi.objectExists(toLocalPathString(obj));
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return false;
	}

	/**
	 * The method and arguments are rendered as name(arg1, arg2) by formatMethodAndArgs. With a
	 * null cls the call still runs but its result is discarded. Parse failures become
	 * InvalidOFMLResultException carrying the object, call text and raw result.
	 */
	public <T> T callObject(Class<T> cls, ObjectPath obj, String method, Object... args)
		throws FApiException, FApiShellException, InvalidOFMLResultException
	{
		checkDisposed();

		obj = checkObjectPathArgument(obj, "obj");
		method = formatMethodAndArgs(method, args, "method");
		final IFApiEval fapi = (IFApiEval)m_fapi;
		try {
			final String s = fapi.callObject(toLocalPathString(obj), method);
			if (cls == null)
				return null;
			try {
				return CobraFormat.parse(cls, IOFMLParseContext.newInstance(this, s), true);
			}
			catch (ParseException e) {
				throw new InvalidOFMLResultException(e, obj, method, s);
			}
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return null;
	}

	/**
	 * With no selection, callObject receives null and rejects it with a NullArgumentException for
	 * "obj".
	 */
	public <T> T callSelObject(Class<T> cls, String method, Object... args) throws FApiException, FApiShellException, InvalidFApiResultException, InvalidOFMLResultException {
		ObjectPath selObj = getSelection();
		return callObject(cls, selObj, method, args);
	}

	/**
	 * A null object makes this a no-op. The inverse call is formatted only when non-empty; an
	 * empty inverse is passed on to the engine as an empty string.
	 */
	public void callObjectCH(
			ObjectPath obj,
			String method, Object[] methodArgs,
			String invMethod, Object[] invMethodArgs)
		throws FApiException, FApiShellException
	{
		checkDisposed();

		if (obj == null)
			return;
		else
			obj = checkObjectPathArgument(obj, "obj");
		method = formatMethodAndArgs(method, methodArgs, "method");
		if (!invMethod.isEmpty())
			invMethod = formatMethodAndArgs(invMethod, invMethodArgs, "invMethod");
		final IFApiEval fapi = (IFApiEval)m_fapi;
		try {
			fapi.callObjectCH2(toLocalPathString(obj), method, invMethod, 0);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * Works on the engine's current selection directly, so no object path is validated or
	 * converted.
	 */
	public void callSelObjectCH(
			String method, Object[] methodArgs,
			String invMethod, Object[] invMethodArgs)
		throws FApiException, FApiShellException
	{
		checkDisposed();

		method = formatMethodAndArgs(method, methodArgs, "method");
		if (!invMethod.isEmpty())
			invMethod = formatMethodAndArgs(invMethod, invMethodArgs, "invMethod");
		final IFApiEval fapi = (IFApiEval)m_fapi;
		try {
			fapi.callObjectCH(method, invMethod);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * A null object is a no-op. For an object other than the selection, it is selected with
	 * auto-update off and moved, and the old selection is restored afterwards, or everything
	 * deselected if there was none.
	 */
	public void translateObject(ObjectPath obj, Vector3 diff) throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		if (obj == null)
			return;
		else
			obj = checkObjectPathArgument(obj, "obj");
		if (diff == null)
			throw new NullArgumentException("distance");

		final ObjectPath selObj = getSelection();
		if (obj.equals(selObj)) {
			translateSelObject(diff);
		}
		else {
			final boolean changedView = setAutoUpdate(false);
			try {
				try {
					selectObject(obj);
					translateSelObject(diff);
				}
				finally {
					selectObject(selObj);
				}
			}
			finally {
				setAutoUpdate(changedView);
			}
		}
	}

	/**
	 * Moves the selected object by the given vector; unlike rotateSelObject, it does not flag any
	 * hierarchy as changed itself.
	 */
	public void translateSelObject(Vector3 diff) throws FApiException, FApiShellException {
		checkDisposed();

		if (diff == null)
			throw new NullArgumentException("distance");

		final IFApiManip fapi = (IFApiManip)m_fapi;
		try {
			fapi.translate(diff);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	/**
	 * Follows the same temporary-selection pattern as translateObject, with the vector holding
	 * rotation angles per axis.
	 */
	public void rotateObject(ObjectPath obj, Vector3 diff) throws FApiException, FApiShellException, InvalidFApiResultException {
		checkDisposed();

		if (obj == null)
			return;
		else
			obj = checkObjectPathArgument(obj, "obj");
		if (diff == null)
			throw new NullArgumentException("angles");

		final ObjectPath selObj = getSelection();
		if (obj.equals(selObj)) {
			rotateSelObject(diff);
		}
		else {
			final boolean changedView = setAutoUpdate(false);
			try {
				try {
					selectObject(obj);
					rotateSelObject(diff);
				}
				finally {
					selectObject(selObj);
				}
			}
			finally {
				setAutoUpdate(changedView);
			}
		}
	}

	/**
	 * Rotations are applied around X, then Y, then Z, and zero components are skipped; for (0, a,
	 * 0) only one rotation by a around Y is sent. Each axis has its own try, so an absorbed
	 * failure on one axis still lets the others run.
	 */
	public void rotateSelObject(Vector3 diff) throws FApiException, FApiShellException {
		checkDisposed();

		if (diff == null)
			throw new NullArgumentException("angles");

		final IFApiManip fapi = (IFApiManip)m_fapi;
		if (diff.x != 0.0) try {
			fapi.rotate(diff.x, Axis.X);
		}
		catch (FApiException e) {
			fapiError(e);
		}
		if (diff.y != 0.0) try {
			fapi.rotate(diff.y, Axis.Y);
		}
		catch (FApiException e) {
			fapiError(e);
		}
		if (diff.z != 0.0) try {
			fapi.rotate(diff.z, Axis.Z);
		}
		catch (FApiException e) {
			fapiError(e);
		}

		objectChanged(null);
	}

	/**
	 * Null is sent to the engine as the literal NULL, which clears the selection.
	 */
	public void selectObject(ObjectPath obj) throws FApiException, FApiShellException {
		checkDisposed();

		final String selObj;
		if (obj == null)
			selObj = "NULL";
		else
			selObj = toLocalPathString(checkObjectPathArgument(obj, "obj"));
		final IFApiSelect fapi = (IFApiSelect)m_fapi;
		try {
			fapi.singleSelect(selObj);
		}
		catch (FApiException e) {
			fapiError(e);
		}
	}

	public double getDistance(Vector3 point, Vector3 ray)
		throws FApiException, FApiShellException
	{
		checkDisposed();

		if (point == null)
			throw new NullArgumentException("point");
		if (ray == null)
			throw new NullArgumentException("direction");
		final IFApiCoordinates fapi = (IFApiCoordinates)m_fapi;
		try {
			return fapi.getDistance(point, ray);
		}
		catch (FApiException e) {
			fapiError(e);
		}
		// -1.0 is returned when fapiError absorbs the engine failure.
		return -1.0;
	}

	/**
	 * The raw engine result is parsed by CobraFormat into cls using a parse context bound to this
	 * context. A ParseException becomes InvalidOFMLResultException with no object, and null is
	 * returned when fapiError absorbs an engine failure.
	 */
	public <T> T eval(Class<T> cls, String stmt) throws FApiException, FApiShellException, InvalidOFMLResultException {
		checkDisposed();

		if (stmt == null)
			throw new NullArgumentException("stmt");
		final IFApiEval fapi = (IFApiEval)m_fapi;
		try {
			final String ret = fapi.eval(stmt);
			try {
				return CobraFormat.parse(cls, IOFMLParseContext.newInstance(this, ret), true);
			}
			catch (ParseException e) {
				throw new InvalidOFMLResultException(e, null, stmt, ret);
			}
		}
		catch (FApiException e) {
			fapiError(e);
		}
		return null;
	}

	/**
	 * The scope must be a valid qualified Cobra name, and the statement is scope::function(args);
	 * for example, scope ::a::b with function f and no arguments evaluates ::a::b::f().
	 */
	public <T> T evalFunction(Class<T> cls, String scope, String function, Object... args) throws FApiException, FApiShellException, InvalidOFMLResultException {
		checkDisposed();

		if (scope == null)
			throw new NullArgumentException("scope");
		if (args == null)
			throw new NullArgumentException("args");

		if (!IDCheck.isValidCobraQualifiedName(scope))
			throw new IllegalArgumentException("invalid scope: "+ scope);

		function = formatMethodAndArgs(function, args, "function");
		return eval(cls, scope +"::"+ function);
	}

	public ISystemCallbackRegistry getSystemCallbackRegistry() {
		return m_sysCBReg;
	}

	public void addSystemCallback(String subsystem, String name, ISystemCallback cb)
		throws IllegalArgumentException, FApiException, FApiShellException
	{
		checkDisposed();

		// The subsystem name is turned into a registry id first; the registry may reject unknown
		// names with IllegalArgumentException, as the throws clause declares.
		int subsysId = m_sysCBReg.getSubsystemId(subsystem);
		int cbId = m_sysCBReg.addSystemCallback(subsysId, name, cb);
		m_sysCBs.put(new Pair<Integer, String>(subsysId, name), new Pair<Integer, ISystemCallback>(cbId, cb));
	}

	/**
	 * An unknown subsystem id (-1) or a name that was never added here returns quietly. An
	 * IllegalArgumentException from the registry is logged only at debug level.
	 */
	public void removeSystemCallback(String subsystem, String name) {
		checkDisposed();

		int subsysId = m_sysCBReg.getKnownSubsystemId(subsystem);
		if (subsysId == -1)
			return;

		Pair<Integer, ISystemCallback> idCB = m_sysCBs.remove(new Pair<Integer, String>(subsysId, name));
		if (idCB == null)
			return;

		int cbId = idCB.getFirst();
		ISystemCallback cb = idCB.getSecond();
		try {
			m_sysCBReg.removeSystemCallback(subsysId, cbId, cb);
		}
		catch (IllegalArgumentException e) {
			log().debug(e);
		}
	}

	public void setInputServer(IInputServer srv) {
		checkDisposed();

		m_inpSrv = srv;
	}

	public IInputServer getInputServer() {
		return m_inpSrv;
	}

	/**
	 * Views are updated before the input server handles pending events; without an input server,
	 * only the views are updated.
	 */
	public void repaintViews() {
		checkDisposed();

		updateViews();

		if (m_inpSrv != null)
			m_inpSrv.handlePendingEvents();
	}

	public void addListener(IGFContextListener listener) {
		checkDisposed();

		m_listeners.add(listener);
	}

	/**
	 * There is no disposal check, so listeners can still be removed after dispose.
	 */
	public void removeListener(IGFContextListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * The full dependency list is loaded first, and program contexts are registered afterwards in
	 * the same dependencies-first order. Only the last entry of the list is registered as the
	 * target package.
	 */
	@Override public void setActivePackage(PackageId packageId)
		throws PackageNotFoundException, FApiException, FApiShellException
	{
		checkDisposed();

		final List<PackageId> requiredP = getRequiredPackages(packageId);
		for (PackageId required : requiredP)
			loadLibrary(required, false);
		for (Iterator<PackageId> p = requiredP.iterator(); p.hasNext();)
			registerPackage(p.next(), p.hasNext() == false);
	}

	@Override public SortedSet<PackageId> getRegisteredPackages() {
		// A read-only view that reflects later registrations rather than a copy.
		return Collections.unmodifiableSortedSet(m_pkgIds);
	}

	/**
	 * A full id must be registered exactly. A partial id resolves to the smallest registered id
	 * not below it, accepted only if it partially matches; otherwise PackageNotFoundException is
	 * thrown.
	 */
	public PackageId resolvePartialPackageId(PackageId partId) throws PackageNotFoundException {
		checkDisposed();

		PackageId pkgId = null;
		if (!partId.isPartial()) {
			if (m_pkgIds.contains(partId))
				pkgId = partId;
		}
		else if ((pkgId = m_pkgIds.ceiling(partId)) != null && !pkgId.isPartialMatch(partId))
			pkgId = null; // put null if pkgId does not match partId
		if (pkgId == null)
			throw new PackageNotFoundException("package %s not registered for GF context %s", partId, m_contextId);
		return pkgId;
	}

	void checkDisposed() {
		if (m_disposed)
			throw new ObjectDisposedException(this);
	}

	/**
	 * Repeated calls return at once. The context is unregistered from the manager, then the engine
	 * is exited, with failures fapiError rethrows logged as warnings, and the engine reference is
	 * disposed in any case before the callback registry is disposed.
	 */
	void dispose() {
		if (m_disposed)
			return;
		try {
			m_gfMng.unregisterContext(this);
			try {
				try {
					m_fapi.exit();
				}
				catch (FApiException e) {
					fapiError(e);
				}
			}
			catch (FApiException | FApiShellException e) {
				log().warnp(e, "fExit() failed");
			}
			finally {
				m_fapiRef.dispose();
			}
			m_sysCBReg.dispose();
		}
		finally {
			m_disposed = true;
		}
	}

	ISession getSession() {
		return m_session;
	}

	IProject getProject() {
		return m_project;
	}

	GFManager getGFManager() {
		return m_gfMng;
	}

	boolean isPrivateContext() {
		return m_private;
	}

	Charset getFApiEncoding() {
		return m_fapi.getEncoding();
	}

	/**
	 * All-or-nothing. Any partial id throws, and if the smallest registered id not below an id's
	 * partial form differs from it but has the same manufacturer and program, false is returned
	 * and nothing is added. Re-registering an identical id passes, because the ceiling equals it.
	 */
	boolean registerPackages(Collection<PackageId> pkgIds) {
		for (PackageId pkgId : pkgIds) {
			if (pkgId.isPartial())
				throw new IllegalArgumentException("partially specified package ID");
			final PackageId partInclRegion = pkgId.getPartialId(false);
			final PackageId ceiling = m_pkgIds.ceiling(partInclRegion);
			if (ceiling != null && !ceiling.equals(pkgId))
			{
				if (ceiling.getManufacturer().equals(pkgId.getManufacturer()) &&
					ceiling.getProgram().equals(pkgId.getProgram()))
				{
					return false;
				}
			}
		}
		m_pkgIds.addAll(pkgIds);
		return true;
	}

	/**
	 * The profile's encoding must equal the engine's or map to it through the manager, otherwise
	 * false is returned. Only after all its packages register does the catalog count as registered
	 * and its price-profile information get recorded.
	 */
	boolean registerCatalog(ICatalogProfile catProfile) {
		CatalogId catId = catProfile.getCatalogId();
		if (m_catIds.contains(catId))
			return true;
		final IPackageProfile profile = catProfile.getPackageProfile();
		final Charset fapiEnc = m_fapi.getEncoding();
		final Charset profileEnc = profile.getEncoding();
		if (!fapiEnc.equals(profileEnc) && !fapiEnc.equals(m_gfMng.getFApiEncoding(profileEnc)))
			return false;
		final List<PackageId> pkgIds = new ArrayList<>();
		for (IPackage p : profile.getPackages())
			pkgIds.add(p.getPackageId());
		if (!registerPackages(pkgIds))
			return false;
		m_catIds.add(catId);
		updatePriceProfileInformation(catProfile, pkgIds);
		return true;
	}

	Set<CatalogId> getRegisteredCatalogs() {
		return Collections.unmodifiableSet(m_catIds);
	}

	/**
	 * Returns null when no entry exists, when the key was flagged as conflicting (null value), or
	 * when the stored region id is empty.
	 */
	PriceProfileInformation getOFMLPriceProfileInformation(String manufacturerId, String manufacturerSeriesId) {
		PriceProfileInformation info = m_pprInfo.get(new Pair<>(manufacturerId, manufacturerSeriesId));
		if (info != null && info.getPriceProfileRegionId().isEmpty())
			info = null;
		return info;
	}

	/**
	 * Varargs variant for callers in this package; errors name the argument "method".
	 */
	String formatMethodAndArgs(String method, Object... args) {
		return formatMethodAndArgs(method, args, "method");
	}

	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private ILogger ofmlLog() {
		return Logger.get(m_session, LogFacility.OFML);
	}

	/**
	 * For a catalog profile, one information object built from the catalog's region and version is
	 * shared by every series of every package. Otherwise each package supplies its own regions
	 * with version 0. Packages with an empty manufacturer id are skipped.
	 */
	private void updatePriceProfileInformation(ICatalogProfile catProfile, List<PackageId> distrPkgIds) {
		final IPackageProfile profile = catProfile.getPackageProfile();
		final CatalogId catalogId = catProfile.getCatalogId();

		try {
			if (profile.isCatalogProfile()) {
				final String distRegion = catProfile.getDistributionRegion();
				final String pprRegion = catProfile.getPriceProfileRegionId();
				final int pprVersion = catProfile.getPriceProfileVersion();
				final PriceProfileInformation catalogPPrInfo = new PriceProfileInformation(
						catalogId, distRegion, pprRegion, pprVersion);
				for (final PackageId pkgId : distrPkgIds) {
					final IPackage pkg = profile.getPackage(pkgId);
					final String manufacturerId = pkg.getManufacturerId();
					if (manufacturerId.isEmpty())
						continue;
					for (final String manufacturerSfmlId : pkg.getSeriesIds())
						addPriceProfileInformation(manufacturerId, manufacturerSfmlId, catalogPPrInfo);
				}
			}
			else {
				for (final PackageId pkgId : distrPkgIds) {
					final IPackage pkg = profile.getPackage(pkgId);
					final String manufacturerId = pkg.getManufacturerId();
					if (manufacturerId.isEmpty())
						continue;
					final String distRegion = pkg.getDistributionRegion();
					final String pprRegion = pkg.getPriceProfileRegionId();
					for (final String manufacturerSfmlId : pkg.getSeriesIds()) {
						addPriceProfileInformation(manufacturerId, manufacturerSfmlId,
							new PriceProfileInformation(
								catalogId, distRegion, pprRegion, 0)
						);
					}
				}
			}
		}
		catch (PackageNotFoundException e) {
			// The package ids were just read from this same profile, so a missing package is
			// treated as impossible and reported as an AssertionError.
			throw new AssertionError(e);
		}
	}

	/**
	 * The first value for a key is stored and identical repeats are ignored. A differing value
	 * logs both the stored one and the new one and flags the key with null; later values for a
	 * flagged key are only logged. For example A, A, B, C stores A, then null, and logs A, B and
	 * C.
	 */
	private void addPriceProfileInformation(String manufacturerId, String manufacturerSfmlId, PriceProfileInformation ppr) {
		final Pair<String, String> key = new Pair<>(manufacturerId, manufacturerSfmlId);
		if (!m_pprInfo.containsKey(key))
			m_pprInfo.put(key, ppr);
		else { // key exists
			final PriceProfileInformation entry = m_pprInfo.get(key);
			if (entry != null) { // null means it has been already flagged as conflicting
				if (entry.equals(ppr))
					return;
				logPPrInfoConflict(manufacturerId, manufacturerSfmlId, entry);
				m_pprInfo.put(key, null); // flag as conflicting
			}
			logPPrInfoConflict(manufacturerId, manufacturerSfmlId, ppr);
		}
	}

	private void logPPrInfoConflict(String manufacturerId, String manufacturerSfmlId, PriceProfileInformation ppr) {
		log().warn("manufacturer_id=%s, series_id=%s: conflicting price profile information: "
				+ "catalog_id=%s, distribution_region=%s, ppr_region_id=%s, ppr_version=%d",
				manufacturerId, manufacturerSfmlId, ppr.getCatalogId(), ppr.getDistributionRegion(),
				ppr.getPriceProfileRegionId(), ppr.getPriceProfileVersion());
	}

	/**
	 * With a session unit formatter, that formatter does the work. Otherwise, lengths and areas
	 * use three decimals in the session locale, and angles are converted from radians to whole
	 * degrees, so pi/2 becomes 90. Other types always use %g.
	 */
	private String formatUnitCB(UnitFormatType type, double value, double value2, double value3) {
		checkDisposed();

		final IUnitFormatter unitFmt = m_session.getUnitFormatter();
		final Locale loc = unitFmt == null ? getLocale() : null;
		switch (type) {
		case Length:
			return unitFmt == null
					? String.format(loc, "%.3f", value)
					: unitFmt.formatLength(value);

		case Angle:
			return unitFmt == null
					? String.format(loc, "%.0f", Math.toDegrees(value))
					: unitFmt.formatAngle(value);

		case Area:
			return unitFmt == null
					? String.format(loc, "%.3f", value)
					: unitFmt.formatArea(value);

		default:
			return String.format(loc == null ? getLocale() : loc, "%g", value);
		}
	}

	/**
	 * Each message goes to the facility GF:: plus the program name, or to plain GF if that name is
	 * rejected, after literal \n sequences are turned into newlines. Modes map as follows: 5 to
	 * error for a shell engine and fatal otherwise, 4 to error, 3 to warning, 1 to notice, 7 and
	 * above to debug records; all other modes are dropped.
	 */
	private void outputCB(int mode, String prog, String str) {
		checkDisposed();

		if (prog == null)
			throw new NullArgumentException("sys");
		if (str == null)
			throw new NullArgumentException("msg");

		/*
		 * Ignore "::ofml::app::@none" messages.
		 */
		if (str.equals("::ofml::app::@none"))
			return;

		LogFacility facility;
		try {
			facility = LogFacility.get("GF::"+ prog);
		}
		catch (IllegalArgumentException e) {
			log().debug("failed to parse subsystem '%s'", prog);
			facility = LogFacility.get("GF");
		}

		str = unescapeNewline(str);

		BiConsumer<ILogger, MsgStr> log;
		ILogger logger = Logger.get(m_session, facility);
		if (mode == 5) {
			log = (m_fapi instanceof IFApiShell) ? Notification::error : Notification::fatal;
		}
		else if (mode == 4)
			log = Notification::error;
		else if (mode == 3)
			log = Notification::warning;
		else if (mode == 1)
			log = Notification::notice;
		else {
			// modes 7 and above are logged at the debug level only
			if (mode >= 7)
				logger.log(new LogRecord(LogLevel.Debug, false, facility, null, null, str));
			return;
		}
		log.accept(logger, MsgStr.wrap(str));
	}

	private String questionCB(String format, String descr) {
		checkDisposed();

		if (format == null)
			throw new NullArgumentException("format");
		if (descr == null)
			throw new NullArgumentException("descr");

		// message types
		char mt = Character.MIN_VALUE;
		// string tokens
		String[] st;
		Button[] bt = new Button[3];
		Arrays.fill(bt, Button.NoButton);
		// number of buttons
		int ip = 0;

		// Four is the length of the @PD_ prefix that is cut off before splitting.
		if (!format.startsWith("@PD_")) return "@ERROR";
		st = Strings.gSplit(format.substring(4), '_');

		{
			int i;
			for (i = 0; i < st.length && ip < bt.length; ++i) {
				Button b;
				switch (st[i]) {
				case "OK": b = Button.Ok; break;
				case "CAN": b = Button.Cancel; break;
				case "YES": b = Button.Yes; break;
				case "NO": b = Button.No; break;
				case "ABT": b = Button.Abort; break;
				case "IGN": b = Button.Ignore; break;
				default: b = null; break;
				}
				// The first token that is not a button name ends the button list; it may only be
				// the last token, where it is read as the message type.
				if (b == null) break;
				bt[ip++] = b;
			}
			if (ip == 0) return "@ERROR";

			// A last token that matches no type name leaves mt at 0, so the button count decides
			// the type below.
			if (i == st.length)
				mt = 0; // deferring decision about message type to below
			else if (i + 1 != st.length)
				return "@ERROR";
			else // i + 1 == st.length
				switch (st[i]) {
				case "ST": case "STOP": mt = 'E'; break;
				case "QU": case "QUESTION": mt = 'Q'; break;
				case "WA": case "WARNING": mt = 'W'; break;
				case "IN": case "INFO": mt = 'I'; break;
				}
		}

		// choose message type (if not chosen above)
		if (mt == 0)
			mt = (ip < 2) ? 'I' : 'Q';

		// Literal \n sequences in the description become real line breaks before it is shown or
		// logged.
		descr = unescapeNewline(descr);
		Button result = Button.NoButton;
		if (m_session.isInteractiveSession()) {
			switch (mt) {
			case 'E':
				result = MessageBox.error(log(), "", descr, bt[0], bt[1], bt[2], 0, -1);
				break;
			case 'I':
				result = MessageBox.information(log(), "", descr, bt[0], bt[1], bt[2], 0, -1);
				break;
			case 'Q':
				result = MessageBox.question(log(), "", descr, bt[0], bt[1], bt[2], 0, -1);
				break;
			case 'W':
				result = MessageBox.warning(log(), "", descr, bt[0], bt[1], bt[2], 0, -1);
				break;
			}
		}
		else {
			switch (mt) {
			case 'E': log().err(descr); break;
			case 'I': case 'Q': log().info(descr); break;
			case 'W': log().warn(descr); break;
			}
			// Without a user to ask, only a single-button prompt gets an answer (that button);
			// otherwise the result stays NoButton and @ERROR is returned.
			if (ip == 1)
				result = bt[0];
		}

		switch (result) {
		case Ok:
			return "@OK";
		case Cancel:
			return "@CANCEL";
		case Yes:
			return "@YES";
		case No:
			return "@NO";
		case Abort:
			return "@ABORT";
		case Ignore:
			return "@IGNORE";
		case NoButton:
		case Retry:
			break;
		default:
			throw new AssertionError();
		}
		return "@ERROR";
	}

	/**
	 * Builds one quoted, semicolon-separated string; paths without a java.io.File form are skipped
	 * with a debug log. For /a and /b the result is "/a;/b" with the quotes, and an empty list
	 * gives just two quotes.
	 */
	private String pathListToString(final List<Path> path) {
		final StringBuilder argStr = new StringBuilder();
		argStr.append('"');
		for (Path p : path) {
			String path_ = null;
			try {
				path_ = p.toFile().getPath();
			}
			catch (UnsupportedOperationException e) {
				log().debug(e);
				continue;
			}
			// A length of 1 means only the opening quote is present, so no separator is needed
			// before the first path.
			if (argStr.length() != 1)
				argStr.append(';');
			argStr.append(path_);
		}
		argStr.append('"');
		return argStr.toString();
	}

	private void resetChangedHierarchies(Flags<Hierarchy> hierarchy) {
		setChanged(hierarchy, false);
	}

	/**
	 * Several hierarchies can be set at once, and a null path makes them forget their file.
	 */
	private void setHierarchyPath(Flags<Hierarchy> hierarchy, Path path) {
		if (hierarchy.isSet(Hierarchy.Scene))
			m_sceneFilePath = path;
		if (hierarchy.isSet(Hierarchy.Env))
			m_envFilePath = path;
		if (hierarchy.isSet(Hierarchy.Measure))
			m_measureFilePath = path;
	}

	private Path getHierarchyPath(Hierarchy hierarchy) {
		switch (hierarchy) {
		case Scene: return m_sceneFilePath;
		case Env: return m_envFilePath;
		case Measure: return m_measureFilePath;
		default: break;
		}
		return null;
	}

	/**
	 * Any view that currently shows this object exclusively is switched back to showing
	 * everything, so no view keeps pointing at an object about to vanish.
	 */
	private void checkExclObject(ObjectPath obj) {
		if (obj == null)
			return;
		m_views.invoke(log(), v -> {
			if (obj.equals(v.getExclusiveObject()))
				v.setExclusiveObject(null);
		});
	}

	/**
	 * Roots are listed in Hierarchy.values() order for every hierarchy set in the flags.
	 */
	private static List<String> getRoots(Flags<Hierarchy> hierarchy) {
		final ArrayList<String> roots = new ArrayList<>(4);
		for (Hierarchy h : Hierarchy.values()) {
			if (hierarchy.isSet(h))
				roots.add(h.getRoot());
		}
		return roots;
	}

	private void hierarchyLoaded(int mode, ObjectPath hierarchy, Path path) {
		m_listeners.invoke(log(), l -> l.hierarchyLoaded(mode, hierarchy, path));
	}

	private void aboutToDeleteObject(ObjectPath obj) {
		m_listeners.invoke(log(), l -> l.aboutToDeleteObject(obj));
	}

	private void objectDeleted(ObjectPath obj) {
		m_listeners.invoke(log(), l -> l.objectDeleted(obj));
	}

	/**
	 * Logs or shows the engine error, then returns normally for codes 3, 28 and 26 and rethrows
	 * for every other code. Callers therefore continue after an absorbed error and usually return
	 * a default. Codes 3 and 28 add a one-time material notice. Codes 4 to 6 go to an information
	 * box in interactive sessions. Codes 17, 23 and 26 go to the OFML error log.
	 */
	private void fapiError(FApiException e) throws FApiException
	{
		boolean display = true;

		String message = e.getMessage();

		switch (e.getErrorCode()) {
		case 3:
		case 28:
			if (!m_hadInvMatError) {
				m_hadInvMatError = true;
				Notification.notice(Logger.get(m_session, LogFacility.OFML),
						i18n("A material failed to load. A default color will be used instead.")
					);
			}
			if (!message.isEmpty())
				ofmlLog().err(message);
			display = false;
			break;

		case 4:
		case 5:
		case 6:
			if (!message.isEmpty()) {
				if (m_session.isInteractiveSession())
					MessageBox.information(ofmlLog(), "", message);
				else
					ofmlLog().info(message);
			}
			break;

		case 17:
		case 23:
			if (!message.isEmpty())
				ofmlLog().err(message);
			break;

		case 26:
			if (!message.isEmpty())
				ofmlLog().err(message);
			display = false;
			break;

		default:
			if (!message.isEmpty())
				Notification.error(log(), MsgStr.wrap(message));
			break;
		}

		if (!display)
			return;

		throw e;
	}

	/**
	 * Splits the message on ASCII whitespace and turns each token into an object path in this
	 * context, so "a b" gives two paths. An empty message or any token that is not a valid path
	 * rethrows the original exception.
	 */
	private List<ObjectPath> parseRecoveredObjects(FApiException e)
			throws FApiException
	{
		if (e.getErrorCode() != 26)
			throw e;
		String recoveredObjects = e.getMessage();
		int pos = 0;
		int ql = recoveredObjects.length();
		int tb, te;
		if (recoveredObjects.isEmpty())
			throw e;
		ArrayList<ObjectPath> roots = new ArrayList<>();
		while (pos < ql) {
			while (pos < ql && CType.isAsciiSpace(recoveredObjects.charAt(pos)))
				++pos;
			tb = pos;
			while (pos < ql && !CType.isAsciiSpace(recoveredObjects.charAt(pos)))
				++pos;
			te = pos;
			try {
				roots.add(new ObjectPath(m_contextId, recoveredObjects.substring(tb, te)));
			}
			catch (IllegalArgumentException e_) {
				log().debug(e_);
				throw e;
			}
		}
		return roots;
	}

	/**
	 * Local paths are rebased onto this context, and absolute paths of this context pass
	 * unchanged. Relative paths or paths of another context throw IllegalArgumentException.
	 */
	private ObjectPath checkObjectPathArgument(ObjectPath arg, String argName) {
		if (arg == null)
			throw new NullArgumentException(argName);
		final boolean relErased = arg.isLocal();

		if (!relErased && !arg.isRelative() && arg.getContext().equals(m_contextId))
			return arg;

		if (relErased)
			return new ObjectPath(m_contextId, arg);
		else
			throw new IllegalArgumentException(argName +": must not be relative or from a different context");
	}

	private static void checkCobraNameArgument(String str, String argName) {
		if (str == null)
			throw new NullArgumentException(argName);
		if (!IDCheck.isValidCobraIdentifier(str))
			throw new IllegalArgumentException(argName +": not a valid Cobra identifier: "+ str);
	}

	private static void checkCobraQNameArgument(Name str, String argName) {
		if (str == null)
			throw new NullArgumentException(argName);
		if (!str.toString().startsWith("::"))
			throw new IllegalArgumentException(argName +": not a qualified Cobra identifier: "+ str);
	}

	private static void checkCobraMethodName(String str, String argName) {
		if (str == null)
			throw new NullArgumentException(argName);
		if (!IDCheck.isValidCobraIdentifier(str))
			throw new IllegalArgumentException(argName +": not a valid Cobra method name: "+ str);
	}

	/**
	 * Requires an opening parenthesis after at least one character and a closing one at the very
	 * end, with a valid identifier before it; f(x) passes, while (x) and f(x fail.
	 */
	private void checkCobraFunctionArgument(String str, String argName) {
		if (str == null)
			throw new NullArgumentException(argName);
		final int len = str.length();
		final int oa = str.indexOf('(');
		final int ca = str.lastIndexOf(')');
		if (!(oa > 0 && ca == len-1))
			throw new IllegalArgumentException(argName +": parentheses missing or invalid: "+ str);
		checkCobraNameArgument(str.substring(0, oa), argName);
	}

	/**
	 * The method name must be a Cobra identifier. Arguments are rendered by CobraFormat and
	 * separated by ", ", so a method m with no arguments becomes m().
	 */
	private String formatMethodAndArgs(String method, final Object[] args, String argName) {
		checkCobraMethodName(method, argName);
		final StringBuilder str = new StringBuilder(64);
		str.append(method).append('(');
		for (int i = 0, len = args.length; i < len; ++i) {
			if (i != 0) str.append(", ");
			CobraFormat.format(this, args[i], str);
		}
		str.append(')');
		return str.toString();
	}

	private Locale getLocale() {
		return m_session.getLocale().getJavaLocale();
	}

	/**
	 * Parses subsystem:level entries separated by commas and passes each valid one to the engine
	 * as -logLevel subsystem level. For example a.b:2,*:-1 yields options for a.b with 2 and *
	 * with -1. Invalid entries are skipped with a warning while the valid ones still apply.
	 */
	private void configureLogLevels() {
		final String logLevels = System.getProperty("egr.eai.gf.log_level");
		if (Strings.gIsNullOrEmpty(logLevels))
			return;

		final CharacterIterator it = new StringCharacterIterator(logLevels);

		final ArrayList<String> args = new ArrayList<>();

		// format: subsystem:level[,subsystem:level...], subsystem may be '*'
		char ch = it.current();
		while (true) {
			final int b = it.getIndex();
			char d;
			int i;
			try {
				if (ch != '*') {
					if (!(CType.isAsciiAlpha(ch) || ch == '_'))
						throwParseException(it, "subsystem must start with letter or '_'");
					char cp = ch;
					// A subsystem may contain letters, digits, '_' and single dots; a second
					// consecutive dot stops the scan with cp still '.', which is rejected below.
					while ((d = it.next()) != ':' && d != CharacterIterator.DONE) {
						if (!(CType.isAsciiAlNum(d) || d == '_')) {
							if (d != '.')
								throwParseException(it, "invalid character in subsystem");
							if (cp == '.')
								break;
						}
						cp = d;
					}
					// Rejects a subsystem ending in a dot, such as a.:1, or containing two dots in
					// a row.
					if (cp == '.')
						throwParseException(it, "improper use of '.' in subsystem");
				}
				else
					d = it.next();

				if (d != ':')
					throwParseException(it, "':' expected after subsystem");
				final String subsystem = logLevels.substring(b, it.getIndex());

				final boolean negative = (d = it.next()) == '-';
				if (negative)
					d = it.next();
				if (!CType.isAsciiDigit(d))
					throwParseException(it, "level number expected after ':'");
				i = d - '0';
				while (CType.isAsciiDigit(d = it.next()))
					try {
						// Exact arithmetic turns an overflow of int into a parse error instead of
						// a wrapped value.
						i = Math.addExact(Math.multiplyExact(i, 10), d - '0');
					}
					catch (ArithmeticException e) {
						throwParseException(it, "level number out of range");
					}
				if (negative) {
					// A negative level is accepted only as -1; -0 and -2 are rejected.
					if (i != 1) // only -1 is allowed
						throwParseException(it, "invalid level number");
					i = -1;
				}

				if (d != ',' && d != CharacterIterator.DONE)
					throwParseException(it, "',' (or end-of-string) expected after level number");

				args.add("-logLevel");
				args.add(subsystem);
				args.add(Integer.toString(i));
			}
			catch (ParseException e) {
				// Recovery skips towards the next comma so parsing resumes with the following
				// entry, and the warning quotes the text skipped from the entry's start.
				d = Strings.gSkipTo(it, ',');
				log().warn("invalid GF log level specification '%s' ignored (%s)",
						logLevels.substring(b,  it.getIndex()), e.getMessage());
			}
			if (d == CharacterIterator.DONE)
				break;
			// A trailing comma ends parsing with a warning; the entries already collected are
			// still applied.
			if ((ch = it.next()) == CharacterIterator.DONE) {
				log().warn("subsystem expected after ',' in GF log level specification");
				break;
			}
		}

		try {
			if (!args.isEmpty())
				m_fapi.configure(args);
		}
		catch (FApiException | FApiShellException e) {
			log().warnp(e, "fConfigure() failed");
		}
	}

	/**
	 * Returns the package and its dependencies with dependencies first, keeping only Foundation
	 * and product types. Each id is expanded on its first visit and emitted when it reaches the
	 * stack top again. For example, A depending on B and C gives B, C, A. Unregistered
	 * dependencies resolve to a registered id that partially matches and has the same region, or
	 * PackageNotFoundException is thrown.
	 */
	private List<PackageId> getRequiredPackages(PackageId packageId) throws PackageNotFoundException {
		final IPackageManager packageMng = m_gfMng.getPackageManager();
		final ArrayList<PackageId> pkgIds = new ArrayList<>();
		final ArrayDeque<PackageId> undefined = new ArrayDeque<>();
		final HashMap<PackageId, IPackage> defined = new HashMap<>();

		// push the package ID for first visit
		undefined.push(packageId);
		// A null value marks an id as pushed but not yet expanded. Such an id is pushed again on
		// top when another package needs it, so it is expanded first; expanded ids are never pushed
		// again, so shared dependencies are listed once and a cycle cannot loop forever.
		defined.put(packageId, null);

		for (PackageId pi; (pi = undefined.peek()) != null;) {
			final IPackage p = defined.get(pi);
			if (p != null) { // dependencies of this package ID were already pushed; pop it and append it to list
				undefined.pop();
				switch (p.getPackageType()) {
				case Foundation:
				case ProductWithCatalog:
				case ProductWithoutCatalog:
					// An id can sit on the stack twice when it was pushed again before being
					// expanded; the second pop finds it already listed.
					if (!pkgIds.contains(pi))
						pkgIds.add(pi);
					break;
				default: // other package types are not added
				}
			}
			else { // first visit; get the package and work out its dependencies
				final IPackage pkgDef = packageMng.getPackage(pi);
				// Dependencies are pushed in reverse, so the first declared one ends up on top and
				// is emitted first.
				for (Dependency dep : Util.gNewReverseIterable(pkgDef.getDependencies())) {
					PackageId depId = dep.packageId;
					if (!m_pkgIds.contains(depId)) {
						depId = depId.getPartialId(false);
						PackageId ceiling = m_pkgIds.ceiling(depId);
						if (ceiling == null || !ceiling.isPartialMatch(depId) ||
							!ceiling.getRegion().equals(dep.packageId.getRegion()))
						{
							throw new PackageNotFoundException(
									"required package %s not registered for use with GF context '%s'",
									dep.packageId, m_contextId);
						}
						depId = ceiling;
					}
					if (defined.get(depId) == null) { // if dependency is not yet expanded, push it
						undefined.push(depId);
						defined.put(depId, null);
					}
				}
				defined.put(pi, pkgDef);
			}
		}
		return pkgIds;
	}

	private void registerPackage(PackageId packageId, boolean isTgtPkg)
			throws PackageNotFoundException, FApiException, FApiShellException
	{
		// The target always gets its program context set; other packages only when loaded but not
		// yet registered, so each is registered once.
		if (isTgtPkg || m_loadedLibs.get(packageId) == false) {
			setProgContext(packageId, isTgtPkg);
			m_loadedLibs.put(packageId, true);
		}
	}

	/**
	 * Foundation packages receive a program context only as the target, product packages always,
	 * and other types never. The scene root's setProgContext is called only if the root has that
	 * member; empty program info or product database names are passed as null.
	 */
	private void setProgContext(PackageId packageId, boolean isTgtPkg)
			throws PackageNotFoundException, FApiException, FApiShellException
	{
		final IPackage pkg = m_gfMng.getPackageManager().getPackage(packageId);
		switch (pkg.getPackageType()) {
		case Foundation:
			if (!isTgtPkg) // foundation packages only for the target package
				return;
			// fall through
		case ProductWithCatalog:
		case ProductWithoutCatalog:
			break;
		default:
			return; // no program context for other package types
		}

		final ObjectPath root = new ObjectPath(m_contextId, Hierarchy.Scene.getRoot());
		if (checkObjectForMember(root, "setProgContext")) try {
			final String progInfo = pkg.getProgInfo();
			final String productDb = pkg.getProductDb();
			callObject(Void.class, root, "setProgContext",
					// arguments of setProgContext()
					pkg.getPackageId(),
					progInfo.isEmpty() ? null : new Name(progInfo),
					productDb.isEmpty() ? null : new Name(productDb),
					pkg.getProductDbPath(), pkg.getOfmlPathRel()
				);
		}
		catch (InvalidOFMLResultException e) {
			// An unparseable result from setProgContext is only logged; the package is still
			// marked as registered by the caller.
			ofmlLog().warnp(e, "setProgContext() failed");
		}
	}

	private static String toLocalPathString(ObjectPath path) {
		return path.toLocalPath().toString();
	}

	/**
	 * Replaces each two-character sequence backslash-n with a newline, so a, backslash, n, b
	 * becomes a line break between a and b. Strings without the sequence are returned unchanged.
	 */
	private static String unescapeNewline(String str) {
		int b;
		if ((b = str.indexOf("\\n")) != -1) {
			final StringBuilder sb = new StringBuilder(str.length());
			int c = 0;
			do {
				sb.append(str, c, b).append('\n');
			}
			while ((b = str.indexOf("\\n", c = b + 2)) != -1);
			str = sb.append(str, c, str.length()).toString();
		}
		return str;
	}

	private static void throwParseException(CharacterIterator it, String msg)
			throws ParseException
	{
		// The error offset is the iterator's current index, which configureLogLevels uses to skip
		// ahead and quote the faulty entry.
		throw new ParseException(msg, it.getIndex());
	}

	private static MsgStr i18n(String key) {
		// Looks the key up in the translations registered for GFContext.
		return Translator.i18n(GFContext.class, key);
	}

}
