package egr.generic.gdr.convert;

import egr.generic.Immutable;

import java.lang.reflect.Type;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * A {@link TypeInfo} that holds type information for MAP type specified by a
 * Java {@link Map} type.
 * 
 * @param <K> is the type of keys maintained by the map type specified by this
 *            info
 * @param <V> is the type of mapped values of the map type specified by this
 *            info
 */
final class MapTypeInfo<K, V> extends TypeInfo<Map<K, V>> {

	private final Class<?> m_implClass;
	private final TypeInfo<K> m_keyTypeInfo;
	private final TypeInfo<V> m_valueTypeInfo;

	MapTypeInfo(Type type, TypeInfo<K> keyTypeInfo, TypeInfo<V> valueTypeInfo) throws GDCException {
		// Map.class is passed as the raw type whatever the declared class; m_implClass keeps the
		// declared class so equals can tell implementations apart.
		super(type, getMapType());

		// Keys and values must be reference types, since a Map cannot hold primitives.
		assert !keyTypeInfo.isPrimitive();
		assert !valueTypeInfo.isPrimitive();

		final var rawType = Util.getRawType(type);

		if (SortedMap.class.isAssignableFrom(rawType)) {
			// NavigableMap is subinterface of SortedMap
			if (rawType.getTypeParameters().length != 0 && !Comparable.class.isAssignableFrom(keyTypeInfo.getRawType())) {
				throw new GDCException("key type of %s must be comparable", type.getTypeName());
			}
		}

		m_implClass = rawType;
		m_keyTypeInfo = keyTypeInfo;
		m_valueTypeInfo = valueTypeInfo;
	}

	@SuppressWarnings("unchecked")
	private static <K, V> Class<Map<K, V>> getMapType() {
		// The double cast is needed because Class<Map> cannot be cast directly to a parameterized
		// Class.
		return (Class<Map<K, V>>) (Class<?>) Map.class;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof MapTypeInfo<?, ?> info //
			&& (m_implClass == info.m_implClass //
				&& m_keyTypeInfo.equals(info.m_keyTypeInfo) //
				&& m_valueTypeInfo.equals(info.m_valueTypeInfo));
	}

	@Override
	public int hashCode() {
		int result = 7;
		result = 67 * result + m_implClass.hashCode();
		result = 67 * result + m_keyTypeInfo.hashCode();
		result = 67 * result + m_valueTypeInfo.hashCode();
		return result;
	}

	@Override
	public boolean isAutoCloseable() {
		// Only values decide closeability, matching MapType.autoClose, which never closes keys.
		return m_valueTypeInfo.isAutoCloseable();
	}

	TypeInfo<K> getKeyTypeInfo() {
		return m_keyTypeInfo;
	}

	TypeInfo<V> getValueTypeInfo() {
		return m_valueTypeInfo;
	}

	@Override
	Map<K, V> parseDefaultValue(String defaultValue) throws GDCException {
		CharacterIterator iter = new StringCharacterIterator(defaultValue);

		// Accepts only an empty pair of braces, with optional whitespace anywhere, e.g. " { } ".
		// Any other text, including a non-empty map, is rejected.
		if (Util.skipWhitespace(iter) == '{' && Util.skipWhitespace(iter, iter.next()) == '}' && Util.skipWhitespace(iter, iter.next()) == CharacterIterator.DONE) {
			return Immutable.emptyMap();
		}
		throw new GDCException("'%s' is not a valid default value for type %s", defaultValue, getTypeName());
	}

	@Override
	Datatype<Map<K, V>> newDatatype(GDCContext.Builder context) throws GDCException {
		return new MapType<K, V>(this);
	}
}
