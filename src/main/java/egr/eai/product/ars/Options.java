/*
 * Typed, extra rendering options. Keys are fixed singleton instances, each carrying a numeric id
 * and knowing how to check, cast and hash its value type. Values live in an identity map keyed by
 * these instances. The checksum sorts entries by key id, so it does not depend on map order.
 */
package egr.eai.product.ars;

import egr.epr.Checksum;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public final class Options {

	/**
	 * The id orders entries for the checksum, and it must be unique among keys. The type checks
	 * and casts let an untyped map give back typed values.
	 */
	public static abstract class Key<T> {

		private final int m_id;

		Key(final int id) {
			m_id = id;
		}

		int getId() {
			return m_id;
		}

		abstract boolean isInstance(Object value);

		abstract T cast(Object value);

		abstract void update(Checksum cksum, Object value);

		/**
		 * Writes only the key id; the typed overloads call this before writing their value.
		 */
		final void update(final Checksum cksum) {
			cksum.updateInt32(m_id);
		}

	}

	private static final class StringKey extends Key<String> {

		StringKey(final int id) {
			super(id);
		}

		@Override
		boolean isInstance(final Object value) {
			return value instanceof String;
		}

		@Override
		String cast(final Object value) {
			return (String)value;
		}

		/**
		 * Writes the id, then the string as UTF-8.
		 */
		@Override
		void update(final Checksum cksum, final Object value) {
			update(cksum);
			cksum.updateUTF8((String)value);
		}

	}

	private static final class PathKey extends Key<Path> {

		PathKey(final int id) {
			super(id);
		}

		@Override
		boolean isInstance(final Object value) {
			return value instanceof Path;
		}

		@Override
		Path cast(final Object value) {
			return (Path)value;
		}

		/**
		 * Writes the id, then the path's toString as UTF-8, so the checksum follows the path text
		 * exactly as written.
		 */
		@Override
		void update(final Checksum cksum, final Object value) {
			update(cksum);
			cksum.updateUTF8(((Path)value).toString());
		}

	}

	/**
	 * Ids 0 and 1 set the checksum order: SHADOW_MAP is always hashed before REFLECTION_MAP when
	 * both are present.
	 */
	public static final Key<Path> SHADOW_MAP = new PathKey(0);

	public static final Key<Path> REFLECTION_MAP = new PathKey(1);

	/**
	 * The caller's map is kept as is, not copied. Lookups match by key instance, not by equals.
	 */
	private final IdentityHashMap<Key<?>, Object> m_values;

	public Options(final IdentityHashMap<Key<?>, Object> values) {
		// The value-type check runs only when assertions are enabled; otherwise a wrong type shows
		// up later as a ClassCastException in get.
		assert values.entrySet().stream().allMatch(entry -> entry.getKey().isInstance(entry.getValue()));
		m_values = values;
	}

	/**
	 * An absent key makes the map return null, and the cast passes null through, so get returns
	 * null. Use containsKey to tell a missing key from a stored null.
	 */
	public <T> T get(final Key<T> key) {
		return key.cast(m_values.get(key));
	}

	@SuppressWarnings("unlikely-arg-type")
	public boolean containsKey(final Key<?> key) {
		return m_values.containsKey(key);
	}

	public void update(final Checksum cksum) {
		cksum.updateInt32(m_values.size());
		// sort by key id so the checksum does not depend on the map's iteration order
		final ArrayList<Map.Entry<Key<?>, Object>> list = new ArrayList<>(m_values.entrySet());
		list.sort((entry1, entry2) -> Integer.compare(entry1.getKey().getId(), entry2.getKey().getId()));
		for (final Map.Entry<Key<?>, Object> entry : list) {
			entry.getKey().update(cksum, entry.getValue());
		}
	}

}
