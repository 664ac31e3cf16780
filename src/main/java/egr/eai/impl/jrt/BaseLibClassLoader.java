/*
 * Loads the OFML base library from the given jars with the platform class loader as parent, and
 * holds the converters used to encode call arguments and decode results. The constructor registers
 * each converter as both encoder and decoder for its type. getEncoder resolves a value's class by
 * exact match, then the superclass chain, then implemented interfaces, and caches what it finds
 * under the queried class. getDecoder answers exact types only. getMethod accepts only types that
 * descend from a class defined by this loader and hands the lookup to the method cache.
 */
package egr.eai.impl.jrt;

import egr.eai.impl.jrt.convert.JRTConverter;
import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IJRTConverter;
import egr.eai.jrt.IJRTDecoder;
import egr.eai.jrt.IJRTEncoder;
import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.jrt.JRTMethodNotFoundException;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class BaseLibClassLoader extends OFMLClassLoader
							   implements IBaseLibClassLoader {

	//--------------------------------------------------------------------------------------------------------------------
	//	private data
	//--------------------------------------------------------------------------------------------------------------------

	private final MethodCache m_methodCache = new MethodCache();
	/**
	 * Both maps are keyed by class. After construction, m_encMap also gains entries for queried
	 * classes that were resolved through a superclass or an interface, so later lookups of the
	 * same class hit directly.
	 */
	private final ConcurrentHashMap<Class<?>, IJRTEncoder<?>> m_encMap = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Class<?>, IJRTDecoder<?>> m_decMap = new ConcurrentHashMap<>();


	//====================================================================================================================
	//	constructor
	//====================================================================================================================

	BaseLibClassLoader(List<Path> depJarUrls, UUID id) throws ClassNotFoundException {
		// Converters from getAllConverters are registered first and the OiObject converter last.
		// addConverter rejects a second converter for the same type, so construction fails with
		// IllegalStateException if getAllConverters already covers ofml.oi.OiObject.
		super(depJarUrls, ClassLoader.getPlatformClassLoader(), id);

		//--- add converters 
		for (final JRTConverter conv : JRTConverter.getAllConverters(this))
			this.addConverter(conv);

		//--- add MOBject
		this.addConverter(new MObjectConverter(this.getJavaClassLoader().loadClass("ofml.oi.OiObject")));
	}

    public IOFMLClassLoader getParentLoader() {
    	return null; // no OFML parent loader, the platform class loader is the parent
    }


	//====================================================================================================================
	//	public IBaseLibClassLoader methods
	//====================================================================================================================

	@Override
    public Method getMethod(Class<?> type, final String methodSig, Object... args) throws JRTMethodNotFoundException {
		
		//--- require an OFML base class
		final ClassLoader javaLoader = this.getJavaClassLoader();
		// Walks up from type until it finds a class defined by this loader's Java class loader. A
		// catalog class whose ancestor comes from the base library passes. A type with no such
		// ancestor is rejected, and so is any interface not defined here, because its superclass
		// is null.
		Class<?> base = type;
		while (base.getClassLoader() != javaLoader) {
			base = base.getSuperclass();
			if (base == null)
				throw new JRTMethodNotFoundException(
						"method '%s' not found in %s (no OFML base class)", methodSig, type);
		}

		// The lookup is made on the original type rather than on the base class found above.
		return m_methodCache.getMethod(type, methodSig, args);
	}

	@Override
	public IJRTEncoder<?> getEncoder(final Class<?> type) {
		// Refusing interfaces also means every key that getEncoder caches is a non-interface
		// class. As a result, findInterfaceEncoder only sees interface keys that came from
		// addConverter.
		if (type.isInterface())
			throw new IllegalArgumentException("type: must not be an interface");

		//--- try the exact type first
		@SuppressWarnings("unchecked")
		IJRTEncoder<?> enc = m_encMap.get(type);
		if (enc != null)
			return enc;

		//--- try all super classes next
		Class<?> sup = type;
		// Example: C extends B, and an encoder is registered for B. The loop checks B, finds it
		// and stores it under C, so the next getEncoder(C) returns at the exact lookup.
		while ((sup = sup.getSuperclass()) != null) {
			if ((enc = m_encMap.get(sup)) != null) {
				m_encMap.put(type, enc);
				return enc;
			}
		}

		//--- search all interfaces now
		if ((enc = this.findInterfaceEncoder(type)) != null) {
			m_encMap.put(type, enc);
			return enc;
		}

		// Unresolved classes are not cached, so each later call for them repeats the full search.
		return null;
	}

	@Override
	public <T> IJRTDecoder<T> getDecoder(Class<T> type) {
		// Only the exact type is looked up, with no superclass or interface fallback as in
		// getEncoder. Null means no decoder is registered for that class.
		@SuppressWarnings("unchecked")
		IJRTDecoder<T> dec = (IJRTDecoder<T>)m_decMap.get(type);
		return dec != null ? dec : null;
	}
	

	//====================================================================================================================
	//	private implementation
	//====================================================================================================================

	private void addConverter(final IJRTConverter<?> conv) {
		final Class<?> type = conv.getType();
		// One converter object serves both directions, so it is entered into both maps under its
		// own type. A duplicate type raises IllegalStateException; when the encoder map already
		// held it, the decoder map is left untouched.
		if (m_encMap.putIfAbsent(type, conv) != null)
			throw new IllegalStateException("alreayd have an encoder for " + type.getName());
		if (m_decMap.putIfAbsent(type, conv) != null)
			throw new IllegalStateException("alreayd have a decoder for " + type.getName());
	}

	/**
	 * Collects the most specific registered interfaces that type implements and returns an encoder
	 * only when exactly one remains. Example: encoders exist for I1 and for I2, where I2 extends
	 * I1, and type implements I2. Whichever key comes first, I1 is dropped or skipped and I2 alone
	 * is kept. With unrelated Ia and Ib both implemented, two remain and null is returned.
	 */
	private IJRTEncoder<?> findInterfaceEncoder(final Class<?> type) {

		//--- scan encoder collection for interfaces the passed type implements
		final ArrayList<IJRTEncoder<?>> encs = new ArrayList<>(4);
		Class<?> iface;
		for (final Map.Entry<Class<?>, IJRTEncoder<?>> pair : m_encMap.entrySet()) {
			iface = pair.getKey();
			if (iface.isInterface() &&
				iface.isAssignableFrom(type)) {

				//--- got one, check if it isn't already covered by the 
				//    collected list
				for (Iterator<IJRTEncoder<?>> eit = encs.iterator(); eit.hasNext(); ) {
					final IJRTEncoder<?> enc = eit.next();
					// The comparison uses the converter's own type, which equals the map key for
					// every interface entry because cached entries are stored only under
					// non-interface classes.
					if (enc.getType().isAssignableFrom(iface)) {
						//--- current interface overrides it
						eit.remove();
						continue;
					}
					if (iface.isAssignableFrom(enc.getType())) {
						// the listed interface overrides current one
						iface = null;
						break;
					}
				}

				//--- add new one?
				if (iface != null)
					encs.add(pair.getValue());
			}
		}

		//--- only an unambiguous match is returned
		return encs.size() == 1 ? encs.get(0) : null;
	}

}
