package egr.generic.gdr;

import egr.generic.GGlobalTimer;
import egr.generic.Immutable;
import egr.generic.Util;
import egr.generic.gdr.annotation.GDREnumValue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * A collection of data mapping symbolic names, numeric IDs, and enum constant values.<br>
 * <br> These maps are typically only necessary for enums that don't have the same values for their enum ordinal and
 * their enum GDR ID. To use custom names or IDs, the annotation {@link GDREnumValue} must be used on the enum
 * value.<br>
 * <br>
 * A value map itself is an immutable structure that can be shared by any number of threads.
 *
 * @param <E> The enum type maintained by the map.
 */
public abstract class EnumValueMap<E extends Enum<E>> {

	/**
	 * Type whose constants this map describes. Kept for the life of the map.
	 */
	private final Class<E> m_type;
	/**
	 * Constants in declaration order, as returned by getEnumConstants(), so the index of each
	 * constant equals its ordinal.
	 */
	private final E[] m_values;
	/**
	 * Tick of the last get() hit, compared with the cleanup cutoff. Volatile so that the cleanup
	 * thread sees stamps written by caller threads.
	 */
	private volatile int m_lastUseStamp;
	private static final Map<Class<? extends Enum<?>>, EnumValueMap<?>> s_maps;

	private EnumValueMap(Class<E> type, E[] values) {
		m_type = type;
		m_values = values;
		// A new map starts stamped with the current tick, so the next cleanup does not drop it at
		// once.
		m_lastUseStamp = s_timestamp;
	}

	/**
	 * Gets the name associated with an enum value.
	 *
	 * @param value The value; no null allowed.
	 * @return The name associated of the enum, usually based on its Java name, but potentially a custom name specified
	 * in its {@link GDREnumValue} annotation.
	 */
	public abstract String getName(E value);

	/**
	 * Gets the ID associated with an enum value.
	 *
	 * @param value The value; no null allowed.
	 * @return The ID associated of the enum, usually based on its internal ordinal value, but potentially a custom ID
	 * specified in its {@link GDREnumValue} annotation.
	 */
	public abstract int getId(E value);

	/**
	 * Gets the enum value associated with a name.
	 *
	 * @param name The name.
	 * @return The enum associated with the name, or {@code null} if no enum is associated with the name.
	 */
	public abstract E getValue(String name);

	/**
	 * Gets the enum value associated with an ID.
	 *
	 * @param id The ID.
	 * @return The enum associated with the ID, or {@code null} if no enum is associated with the ID.
	 */
	public abstract E getValue(int id);

	/**
	 * Gets all the values of the maintained enum class, converted to an array-backed list whose elements are derived
	 * by a name/ID conversion function.
	 *
	 * @param <T> The derived element type.
	 * @param conv The conversion function, which takes as parameters the enum's symbolic name and internal ID.
	 * @return An immutable array-backed list of instances of {@code T} obtained by applying {@code conv} to each
	 * enum value of the maintained type.
	 */
	public abstract <T> List<T> getValues(BiFunction<String, Integer, T> conv);

	/**
	 * Gets (or creates) and returns the map appropriate for a given enum type.
	 *
	 * @param <E> The enum type.
	 * @param type The enum type.
	 * @return A map appropriate for the enum class.
	 */
	public static <E extends Enum<E>> EnumValueMap<E> get(Class<E> type) {
		// Two threads may both miss and both build a map. putIfAbsent keeps the first one stored
		// and the loser adopts it, so every caller ends up with one shared instance.
		EnumValueMap<E> map = _get(type);
		if (map != null) {
			// Each hit refreshes the stamp, so maps in regular use survive cleanup.
			map.m_lastUseStamp = s_timestamp;
		} else {
			map = newMap(type);
			EnumValueMap<E> extant = _putIfAbsent(type, map);
			if (extant != null) {
				map = extant;
			}
		}
		return map;
	}

	protected final int size() {
		return m_values.length;
	}

	/**
	 * Out-of-range ids, negative ones included, yield null instead of throwing, as getValue(int)
	 * promises.
	 */
	protected final E get(int id) {
		try {
			return m_values[id];
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static <E extends Enum<E>> EnumValueMap<E> newMap(Class<E> type) {
		// Gather all the annotated enum values, if any.
		E[] values = type.getEnumConstants();
		// Stays null unless at least one constant carries the annotation. That null is what
		// selects SimpleEnumValueMap.
		GDREnumValue[] annos = null;
		try {
			for (E value : values) {
				// Enum constants are public static fields named after the constant, so getField
				// finds each one.
				Field field = type.getField(value.name());
				assert field.isEnumConstant();
				GDREnumValue anno = field.getAnnotation(GDREnumValue.class);
				if (anno != null) {
					if (annos == null) {
						annos = new GDREnumValue[values.length];
					}
					// Indexed by ordinal, in step with m_values. Unannotated constants leave null
					// slots.
					annos[value.ordinal()] = anno;
				}
			}
		}
		catch (NoSuchFieldException e) {
			// Should never happen.
			throw new AssertionError(e);
		}

		// If no annotations have been found, then a simple map suffices.
		if (annos == null) {
			return new SimpleEnumValueMap<>(type, values);
		}

		// Other wise, this is an enum with custom names and/or IDS.
		return new CustomEnumValueMap<>(type, values, annos);
	}

	private static <E extends Enum<E>> EnumValueMap<E> _get(Class<E> type) {
		@SuppressWarnings("unchecked")
		EnumValueMap<E> map = (EnumValueMap<E>) s_maps.get(type);
		return map;
	}

	private static <E extends Enum<E>> EnumValueMap<E> _putIfAbsent(Class<E> type, EnumValueMap<E> map) {
		@SuppressWarnings("unchecked")
		EnumValueMap<E> x = (EnumValueMap<E>) s_maps.putIfAbsent(type, map);
		return x;
	}

	private static void timerCallout() {
		// The timer fires every 4 s. The 0x0F mask starts a cleanup on every 16th tick, roughly
		// once a minute.
		int timestamp = ++s_timestamp;
		if ((timestamp & 0x0F) == 0) {
			// Cleanup runs on its own thread, so iterating the maps never holds up the timer.
			new Thread(() -> cleanup(timestamp), "gdr-enum-value-map-clenaup").start();
		}
	}

	private static void cleanup(int timestamp) {
		// Example: at tick 32 the cutoff is 17, so maps last used at tick 16 or earlier are
		// dropped. A later get() rebuilds any dropped map on demand.
		int cutoff = timestamp - 15;		// 15 timer ticks of inactivity
		Iterator<EnumValueMap<?>> iterator = s_maps.values().iterator();
		while (iterator.hasNext()) {
			// ConcurrentHashMap iterators tolerate concurrent puts and support remove().
			if (iterator.next().m_lastUseStamp < cutoff) {
				iterator.remove();
			}
		}
	}

	private static final class SimpleEnumValueMap<E extends Enum<E>> extends EnumValueMap<E> {

		private final Map<String, E> m_byName;

		SimpleEnumValueMap(Class<E> type, E[] values) {
			super(type, values);
			// Java constant names are unique, so this map can never hold duplicates.
			Map<String, E> byName = new HashMap<>(values.length);
			for (E value : values) {
				byName.put(value.name(), value);
			}
			m_byName = byName;
		}

		@Override
		public String getName(E value) {
			return value.name();
		}

		@Override
		public int getId(E value) {
			return value.ordinal();
		}

		@Override
		public E getValue(String name) {
			return m_byName.get(name);
		}

		@Override
		public E getValue(int id) {
			// Here IDs equal ordinals, so a plain array index suffices.
			return get(id);
		}

		@Override
		public <T> List<T> getValues(BiFunction<String, Integer, T> conv) {
			int len = size();
			Object[] mapped = new Object[len];
			for (int id = 0; id < len; ++id) {
				E value = get(id);
				// Holds because m_values is in ordinal order.
				assert value.ordinal() == id;
				mapped[id] = conv.apply(value.name(), id);
			}
			return Immutable.wrap((T[]) mapped);
		}
	}

	private static final class CustomEnumValueMap<E extends Enum<E>> extends EnumValueMap<E> {

		private final String[] m_names;
		private final int[] m_ids;
		private final Map<String, E> m_byName;
		private final Map<Integer, E> m_byId;

		CustomEnumValueMap(Class<E> type, E[] values, GDREnumValue[] annos) {

			super(type, values);

			// Needed later.
			int count = values.length;
			// newMap sizes annos to values.length.
			assert count == annos.length;

			// Map needs to be built.
			String[] names = new String[count];
			int[] ids = new int[count];
			Map<String, E> byName = new HashMap<>(count);
			Map<Integer, E> byId = new HashMap<>(count);

			boolean namesDiffer = false;
			boolean idsDiffer = false;

			// The loop index is the ordinal. It is also the default ID when no annotation
			// overrides it.
			for (int id = 0; id < count; ++id) {
				E value = values[id];
				GDREnumValue anno = annos[id];
				String name;
				if (anno == null) {
					name = value.name();
				} else {
					name = anno.name();
					if (name.isEmpty()) {
						name = value.name();		// This can happen if ID is overridden but not name.
					} else {
						// Only a real difference counts. An annotation that repeats the Java name
						// leaves m_names null.
						if (!namesDiffer && !name.equals(value.name())) {
							namesDiffer = true;
						}
					}
				}
				int annoId = id;
				if (anno != null) {
					annoId = anno.id();
					// A negative annotated ID means the ID is not overridden.
					if (annoId < 0) {
						annoId = id;			// This can happen if name is overridden but not ID.
					} else {
						if (annoId != id) {
							idsDiffer = true;
						}
					}
				}
				names[id] = name;
				ids[id] = annoId;
				// Custom and default names share one namespace. A custom name equal to another
				// constant's Java name throws.
				if (byName.putIfAbsent(name, value) != null) {
					throw Util.gNewIllegalArgumentException("duplicate enum name '%s'", name);
				}
				// Example: a custom ID 2 on ordinal 0 collides with an unannotated constant at
				// ordinal 2.
				if (byId.putIfAbsent(annoId, value) != null) {
					throw Util.gNewIllegalArgumentException("duplicate enum ordinal %d", annoId);
				}
			}

			// Arrays are kept only if some entry differs. A null array means the Java name or
			// ordinal applies to every constant.
			m_names = namesDiffer ? names : null;
			m_ids = idsDiffer ? ids : null;
			m_byName = byName;
			// When no ID differs, ID equals ordinal, so array indexing replaces the map. m_byName
			// is always kept for name lookups.
			m_byId = idsDiffer ? byId : null;
		}

		@Override
		public String getName(E value) {
			String[] names = m_names;
			return names != null ? names[value.ordinal()] : value.name();
		}

		@Override
		public int getId(E value) {
			int[] ids = m_ids;
			int id = value.ordinal();
			return ids != null ? ids[id] : id;
		}

		@Override
		public E getValue(String name) {
			return m_byName.get(name);
		}

		@Override
		public E getValue(int id) {
			Map<Integer, E> byId = m_byId;
			// Custom IDs may be sparse or exceed the constant count, so they need the map.
			return byId != null ? byId.get(id) : get(id);
		}

		@Override
		public <T> List<T> getValues(BiFunction<String, Integer, T> conv) {
			int len = size();
			Object[] values = new Object[len];
			String[] names = m_names;
			int[] ids = m_ids;
			for (int id = 0; id < len; ++id) {
				E value = get(id);
				values[id] = conv.apply(names != null ? names[id] : value.name(), ids != null ? ids[id] : value.ordinal());
			}
			return Immutable.wrap((T[]) values);
		}
	}

	static {
		// s_maps is assigned before the timer is scheduled, so a callout never sees it unset.
		s_maps = new ConcurrentHashMap<>();
		GGlobalTimer.scheduleWithFixedDelay(EnumValueMap::timerCallout, 4, 4, TimeUnit.SECONDS);
	}

	/**
	 * Incremented by the timer callout and read by get() and constructors on other threads.
	 */
	private static volatile int s_timestamp;
}
