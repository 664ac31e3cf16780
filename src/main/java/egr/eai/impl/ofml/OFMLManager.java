/*
 * Coordinates a project's OFML runtimes. The constructor creates GF, JRT and OAP managers and
 * keeps the database and price-profile managers it is given. Context and interface lookups go to
 * the GF or JRT manager, chosen by the runtime in an object path or passed in. Application
 * callback objects become proxies that are registered with both the GF and JRT managers and
 * tracked per class and target, so they can be removed together. Debug settings are checked
 * against application properties, handed to the GF manager, and saved and restored as XML along
 * with the OAP manager state. Instances come only from the nested Factory, whose reference
 * disposes the manager; after that, the database, callback, reset and debugging calls throw
 * ObjectDisposedException.
 */
package egr.eai.impl.ofml;

import egr.eai.basket.IDefaultCurrency;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.gf.DCCMode;
import egr.eai.gf.GFManagerFactory;
import egr.eai.gf.IGFContext;
import egr.eai.gf.IGFManager;
import egr.eai.jrt.IJRTManager;
import egr.eai.jrt.JRTManagerFactory;
import egr.eai.ofml.ContextNotFoundException;
import egr.eai.ofml.IDefaultArticleInfo;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.ISimpleArticleInfo;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLManagerFactory;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.oam.OamDatabaseOpenException;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.oap.OAPManagerFactory;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.project.IProject;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.PackageId;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class OFMLManager implements IOFMLManager
{
	private final IProject m_project;
	private final IPackageManager m_pkgMng;
	/**
	 * Sub-manager references created in the constructor and owned by this manager; dispose()
	 * releases them.
	 */
	private final DispRef<IGFManager> m_gfMng;
	private final DispRef<IJRTManager> m_jrtMng;
	private final IOFMLDatabaseManager m_ofmlDbMng;
	private final IOCDProductDbManager m_ocdDbMng;
	private final IOAMDatabaseManager m_oamDbMng;
	
	private final IOFMLPriceProfileManager m_pprMng;
	private final DispRef<IOAPManager> m_oapMng;
	private final AppCallbacks m_appCBs;
	/**
	 * Set once by dispose(); the guards at the top of the public methods read it.
	 */
	private boolean m_disposed;
	/**
	 * Optional and null until set; dispose() clears it.
	 */
	private IDefaultCurrency m_defCyProv;
	
	/**
	 * Maps each class and target pair passed to addApplicationCallbacks to the proxies registered
	 * for it with both the GF and JRT managers. The entry is used to reject a second registration
	 * and to unregister the same proxies later.
	 */
	private final HashMap<Pair<Class<?>, Object>, List<ApplicationCallbackProxy>> m_registeredAppCallbacks = new HashMap<>();	
	/**
	 * Null while debugging is not active; set by startDebugging or by readState, cleared by
	 * stopDebugging.
	 */
	private DebugSettings m_debugSettings;
	
	private OFMLManager(IProject project, IPackageManager pkgManager,
	IOFMLDatabaseManager ofmlDbManager, IOCDProductDbManager ocdDbManager,
	IOAMDatabaseManager oamDbManager, IOFMLPriceProfileManager pprManager)
	{
		// Arguments are checked before any sub-manager is created, so a rejected call creates
		// none.
		if (project == null)
			throw new NullArgumentException("project");
		if (pkgManager == null)
			throw new NullArgumentException("pkgMng");
		if (ofmlDbManager == null)
			throw new NullArgumentException("ofmlDbMng");
		if (ocdDbManager == null)
			throw new NullArgumentException("ocdDbMng");
		if (oamDbManager == null)
			throw new NullArgumentException("oamDbMng");
		if (pprManager == null)
			throw new NullArgumentException("pprMng");
		
		// The GF manager is built first because the JRT manager is constructed with it. The OAP
		// manager is given this before the fields below are assigned.
		DispRef<IGFManager> gfMng = GFManagerFactory.newInstance(project, pkgManager);	
		DispRef<IJRTManager> jrtMng = JRTManagerFactory.newInstance(project, pkgManager, gfMng.get());
		DispRef<IOAPManager> oapMng = OAPManagerFactory.newInstance(project, this);
		
		m_project = project;
		m_pkgMng = pkgManager;
		m_gfMng = gfMng;
		m_jrtMng = jrtMng;
		m_ofmlDbMng = ofmlDbManager;
		m_ocdDbMng = ocdDbManager;
		m_oamDbMng = oamDbManager;
		m_pprMng = pprManager;
		m_oapMng = oapMng;

		// Callbacks are set up last, once every field is assigned.
		m_appCBs = new AppCallbacks(project, this);
		m_appCBs.initialize();
	}

	private void dispose()
	{
		// A second call does nothing.
		if (!m_disposed)
		{
			// Sub-managers are released in reverse order of creation, with GF last because JRT was
			// built on it. The finally block marks the manager disposed even if one dispose
			// throws; the remaining ones are then skipped.
			try
			{
				m_defCyProv = null;
				m_oapMng.dispose();
				m_jrtMng.dispose();
				m_gfMng.dispose();
			}
			finally { m_disposed = true; }
		}
	}
	
	public IPackageManager getPackageManager()
	{
		return m_pkgMng;
	}
	
	public IOFMLDatabase openOFMLDatabase(CatalogId catId, PackageId pkgId) 
	throws PackageNotFoundException, OfmlDatabaseOpenException
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		return m_ofmlDbMng.acquireDatabase(catId, pkgId);
	}
	
	public IOCDProductDb getOCDDatabase(CatalogId catId, PackageId pkgId) 
	throws PackageNotFoundException, NoDatabaseException, DataAccessException
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		return m_ocdDbMng.getProductDatabase(catId, pkgId);
	}

	@Override
	public IOAMDatabase openOAMDatabase(CatalogId catId, PackageId pkgId) 
	throws PackageNotFoundException, OfmlDatabaseOpenException, OamDatabaseOpenException
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		return m_oamDbMng.acquireDatabase(catId, pkgId);
	}

	public IOFMLPriceProfileManager getOFMLPriceProfileManager()
	{
		return m_pprMng;
	}

	@Override
	public IOAPManager getOAPManager()
	{
		return m_oapMng.get();
	}
	
	public <T> void addApplicationCallbacks(Class<T> clazz, T target)
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (clazz == null)
			throw new NullArgumentException("clazz");
		if (target == null)
			throw new NullArgumentException("target");
		
		Pair<Class<?>, Object> key = new Pair<Class<?>, Object>(clazz, target);
		List<ApplicationCallbackProxy> proxies = m_registeredAppCallbacks.get(key);
		// A duplicate registration throws instead of adding a second set of proxies.
		if (proxies != null)
			throw new IllegalStateException("application callbacks already registered");

		proxies = ApplicationCallbackProxy.getApplicationCallbacks(
			this.getSession(), clazz, target);
		IGFManager gfMng = m_gfMng.get();
		IJRTManager jrtMng = m_jrtMng.get();
		// Each proxy is added to both runtimes, so the callbacks are known to GF and to JRT alike.
		for (ApplicationCallbackProxy cb : proxies)
		{
			gfMng.addSystemCallback(cb);
			jrtMng.addSystemCallback(cb);
		}
		
		// The entry is recorded only after every proxy was added; if an add throws, nothing is
		// recorded.
		m_registeredAppCallbacks.put(key, proxies);
	}
	
	public <T> void removeApplicationCallbacks(Class<T> clazz, T target)
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (clazz == null)
			throw new NullArgumentException("clazz");
		if (target == null)
			throw new NullArgumentException("target");

		Pair<Class<?>, Object> key = new Pair<Class<?>, Object>(clazz, target);
		// Removing the entry first makes a second call, or a pair never registered, return
		// quietly.
		List<ApplicationCallbackProxy> proxies = m_registeredAppCallbacks.remove(key);
		if (proxies == null)
			return;
		
		IGFManager gfMng = m_gfMng.get();
		IJRTManager jrtMng = m_jrtMng.get();
		for (ApplicationCallbackProxy cb : proxies)
		{
			gfMng.removeSystemCallback(cb);
			jrtMng.removeSystemCallback(cb);
		}		
	}

	@Override
	public void resetConfiguration() throws DataRegistrationException, OFMLException
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		
		// JRT is reset before GF.
		m_jrtMng.get().resetConfiguration();
		m_gfMng.get().resetConfiguration();
	}

	@Override
	public IOFMLContext getContext(String objPath) 
	throws ContextNotFoundException
	{
		// The runtime is parsed from the path string. A runtime value other than GF or JRT raises
		// AssertionError.
		OFMLRuntime runtime = ObjectPath.getOFMLRuntime(objPath);
		switch (runtime)
		{
			case GF: return m_gfMng.get().getContext(objPath).getOFMLContext();
			case JRT: return m_jrtMng.get().getContext(objPath).getOFMLContext();
			default: throw new AssertionError(runtime);
		}
	}
	
	@Override
	public IOFMLContext getContext(CatalogId catId, OFMLRuntime runtime)
	throws DataRegistrationException, OFMLException
	{
		switch (runtime)
		{
			case GF: return m_gfMng.get().getContext(catId).getOFMLContext();
			case JRT: return m_jrtMng.get().getContext(catId).getOFMLContext();
			default: throw new AssertionError(runtime);
		}
	}
	
	/**
	 * A set of catalogs is always resolved in the GF runtime.
	 */
	@Override
	public IOFMLContext getContext(Set<CatalogId> catIds) 
	throws DataRegistrationException, OFMLException
	{
		return m_gfMng.get().getContext(catIds).getOFMLContext();
	}

	@Override
	public IOFMLContext getContext(ObjectPath objPath) 
	throws ObjectNotFoundException
	{
		OFMLRuntime runtime = objPath.getOFMLRuntime();
		switch (runtime)
		{
			case GF: return m_gfMng.get().getContext(objPath).getOFMLContext();
			case JRT: return m_jrtMng.get().getContext(objPath).getOFMLContext();
			default: throw new AssertionError(runtime);
		}
	}
	
	public DispRef<? extends IOFMLContext> newPrivateContext()
	throws DataRegistrationException, OFMLException
	{
		final DispRef<? extends IGFContext> gfCtx = m_gfMng.get().newPrivateContext();
		// disposing the returned reference releases the underlying GF context
		return new DispRef<IOFMLContext>(gfCtx.get().getOFMLContext())
		{
			public void dispose() { gfCtx.dispose(); }
		};
	}
	
	/**
	 * Planning contexts exist only on the GF side.
	 */
	public boolean hasPlanningContext()
	{
		return m_gfMng.get().hasPlanningContext();
	}
	
	public IOFMLContext getPlanningContext()
	throws OperationNotSupportedException
	{
		return m_gfMng.get().getPlanningContext().getOFMLContext();
	}

	/**
	 * The context is found through the path's runtime first, and the interface is then looked up
	 * in that context with the same path.
	 */
	@Override
	public <T> T getInterface(Class<T> iface, ObjectPath objPath) 
	throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
	{
		OFMLRuntime runtime = objPath.getOFMLRuntime();
		switch (runtime)
		{
			case GF:			
				return m_gfMng.get().getContext(objPath).getOFMLContext().getInterface(iface, objPath);
			
			case JRT: 			
				return m_jrtMng.get().getContext(objPath).getOFMLContext().getInterface(iface, objPath);
			
			default: throw new AssertionError(runtime);
		}
	}
	
	@Override
	public <T> T tryGetInterface(Class<T> iface, ObjectPath objPath)
	throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
	{
		OFMLRuntime runtime = objPath.getOFMLRuntime();
		switch (runtime)
		{
			case GF:
				return m_gfMng.get().getContext(objPath).
					getOFMLContext().tryGetInterface(iface, objPath);
				
			case JRT:
				return m_jrtMng.get().getContext(objPath).
					getOFMLContext().tryGetInterface(iface, objPath);
					
			default: throw new AssertionError(runtime);
		}
	}
	
	public void setDefaultCurrencyProvider(IDefaultCurrency defCyProv)
	{
		// After disposal, clearing with null is accepted silently, while setting a provider
		// throws.
		if (m_disposed)
		{
			if (defCyProv != null)
				throw new ObjectDisposedException(this);
			return;
		}
		m_defCyProv = defCyProv;
	}
	
	public IDefaultCurrency getDefaultCurrencyProvider()
	{
		return m_defCyProv;
	}
	
	public IDefaultArticleInfo getArticleInfo(ICatalogNode catNode)
	throws DataRegistrationException, DatabaseException, OFMLException
	{
		// A new ArticleInfo is built on each call; nothing is cached here.
		return new ArticleInfo(m_project, this, catNode);
	}

	public ISimpleArticleInfo getArticleInfo(CatalogId catId, PackageId pkgId, String artNr)
	throws PackageNotFoundException
	{
		return new SimpleArticleInfo(m_project, this, catId, pkgId, artNr);
	}
	
	public void delete(ObjectPath objPath, DCCMode mode)
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void startDebugging(DebugSettings settings) 
	throws OperationNotSupportedException
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (settings == null)
			throw new NullArgumentException("debugSettings");
		
		// Two gates: the debugging property must be true, and output device "file" also needs the
		// file I/O property. For example, device "file" with file I/O off throws, and the previous
		// settings stay in place. Settings are stored and passed on only after both checks pass.
		if (!Funcs.isPropertyTrue(this.getSession().getApplication(), 
		"egr.eai.gf.cobra.enable_ofml_debugging"))
			throw new OperationNotSupportedException(getClass(), "startDebugging", 
				"OFML debugging not enabled");
		if (settings.getOutputDevice().equals("file") && !Funcs.isPropertyTrue(
		this.getSession().getApplication(), "egr.eai.gf.cobra.enable_file_io"))
			throw new OperationNotSupportedException(getClass(), "startDebugging", 
				"output device 'file' not allowed with file I/O disabled");
		
		m_debugSettings = settings;
		m_gfMng.get().setDebugSettings(settings);
	}

	@Override
	public void stopDebugging() 
	{
		if (m_disposed)
			throw new ObjectDisposedException(this);
		// Clears the local copy and the GF manager's settings together.
		m_debugSettings = null;
		m_gfMng.get().setDebugSettings(null);		
	}

	@Override
	public DebugSettings getDebugSettings() 
	{
		return m_debugSettings;
	}
	
	/**
	 * Writes the debug settings, if any, then the OAP state as an "oapManager" child; readState
	 * looks for the same element names.
	 */
	public void writeState(IXMLWriter writer, String elementName) 
	throws IOException
	{
		writer.startElement(elementName, ElementFormat.MultiLine);
		writeDebugSettings(writer);
		m_oapMng.get().writeState(writer, "oapManager");
		writer.endElement();
	}
	
	public void readState(XMLStreamReader reader) 
	throws XMLStreamException, XMLSchemaException
	{
		String name;
		// Reads the children of the current element until none are left, in any order. Unknown
		// children are skipped, and a missing child leaves the current state unchanged.
		while ((name = XML.readNextStartElementTag(reader)) != null)
		{
			switch (name)
			{
				case "ofmlDebugSettings": m_debugSettings = readDebugSettings(reader); break;
				case "oapManager": m_oapMng.get().readState(reader); break;
				default: XML.skipElement(reader); break;
			}
		}
	}
	
	private ISession getSession()
	{
		return m_project.getSession();
	}
	
	private void writeDebugSettings(IXMLWriter writer) throws IOException
	{
		// Without settings no element is written, so a later readState keeps whatever
		// m_debugSettings holds.
		DebugSettings debug = m_debugSettings;
		if (debug == null)
			return;
		
		writer.startElement("ofmlDebugSettings", ElementFormat.MultiLine);
		writer.attribute("traceLevel", debug.getTraceLevel());
		writer.attribute("detailLevel", debug.getDetailLevel());
		writer.attribute("outputDevice", debug.getOutputDevice());
		
		writer.startElement("debugModes", ElementFormat.MultiLine);
		for (Symbol mode : debug.getDebugModes())
		{
			writer.startElement("debugMode", ElementFormat.SingleLine);
			writer.attribute("value", mode.toString());
			writer.endElement();
		}
		writer.endElement();

		writer.startElement("debugClasses", ElementFormat.MultiLine);
		// The exclude attribute is written only when true; readDebugSettings defaults it to false.
		if (debug.getExcludeClasses())
			writer.attribute("exclude", true);
		for (String clazz : debug.getDebugClasses())
		{
			writer.startElement("debugClass", ElementFormat.SingleLine);
			writer.attribute("value", clazz);
			writer.endElement();
		}		
		writer.endElement();
		
		writer.endElement();
	}
	
	private DebugSettings readDebugSettings(XMLStreamReader reader) 
	throws XMLStreamException, XMLSchemaException
	{
		// Attributes are read before the child loop because the loop moves the reader past the
		// start tag.
		int traceLevel = XML.getIntegerAttribute(reader, "traceLevel");
		int detailLevel = XML.getIntegerAttribute(reader, "detailLevel");
		String outputDevice = XML.getAttribute(reader, "outputDevice");
		List<Symbol> modes = null;
		List<String> classes = null;
		boolean excludeClasses = false;
		
		String name;
		while ((name = XML.readNextStartElementTag(reader)) != null)
		{
			switch (name)
			{
				case "debugModes": modes = readDebugModes(reader); break;
				case "debugClasses":
					excludeClasses = XML.getBooleanAttribute(reader, "exclude", false);
					classes = readDebugClasses(reader);
					break;
				default: XML.skipElement(reader); break;
			}
		}
		
		// Both child lists are required even when empty: an empty <debugModes/> yields an empty
		// list, not null.
		if (modes == null)
			throw XML.newSchemaException(reader, "<debugModes> missing");
		if (classes == null)
			throw XML.newSchemaException(reader, "<debugClasses> missing");
		
		// An ArgumentException from the DebugSettings constructor is reported as a schema error at
		// the reader's position.
		try
		{
			return new DebugSettings(modes, traceLevel, detailLevel, 
				outputDevice, classes, excludeClasses);
		}
		catch (ArgumentException e)
		{
			throw XML.newSchemaException(reader, e, "invalid <ofmlDebugSettings>");
		}
	}

	private List<Symbol> readDebugModes(XMLStreamReader reader) 
	throws XMLStreamException, XMLSchemaException
	{
		ArrayList<Symbol> modes = new ArrayList<>();
		String name;
		while ((name = XML.readNextStartElementTag(reader)) != null)
		{
			// Other children are ignored. skipElement runs for every child, matched ones included,
			// to move past its end.
			if (name.equals("debugMode"))
				modes.add(new Symbol(XML.getAttribute(reader, "value")));
			XML.skipElement(reader);
		}
		return modes;
	}
	
	private List<String> readDebugClasses(XMLStreamReader reader)
	throws XMLStreamException, XMLSchemaException
	{
		ArrayList<String> classes = new ArrayList<>();
		String name;
		while ((name = XML.readNextStartElementTag(reader)) != null)
		{
			if (name.equals("debugClass"))
				classes.add(XML.getAttribute(reader, "value"));
			XML.skipElement(reader);
		}
		return classes;
	}
	
	/**
	 * Creates managers wrapped in a DispRef whose disposal calls the private dispose().
	 */
	public static final class Factory extends OFMLManagerFactory
	{
		public Factory()
		{
		}
		
		@Override
		protected DispRef<IOFMLManager> _newInstance(IProject project, IPackageManager pkgManager,
		IOFMLDatabaseManager ofmlDbManager, IOCDProductDbManager ocdDbManager, 
		IOAMDatabaseManager oamDbManager, IOFMLPriceProfileManager pprManager)
		{
			return DispRef.wrap(new OFMLManager(project, pkgManager, ofmlDbManager,
				ocdDbManager, oamDbManager, pprManager), OFMLManager::dispose);
		}
	}
}
