/*
 * Holds a GDR map as an immutable, insertion-ordered Map from GDRValue to GDRValue. Every read is
 * delegated to an internal copy, and every mutator is rejected. Equality and hash follow
 * java.util.Map, so order does not matter there, even though iteration and encoding keep it.
 * Encoding writes a map with a count whose entries are key then value, each value encoding itself
 * in turn.
 */
package egr.generic.gdr;

import egr.generic.Immutable;
import egr.generic.ImmutableCollection;
import egr.generic.ImmutableMap;
import egr.generic.ImmutableSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a GDR map from {@link GDRValue} keys to {@link GDRValue} values.<br>
 * <br>
 * A GDR map is immutable and keeps the order of its entries as they were given (as decoded), so a
 * map object can be treated as a Java {@code Map} with the same methods, except that no
 * modification is allowed.
 */
public final class GDRMap extends GDRComposite implements ImmutableMap<GDRValue, GDRValue> {

	private static final long serialVersionUID = 2315170930484523866L;

	/**
	 * Keys and values are GDRValues. A GDR null is a value whose isNull() is true, never a Java
	 * null.
	 */
	private final ImmutableMap<GDRValue, GDRValue> m_value;

	/**
	 * Creates a new immutable {@code GDRMap} holding a shallow copy of a {@link Map}, in its
	 * iteration order. The new object does not keep a reference to the argument map.
	 *
	 * @param map The map contents.
	 */
	public GDRMap(Map<GDRValue, GDRValue> map) {
		// Checked only when assertions are enabled; without them no check for nulls happens here.
		assert map.entrySet().stream().allMatch(e -> e.getKey() != null && e.getValue() != null);
		// Copying into a LinkedHashMap first fixes the argument's iteration order before the
		// immutable copy is made, whatever map type was passed.
		m_value = Immutable.copyMap(new LinkedHashMap<>(map));
	}

	@Override
	public boolean equals(Object obj) {
		// As for Map: equal to any map with the same entries, whatever their order.
		if (obj instanceof GDRMap map) {
			// Two GDRMaps compare their inner maps directly; any other object is handed to the
			// inner map's equals.
			return m_value.equals(map.m_value);
		}
		return m_value.equals(obj);
	}

	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	@Override
	public Type getType() {
		return Type.Map;
	}

	@Override
	public boolean isMap() {
		return true;
	}

	@Override
	public GDRMap asMap() {
		return this;
	}

	@Override
	public int size() {
		return m_value.size();
	}

	@Override
	public boolean isEmpty() {
		return m_value.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return m_value.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return m_value.containsValue(value);
	}

	@Override
	public GDRValue get(Object key) {
		return m_value.get(key);
	}

	/**
	 * Gets the value of a string key.
	 *
	 * @param key The key.
	 * @return The value, or {@code null} if the map holds no such key.
	 */
	public GDRValue get(String key) {
		// A String argument binds here rather than to get(Object) by overload resolution, and is
		// wrapped with GDRString.of to match the GDRValue keys.
		return m_value.get(GDRString.of(key));
	}

	@Override
	public GDRValue put(GDRValue key, GDRValue value) {
		// Every mutator throws UnsupportedOperationException, so the contents fixed in the
		// constructor never change.
		throw new UnsupportedOperationException();
	}

	@Override
	public GDRValue remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll(Map<? extends GDRValue, ? extends GDRValue> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ImmutableSet<GDRValue> keySet() {
		return m_value.keySet();
	}

	@Override
	public ImmutableCollection<GDRValue> values() {
		return m_value.values();
	}

	@Override
	public ImmutableSet<Map.Entry<GDRValue, GDRValue>> entrySet() {
		return m_value.entrySet();
	}

	/**
	 * Encodes the entries of this map, key before value, as a map of definite length.
	 */
	@Override
	void encode(GDREncoder encoder) throws GDREncodingException {
		// The size is known, so the count is written up front and a decoder sees a map with a
		// count.
		encoder.beginOfMap(m_value.size());
		for (Map.Entry<GDRValue, GDRValue> e : m_value.entrySet()) {
			// Key before value for each entry, in insertion order, so decoding the result gives
			// the same order back.
			e.getKey().encode(encoder);
			e.getValue().encode(encoder);
		}
		encoder.endOfMap();
	}
}
