package egr.generic.gdr;

import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A boolean value in a GDR data tree. Only two objects of this class exist, one for {@code true} and one for
 * {@code false}, since booleans are immutable.
 *
 */
public final class GDRBoolean extends GDRValue {

	/**
	 * {@code true}
	 */
	public static final GDRBoolean TRUE;

	/**
	 * {@code false}
	 */
	public static final GDRBoolean FALSE;

	private final boolean m_value;
	private final int m_hashCode;

	private GDRBoolean(boolean value) {
		m_value = value;
		// Same hash as Boolean: 1231 for true, 1237 for false.
		m_hashCode = Boolean.hashCode(value);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;		// No need to call equals(): objects are unique.
	}

	@Override
	public int hashCode() {
		return m_hashCode;
	}

	@Override
	public Type getType() {
		return Type.Boolean;
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public GDRBoolean asBoolean() {
		return this;
	}

	/**
	 * Gets the boolean value wrapped by this object.
	 *
	 * @return The value held by this object.
	 */
	public boolean getValue() {
		return m_value;
	}

	/**
	 * Gets the only instance of a {@link GDRBoolean} object associated with a given {@code boolean} value.
	 *
	 * @param value The boolean value.
	 * @return The only instance representing the {@code boolean} parameter.
	 */
	public static GDRBoolean of(boolean value) {
		return value ? TRUE : FALSE;
	}

	/**
	 * Gets the only instance of a {@link GDRBoolean} object associated a given number, where {@code true} is represented
	 * by any non-zero value and {@code false} is represented by zero.
	 *
	 * @param number A number to be compared to zero.
	 * @return {@code TRUE} if {@code number} is non-zero; {@code FALSE} if {@code number} is zero.
	 * @throws NullArgumentException if {@code number} is {@code null}
	 */
	public static GDRBoolean of(Number number) throws NullArgumentException {
		if (number == null) {
			throw new NullArgumentException("value");
		}
		// IdentityHashMap matches the exact runtime class only. Subclasses of listed types fall
		// through to the doubleValue() test.
		Function<Number, GDRBoolean> convFunc = s_convFuncs.get(number.getClass());
		if (convFunc != null) {
			return convFunc.apply(number);
		}
		// Fallback for unlisted types such as Short or Byte. NaN counts as non-zero and so gives
		// TRUE.
		return of(number.doubleValue() != 0.0);
	}

	@Override
	void encode(GDREncoder encoder) throws GDREncodingException {
		encoder.encodeBoolean(m_value);
	}

	static {
		TRUE = new GDRBoolean(true);
		FALSE = new GDRBoolean(false);
		Map<Class<? extends Number>, Function<Number, GDRBoolean>> convFuncs = new IdentityHashMap<>();
		convFuncs.put(Integer.class, v -> of(((Integer) v).intValue() != 0));
		convFuncs.put(Long.class, v -> of(((Long) v).longValue() != 0L));
		convFuncs.put(BigInteger.class, v -> of(((BigInteger) v).signum() != 0));
		// -0.0f compares equal to 0.0f, so negative zero gives FALSE. NaN gives TRUE.
		convFuncs.put(Float.class, v -> of(((Float) v).floatValue() != 0.0f));
		convFuncs.put(Double.class, v -> of(((Double) v).doubleValue() != 0.0d));
		convFuncs.put(Decimal64.class, v -> of(!((Decimal64) v).isZero()));
		convFuncs.put(Decimal128.class, v -> of(!((Decimal128) v).isZero()));
		// signum avoids converting to double. Example: 1E-400 would round to 0.0 but gives TRUE
		// here.
		convFuncs.put(BigDecimal.class, v -> of(((BigDecimal) v).signum() != 0));
		s_convFuncs = convFuncs;
	}

	private static final Map<Class<? extends Number>, Function<Number, GDRBoolean>> s_convFuncs;
}
