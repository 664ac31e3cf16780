/*
 * Converts Java Map values to and from the GDR map encoding. The constructor checks the Java map
 * type against its key and value infos and picks a factory: a standard implementation for the
 * common map interfaces, or the class's no-argument constructor for anything else.
 * resolveReferencedTypes must run before getSignature, autoClose, encode or decode, because they
 * all use the key and value datatypes it sets. Decoding fills a fresh map from the factory one
 * entry at a time and, for ImmutableMap, replaces it with an immutable copy at the end.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.TypeDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

/**
 * An implementation of MAP dynamic type.
 * 
 * @param <K> is the type of keys maintained by this map
 * @param <V> is the type of mapped values
 */
final class MapType<K, V> extends TemplateType<Map<K, V>> {

	/**
	 * A {@link Map} factory.
	 * 
	 * @param <K> is the type of keys maintained by the map
	 * @param <V> is the type of mapped values
	 */
	@FunctionalInterface
	private interface Factory<K, V> {

		/**
		 * Returns a new instance of {@link Map} associated with the factory.
		 * 
		 * @return a new {@link Map}
		 * @throws GDCInstantiationException if the map cannot be instantiated
		 */
		Map<K, V> newInstance() throws GDCInstantiationException;
	}

	private final MapTypeInfo<K, V> m_mapTypeInfo;
	private final TypeInfo<K> m_keyTypeInfo;
	private final TypeInfo<V> m_valueTypeInfo;
	private final Class<? extends Map<K, V>> m_mapClass;
	private final boolean m_immutable;
	private final Factory<K, V> m_factory;

	/**
	 * Null until resolveReferencedTypes assigns them from the context, and every codec method
	 * below dereferences them.
	 */
	private Datatype<K> m_keyType;
	private Datatype<V> m_valueType;

	@SuppressWarnings("unchecked")
	MapType(MapTypeInfo<K, V> mapTypeInfo) throws GDCException {
		super(mapTypeInfo);

		var keyTypeInfo = mapTypeInfo.getKeyTypeInfo();
		var valueTypeInfo = mapTypeInfo.getValueTypeInfo();

		m_mapTypeInfo = mapTypeInfo;
		m_keyTypeInfo = keyTypeInfo;
		m_valueTypeInfo = valueTypeInfo;

		final var type = mapTypeInfo.getType();
		final var rawType = Util.getRawType(type);
		final var typeArgs = Util.resolveTypeVars(Immutable.emptyMap(), type, Map.class);

		// Resolving type variables against Map must give exactly the key and value types of the
		// infos; for a type declared as HashMap<String, Integer>, the check expects typeArgs to be
		// [String, Integer].
		if (typeArgs == null || typeArgs.length != 2 || !typeArgs[0].equals(keyTypeInfo.getType()) || !typeArgs[1].equals(valueTypeInfo.getType())) {
			throw new AssertionError(type);
		}

		final var impl = rawType;

		m_mapClass = (Class<? extends Map<K, V>>) impl;

		boolean immutable = false;
		Factory<K, V> factory;

		// Interfaces cannot be instantiated, so each known interface maps to a concrete class. A
		// plain Map gets a LinkedHashMap, which keeps decoded entries in the order they were read.
		if (rawType == Map.class) {
			factory = () -> new LinkedHashMap<K, V>();
		}
		else if (rawType == ImmutableMap.class) {
			factory = () -> new LinkedHashMap<K, V>();
			// The map is built mutable so decode can fill it. The flag then makes decode and
			// copyDefaultValue hand out immutable maps instead.
			immutable = true;
		}
		else if (rawType == SortedMap.class || rawType == NavigableMap.class) {
			factory = () -> new TreeMap<K, V>();
		}
		else if (rawType == ConcurrentMap.class) {
			factory = () -> new ConcurrentHashMap<K, V>();
		}
		else if (rawType == ConcurrentNavigableMap.class) {
			factory = () -> new ConcurrentSkipListMap<K, V>();
		}
		else {
			Constructor<?> constructor;
			try {
				// Any other class needs a no-argument constructor. Looking it up here reports a
				// missing constructor when the type is built, not on first decode.
				constructor = impl.getDeclaredConstructor();
			}
			catch (ReflectiveOperationException ex) {
				throw new GDCException(ex, "class %s has no default constructor", impl.getName());
			}
			// Allows a non-public constructor to be invoked.
			constructor.setAccessible(true);
			var ctor = constructor;
			factory = () -> {
				try {
					return (Map<K, V>) ctor.newInstance();
				}
				catch (ReflectiveOperationException ex) {
					// A reflective failure surfaces during decode or copyDefaultValue as
					// GDCInstantiationException.
					throw new GDCInstantiationException(ex, "failed to instantiate %s", impl.getName());
				}
			};
		}
		m_factory = factory;
		m_immutable = immutable;
	}

	@Override
	public Map<K, V> cast(Object value) {
		// Class.cast lets null through and throws ClassCastException for a value that is not an
		// instance of the declared map class.
		return m_mapClass.cast(value);
	}

	@Override
	public String getSignature(Predicate<TypeDefinition> visit) {
		return "Map<" + m_keyType.getSignature(visit) + ", " + m_valueType.getSignature(visit) + ">";
	}

	@Override
	public void autoClose(Map<K, V> map) throws Exception {
		// Only values are closed; keys are left alone.
		final Iterator<V> iter = map.values().iterator();
		try {
			while (iter.hasNext()) {
				m_valueType.autoClose(iter.next());
			}
		}
		catch (Throwable ex) {
			// close the remaining values, collecting further failures
			while (iter.hasNext()) {
				try {
					m_valueType.autoClose(iter.next());
				}
				catch (Throwable ex2) {
					ex.addSuppressed(ex2);
				}
			}
			// The first failure is the one rethrown, carrying any later ones as suppressed
			// exceptions.
			throw ex;
		}
	}

	@Override
	public void encode(GDREncoder encoder, Map<K, V> map) throws GDREncodingException {
		encoder.encodeMap(map, m_keyType, m_valueType);
	}

	@Override
	public Map<K, V> decode(GDRDecoder decoder) throws GDRDecodingException {
		var map = m_factory.newInstance();
		var keyType = m_keyType;
		var valueType = m_valueType;
		decoder.beginOfMap();
		while (!decoder.tryEndOfMap()) {
			// Java evaluates arguments left to right, so each key is read before its value. A
			// repeated key keeps the last value read.
			map.put(keyType.decode(decoder), valueType.decode(decoder));
		}
		if (m_immutable) {
			// Entries are first collected in the mutable LinkedHashMap, then passed to
			// Immutable.copyMap.
			map = Immutable.copyMap(map);
		}
		return map;
	}

	@Override
	Map<K, V> copyDefaultValue(Map<K, V> defaultValue) throws GDCInstantiationException {
		// Only a non-null empty default is accepted. Mutable map types get a fresh map from the
		// factory on each call, and immutable ones get Immutable.emptyMap.
		if (defaultValue == null || !defaultValue.isEmpty()) {
			throw new IllegalArgumentException("invalid default value");
		}
		return m_immutable ? Immutable.emptyMap() : m_factory.newInstance();
	}

	@Override
	void resolveReferencedTypes(GDCContext.Builder context) throws GDCException {
		m_keyType = context.getOrAddTypeImpl(m_keyTypeInfo);
		m_valueType = context.getOrAddTypeImpl(m_valueTypeInfo);
	}
}
