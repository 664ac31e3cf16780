/*
 * Exposes one JRT context through IOFMLContext. Package queries go to the GF context cached at
 * construction, and object access turns an ObjectPath into a wrapper object. getInterface resolves
 * the path to a runtime object, picks a constructor from a static table keyed by the requested
 * interface, builds the wrapper, runs its initialize(true) check and casts it. The planning and
 * configuration getters all target the scene object that JRTManager creates under
 * CONFIGURATION_NAME.
 */
package egr.eai.impl.jrt;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.gf.IGFContext;
import egr.eai.gf.afml.Primitive;
import egr.eai.jrt.JRTReflectionException;
import egr.eai.ofml.CreateObjectArguments;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.MObject;
import egr.eai.ofml.oi.MigratableArticleException;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.UnknownArticleException;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class JRTOFMLContext implements IOFMLContext {

	/**
	 * Maps the interface a caller asks for to the constructor of its wrapper; filled once in the
	 * static initializer and only read afterwards.
	 */
	private static final HashMap<Class<?>, ObjectFactory<?>> s_interfaceImplementations;
	static {
		HashMap<Class<?>, ObjectFactory<?>> map = new HashMap<>();
		// Primitive and MObject both yield a plain JRTMObject, so the two requests differ only in
		// the cast performed by getInterface.
		map.put(Primitive.class, JRTMObject::new);
		map.put(MObject.class, JRTMObject::new);
		map.put(Base.class, JRTBase::new);
		map.put(Planning.class, JRTPlanning::new);
		s_interfaceImplementations = map;
	}

	private final ISession m_session;
	private final JRTManager m_jrtMng;
	private final JRTContext m_jrtCtx;
	private final IGFContext m_gfCtx;

	/**
	 * The arguments are checked only by assertions, so with assertions off a null jrtCtx fails at
	 * the getGFContext call below.
	 */
	JRTOFMLContext(ISession session, JRTManager jrtMng, JRTContext jrtCtx) {
		assert session != null;
		assert jrtMng != null;
		assert jrtCtx != null;

		m_session = session;
		m_jrtMng = jrtMng;
		m_jrtCtx = jrtCtx;
		m_gfCtx = jrtCtx.getGFContext();
	}

	/**
	 * Matches the (context, runtime object) constructors of the wrapper classes, so the table can
	 * hold constructor references.
	 */
	private interface ObjectFactory<T extends JRTMObject> {
		T newObject(JRTContext ctx, Object oiObj);
	}

	////////////////////////////////////////////////////////////////////////////////
	// BASICS
	////////////////////////////////////////////////////////////////////////////////

	public String getContextId() {
		return m_jrtCtx.getContextId();
	}

	public IGFContext _getGFContext() {
		return null;
	}

	public boolean isPlanningContext() {
		return false;
	}

	public Collection<PackageId> getRegisteredPackages() {
		// Package queries are answered by the GF context captured in the constructor.
		return m_gfCtx.getRegisteredPackages();
	}

	public PackageId resolvePartialPackageId(PackageId pid) throws PackageNotFoundException {
		return m_gfCtx.resolvePartialPackageId(pid);
	}

	/**
	 * Every planning and configuration getter ends in getConfiguration(Class), so all of them look
	 * up the same configuration object.
	 */
	public Planning getPlanning() throws ObjectNotFoundException, NoSuchInterfaceException, JRTReflectionException {
		return this.getConfiguration(Planning.class);
	}

	public <T extends Planning> T getPlanning(Class<T> itfCls) throws ObjectNotFoundException, NoSuchInterfaceException, JRTReflectionException {
		return this.getConfiguration(itfCls);
	}

	public Planning getConfiguration() throws ObjectNotFoundException, NoSuchInterfaceException, JRTReflectionException {
		return this.getConfiguration(Planning.class);
	}

	public <T extends Planning> T getConfiguration(Class<T> itfCls) throws ObjectNotFoundException, NoSuchInterfaceException, JRTReflectionException {
		// Builds the absolute path (context ID, "c"); for a context "jrt@7" this names the scene
		// object "c" created by JRTManager.createNewConfigurationContext.
		ObjectPath p = new ObjectPath(m_jrtCtx.getContextId(), JRTManager.CONFIGURATION_NAME);
		return this.getInterface(itfCls, p);
	}

	public <T> T getInterface(Class<T> itfCls, ObjectPath obj) throws ObjectNotFoundException, NoSuchInterfaceException, JRTReflectionException {
		if (itfCls == null)
			throw new NullArgumentException("itfCls");
		if (obj == null)
			throw new NullArgumentException("path");

		JRTContext ctx = m_jrtCtx;
		// The object is resolved before the table lookup, so a missing object is reported as
		// ObjectNotFoundException even when the interface is also unknown.
		Object oiObj = ctx.getOFMLObject(obj);
		if (oiObj == null)
			throw new ObjectNotFoundException(obj);

		// The lookup is by exact class, so an interface that is not a key ends in
		// IllegalArgumentException; this includes a Planning subtype passed to getPlanning(Class).
		ObjectFactory<?> impCls = s_interfaceImplementations.get(itfCls);
		if (impCls == null)
			throw new IllegalArgumentException("itfCls: unknown interface: " + itfCls.getName());

		JRTMObject instance = impCls.newObject(ctx, oiObj);
		// initialize(true) lets the wrapper check the runtime object; for Planning, JRTPlanning
		// throws NoSuchInterfaceException unless the object is an OiScene.
		instance.initialize(true);
		return itfCls.cast(instance);
	}

	public <T> T tryGetInterface(Class<T> itfCls, ObjectPath obj) throws ObjectNotFoundException, OFMLException {
		throw new UnsupportedOperationException();
	}

	public boolean objectExists(ObjectPath obj) throws OFMLRuntimeError {
		throw new UnsupportedOperationException();
	}

	public ObjectPath createObject(CreateObjectArguments args) throws ArgumentException, DataRegistrationException, NoInsertPositionFoundException, MigratableArticleException, UnknownArticleException, OFMLException {
		throw new UnsupportedOperationException();
	}

	public void destroyObject(ObjectPath obj) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	public void setProperties(ObjectPath path, List<Pair<String, GDRValue>> propVals) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	////////////////////////////////////////////////////////////////////////////////
	// OFML
	////////////////////////////////////////////////////////////////////////////////

	public PriceProfileInformation getOFMLPriceProfileInformation(String articleCode, String articleTypeNo) {
		throw new UnsupportedOperationException();
	}

	public String getStringResource(ObjectPath path, String id) {
		throw new UnsupportedOperationException();
	}

}
