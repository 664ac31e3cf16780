/*
 * Provides one shared descriptor for each supported non-generic value class, from Void and the
 * numbers to java.time types, UUID, URI, Currency, LanguageTag and InputStream, with the
 * PrimitiveTypeInfo subclass covering primitives. The constants are gathered into an immutable map
 * keyed by raw class, which callers use to find a descriptor or to test whether a class is basic.
 * Equality is identity. Each descriptor lazily binds to its BasicType, which also serves as its
 * Datatype in every build context.
 */
package egr.generic.gdr.convert;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.gdr.GDRValue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

sealed class BasicTypeInfo<T> extends TypeInfo<T> permits PrimitiveTypeInfo {
	static final BasicTypeInfo<Void> VOID = of(Void.class);
	static final BasicTypeInfo<Boolean> BOOLEAN = of(Boolean.class);
	static final BasicTypeInfo<Short> SHORT = of(Short.class);
	static final BasicTypeInfo<Integer> INTEGER = of(Integer.class);
	static final BasicTypeInfo<Long> LONG = of(Long.class);
	static final BasicTypeInfo<Float> FLOAT = of(Float.class);
	static final BasicTypeInfo<Double> DOUBLE = of(Double.class);
	static final BasicTypeInfo<BigInteger> BIG_INTEGER = of(BigInteger.class);
	static final BasicTypeInfo<Decimal64> DECIMAL64 = of(Decimal64.class);
	static final BasicTypeInfo<Decimal128> DECIMAL128 = of(Decimal128.class);
	static final BasicTypeInfo<BigDecimal> BIG_DECIMAL = of(BigDecimal.class);
	static final BasicTypeInfo<byte[]> BYTE_STRING = of(byte[].class);
	static final BasicTypeInfo<String> STRING = of(String.class);
	static final BasicTypeInfo<GDRValue> GDR_VALUE = of(GDRValue.class);
	static final BasicTypeInfo<LocalDate> LOCAL_DATE = of(LocalDate.class);
	static final BasicTypeInfo<Instant> INSTANT = of(Instant.class);
	static final BasicTypeInfo<OffsetDateTime> OFFSET_DATE_TIME = of(OffsetDateTime.class);
	static final BasicTypeInfo<Duration> DURATION = of(Duration.class);
	static final BasicTypeInfo<UUID> UUID = of(UUID.class);
	static final BasicTypeInfo<URI> URI = of(URI.class);
	static final BasicTypeInfo<Currency> CURRENCY = of(Currency.class);
	static final BasicTypeInfo<LanguageTag> LANGUAGE_TAG = of(LanguageTag.class);
	static final BasicTypeInfo<InputStream> BYTE_STREAM = of(InputStream.class);
	
	/**
	 * Null until getDatatype first runs, then the cached BasicType for this descriptor.
	 */
	private BasicType<T> m_basicType;

	// ================================================================================
	// these methods are run during class initialization
	
	private static final ImmutableMap<Class<?>,BasicTypeInfo<?>> s_byClass = constructByClassMap();
	/**
	 * Static fields initialize in textual order, so the map field must stay after all the
	 * constants above; otherwise this array would hold nulls and getRawType would fail.
	 */
	private static ImmutableMap<Class<?>, BasicTypeInfo<?>> constructByClassMap() {
		BasicTypeInfo<?>[] allTypeInfos = {
			VOID, BOOLEAN,
			SHORT, INTEGER, LONG,
			FLOAT, DOUBLE, BIG_INTEGER,
			DECIMAL64, DECIMAL128, BIG_DECIMAL, BYTE_STRING,
			STRING, GDR_VALUE, LOCAL_DATE, INSTANT, OFFSET_DATE_TIME, DURATION, UUID, URI, CURRENCY, LANGUAGE_TAG,
			BYTE_STREAM,
		};
		// Keyed by getRawType(), which for these constants is the class itself; since the classes
		// are distinct, no entry overwrites another.
		Map<Class<?>,BasicTypeInfo<?>> map = new HashMap<>(allTypeInfos.length);
		for(BasicTypeInfo<?> info : allTypeInfos) {
			map.put(info.getRawType(), info);
		}
		return Immutable.copyMap(map);
	}
	
	// ================================================================================
	// type information

	private final boolean m_autoCloseable;
	
	// construct a non-primitive type info object
	private BasicTypeInfo(Class<T> type) {
		super(type,type);
		// True for closeable classes such as InputStream in BYTE_STREAM, and isAutoCloseable
		// reports this flag.
		m_autoCloseable = AutoCloseable.class.isAssignableFrom(type);
	}
	
	// construct a primitive type info object
	protected BasicTypeInfo(Class<?> srcType, Class<T> boxType) {
		// Primitive descriptors keep the primitive class as source type and the wrapper as native
		// type, and are never marked closeable.
		super(srcType,boxType);
		assert srcType.isPrimitive();
		m_autoCloseable = false;
	}
	
	/**
	 * The non-primitive constructor is private and reached only through of() for the constants, so
	 * one instance stands for each of these classes and identity suffices.
	 */
	@Override public final boolean equals(Object other) {
		return this == other;
	}
	@Override public final int hashCode() {
		return System.identityHashCode(this);
	}
	@Override public boolean isAutoCloseable() {
		return m_autoCloseable;
	}
	@Override final BasicTypeInfo<T> asBasicTypeInfo() {
		return this;
	}
	@Override final T parseDefaultValue(String text) throws GDCException {
		// Parsing of default values is delegated to the bound BasicType.
		return getDatatype().parseDefaultValue(text);
	}
	@Override final Datatype<T> newDatatype(GDCContext.Builder ctx) throws GDCException {
		// ctx is ignored; every context receives the same cached BasicType.
		return getDatatype();
	}
	
	/**
	 * Lazy lookup; a null from BasicType.getInstance means a descriptor without a matching
	 * BasicType and is raised as an AssertionError.
	 */
	BasicType<T> getDatatype() {
		BasicType<T> bt = m_basicType;
		if(bt == null) {
			bt = BasicType.getInstance(this);
			if(bt == null) {
				throw new AssertionError();
			}
			m_basicType = bt;
		}
		return bt;
	}

	static Map<Class<?>, BasicTypeInfo<?>> getBasicTypeInfoMap() {
		return s_byClass;
	}
	/**
	 * Only the classes of the constants above are keys, so primitive classes are not reported as
	 * basic here.
	 */
	static boolean isBasicTypeClass(Class<?> clazz) {
		return getBasicTypeInfoMap().containsKey(clazz);
	}
	
	private static <U> BasicTypeInfo<U> of(Class<U> clazz) {
		return new BasicTypeInfo<>(clazz);
	}
}
