package egr.eai.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.FormattableFlags;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents an amount of money including the applicable currency and the amount as a decimal. Special
 * handling of division of Money objects by Percentage objects is provided.
 * <p>
 * The NULL Money object has the currency set as UNKNOWN_CURRENCY and the amount set
 * as zero. Any operations involving just zero amounts with unknown currency are valid but the resulting
 * Money object will have the currency set as UNKNOWN_CURRENCY and the amount set as zero.
 * <p>
 * Arithmetic operations with two or more Money objects with different currencies are only allowed if at
 * least one of the currencies is UNKNOWN_CURRENCY, otherwise the result will always be an invalid Money
 * object (with UNKNOWN as currency and NaN as amount).
 */
@GDCType(extensible = false, factoryClass=Money.GDCFactory.class, uuid = "2e360ace-ce44-4bda-b66b-5a02f58d96a3", module = "egr.eai.rpc.types")
public final class Money extends Value implements Comparable<Money> {
	/**
	 * The pseudo currency used to designate unspecified currency.
	 */
	public final static Currency UNKNOWN_CURRENCY = Currency.getInstance("XXX");
	/**
	 * An object of a valid money amount with the null currency and whose amount is zero.
	 */
	public final static Money NULL = new Money(Decimal64.ZERO, UNKNOWN_CURRENCY);
	/**
	 * An invalid money object.
	 */
	public final static Money INVALID = new Money(Decimal64.NaN, UNKNOWN_CURRENCY);
	static final String XML_TYPE = "money";
	/**
	 * Invariant kept by the constructor: a NaN amount always has UNKNOWN_CURRENCY, and
	 * UNKNOWN_CURRENCY always has an amount of exactly ZERO or NaN. Currencies are compared with
	 * == throughout, which works because Currency keeps one instance per currency code.
	 */
	private final Currency m_cy;
	private final Decimal64 m_value;
	/**
	 * HALF_UP at scale 2 turns 2.345 into 2.35 and -2.345 into -2.35.
	 */
	private final static RoundingMode s_defRndMode = RoundingMode.HALF_UP;
	private final static Decimal64 P1_0 = Decimal64.ONE;
	/**
	 * Holds the formats built by getNumberFormat, one per locale and currency pair, for the life
	 * of the class.
	 */
	private final static ConcurrentHashMap<Pair<Locale, Currency>, DecimalFormat> s_fmtMap =
			new ConcurrentHashMap<>();

	/**
	 * Constructs a Money object with given currency and amount.
	 * @param value The amount.
	 * @param currency The currency.
	 * @throws NullArgumentException One or both the arguments are null.
	 * @throws IllegalArgumentException The currency is a pseudo currency other than
	 * UNKNOWN_CURRENCY.
	 */
	public Money(Decimal64 value, Currency currency) {
		// Both null checks run before the pseudo-currency test, so the comparisons below never see
		// a null argument.
		if (currency == null)
			throw new NullArgumentException("cy");
		if (value == null)
			throw new NullArgumentException("value");
		// Currency reports -1 fraction digits for pseudo currencies. UNKNOWN_CURRENCY is the only
		// one of them accepted.
		if (currency.getDefaultFractionDigits() < 0 && currency != UNKNOWN_CURRENCY)
			throw new IllegalArgumentException("cy: must not be a pseudo currency");
		// A NaN amount drops the currency. An unknown currency keeps a zero amount, stored as ZERO
		// even when the zero is negative, and turns any other amount into NaN. So new Money(5,
		// UNKNOWN_CURRENCY) equals INVALID.
		if (value.isNaN())
			currency = UNKNOWN_CURRENCY;
		else if (currency == UNKNOWN_CURRENCY)
			value = value.isZero() ? Decimal64.ZERO : Decimal64.NaN;
		m_cy = currency;
		m_value = value;
	}
	/**
	 * Constructs a Money object with given currency and amount.
	 * @param value The amount.
	 * @param currency The currency.
	 * @throws NullArgumentException One or both the arguments are null.
	 * @throws IllegalArgumentException The currency is pseudo currency other than
	 * UNKNOWN_CURRENCY.
	 */
	public Money(BigDecimal value, Currency currency) {
		// Delegates to the Decimal64 constructor, so the same checks and normalization apply.
		this(Decimal64.valueOf(value), currency);
	}
	/**
	 * Gets a Money object with a zero amount and the given currency.
	 * @param cy The currency.
	 * @return A Money object with zero amount and the given currency.
	 */
	public static Money zero(Currency cy) {
		return new Money(Decimal64.ZERO, cy);
	}
	/**
	 * Gets a Money object equal to the unit of least precision of the given currency.
	 * @param currency The currency.
	 * @return A Money object equal to the unit of least precision of the given currency.
	 */
	public static Money unitOfLeastPrecision(Currency currency) {
		// With two fraction digits this is 1 with exponent -2, that is 0.01. With zero digits it
		// is 1. A pseudo currency (-1 digits) gets a zero amount instead, and the constructor
		// still rejects it unless it is UNKNOWN_CURRENCY.
		final int fracDigits = currency.getDefaultFractionDigits();
		return fracDigits < 0 ? zero(currency) : new Money(new Decimal64(1, -fracDigits), currency);
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Money))
			return false;
		Money money = (Money)obj;
		// Amounts are compared with Decimal64.equals here, not with isEqual as in the isEqual
		// method.
		return m_cy == money.m_cy && m_value.equals(money.m_value);
	}
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal objects hash alike.
		int hash = 7;
		hash = 71 * hash + Objects.hashCode(m_cy);
		hash = 71 * hash + m_value.hashCode();
		return hash;
	}
	/**
	 * Returns the string representation of the Money object.
	 * @return The string representation of the Money object.
	 */
	@Override
	public String toString() {
		// By the constructor invariant, an unknown currency here carries only zero, which is
		// printed without a code.
		if (m_value.isNaN())
			return "(invalid)";
		else if (m_cy == UNKNOWN_CURRENCY)
			return m_value.toString();
		else
			return m_value.toString() + ' ' + m_cy.getCurrencyCode();
	}
	/**
	 * Compares and orders this Money object with another Money object. Objects with differing
	 * currencies will always be considered of having different orders based on the numeric
	 * currency codes.
	 * @param other Another Money object to compare with.
	 * @return A negative integer if this object is less than the argument, zero if equal and a
	 * positive integer if this object is greater than the argument.
	 */
	@Override
	public int compareTo(Money other) {
		final Currency cy0 = m_cy, cy1 = other.m_cy;
		// Different currencies are ordered by ISO numeric code before the amounts are looked at,
		// so sorting groups amounts by currency. The isLess family instead answers false across
		// currencies.
		if (cy0 != cy1)
			return cy0.getNumericCode() - cy1.getNumericCode();
		else
			return m_value.compareTo(other.m_value);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatTo(Formatter fmt, int flags, int width, int prec) {
		FormatData fd = null;
		int fracd;
		final int defFracd = m_cy.getDefaultFractionDigits();
		// Only UNKNOWN_CURRENCY can reach this branch. It is formatted with no fraction digits and
		// no currency label.
		if (defFracd < 0) { // UNKNOWN CURRENCY
			fracd = 0;
			fd = new FormatData();
		} else {
			final String curCode = m_cy.getCurrencyCode();
			// The '#' flag asks for the locale's currency format. It is used only when the locale
			// gives a symbol that differs from the ISO code; otherwise the code serves as the
			// label.
			if ((flags & FormattableFlags.ALTERNATE) != 0) {
				Locale locale = fmt.locale();
				if (!m_cy.getSymbol(locale).equals(curCode)) {
					Format format = NumberFormat.getCurrencyInstance(locale);
					if (format instanceof DecimalFormat) {
						DecimalFormat decFmt = (DecimalFormat)format;
						decFmt.setCurrency(m_cy);
						fd = new FormatData(decFmt);
					}
				}
			}
			if (fd == null)
				fd = new FormatData(curCode);
			// prec adds digits on top of the currency default. With 2 default digits, prec 3 gives
			// 5, while a prec of 0 or less keeps 2.
			fracd = prec <= 0 ? defFracd : defFracd + prec;
		}
		format(fmt, flags, width, fracd, m_value, fd);
	}
	/**
	 * Gets the currency of the Money object.
	 * @return The currency of the Money object. It is never null.
	 */
	@GDCElement(id=2)
	public Currency getCurrency() {
		return m_cy;
	}
	/**
	 * Gets the monetary value.
	 * @return The monetary value.
	 */
	@Override
	@GDCElement(id=1)
	public Decimal64 getValue() {
		return m_value;
	}
	/**
	 * Gets a string representation of the Money object formatted using the specified
	 * locale.
	 * @param locale The locale.
	 * @return A formatted string.
	 */
	public String format(Locale locale) {
		// Uses a copy of the cached format for this locale and currency; see getNumberFormat for
		// the digit rules.
		return ((DecimalFormat)getNumberFormat(locale, m_cy).clone()).format(m_value.fmtValue());
	}
	/**
	 * Returns whether the amount of money is valid.
	 * @return {@code true} if the money amount is numeric (not NaN), {@code false} otherwise.
	 */
	@Override
	public boolean isValid() {
		return !m_value.isNaN();
	}
	/**
	 * Returns whether the amount of money is valid and the currency is known.
	 * @return {@code true} if the money amount is numeric (not NaN) and the currency is known,
	 * {@code false} otherwise.
	 */
	public boolean isValidNonNull() {
		// Testing the currency alone is enough, because the constructor never pairs a known
		// currency with NaN.
		return m_cy != UNKNOWN_CURRENCY;
	}
	/**
	 * Returns whether the amount of money is invalid (NaN).
	 * @return {@code true} if the money amount is invalid (NaN), {@code false} otherwise.
	 */
	@Override
	public boolean isInvalid() {
		return m_value.isNaN();
	}
	/**
	 * Returns whether the Money object is the null object (unknown currency and zero amount).
	 * @return {@code true} if the Money object is the null object (unknown currency and zero
	 * amount), {@code false} otherwise.
	 */
	@Override
	public boolean isNull() {
		return m_cy == UNKNOWN_CURRENCY && m_value.isZero();
	}
	/**
	 * Returns {@code true} if the amount of money is zero.
	 * @return Whether the amount of money is zero.
	 */
	@Override
	public boolean isZero() {
		return m_value.isZero();
	}
	/**
	 * Returns {@code true} if the amount of money is non-zero and not NaN.
	 * @return Whether the amount of money is non-zero and not NaN.
	 */
	@Override
	public boolean isNonZero() {
		// Infinite amounts count as non-zero; NaN and both zeros do not.
		return switch (m_value.fpClass()) {
			case NaN, PositiveZero, NegativeZero ->
				false;
			default ->
				true;
		};
	}
	/**
	 * Returns one of {@code -1}, {@code 0} or {@code 1} according to whether the Money object amount
	 * is negative, zero or positive. If amount is NaN, zero is returned.
	 * @return {@code 1} if the amount is positive (including {@code +Infinity}), {@code 0} if the
	 * amount is {@code +0}, {@code -0} or NaN or {@code -1} if the amount is negative (including
	 * {@code -Infinity}).
	 */
	@Override
	public int signum() {
		return switch (m_value.fpClass()) {
			case PositiveInfinity, PositiveNormal, PositiveSubnormal ->
				1;
			case NegativeInfinity, NegativeNormal, NegativeSubnormal ->
				-1;
			default ->
				0;
		};
	}
	/**
	 * Returns whether the Money object amount is positive (non-negative zero, non NaN and not negative)
	 * including positive Infinity.
	 * @return Whether the Money object amount is positive.
	 */
	@Override
	public boolean isPositive() {
		return switch (m_value.fpClass()) {
			case PositiveInfinity, PositiveNormal, PositiveSubnormal ->
				true;
			default ->
				false;
		};
	}
	/**
	 * Returns whether the Money object amount is negative (non-positive zero, non NaN and not positive)
	 * including negative Infinity.
	 * @return Whether the Money object amount is negative.
	 */
	@Override
	public boolean isNegative() {
		return switch (m_value.fpClass()) {
			case NegativeInfinity, NegativeNormal, NegativeSubnormal ->
				true;
			default ->
				false;
		};
	}
	/**
	 * Returns whether the Money object amount is finite (not NaN and not infinite).
	 * @return Whether the Money object amount is finite.
	 */
	@Override
	public boolean isFinite() {
		return m_value.isFinite();
	}
	/**
	 * Returns whether the Money object amount is finite (not NaN and not infinite) and
	 * the currency is known (not unknown).
	 * @return Whether the Money object amount is finite and currency is known;
	 */
	public boolean isFiniteNonNull() {
		// Because an unknown currency implies zero or NaN, this is false for both NULL and
		// INVALID.
		return m_cy != UNKNOWN_CURRENCY && m_value.isFinite();
	}
	/**
	 * Returns whether the Money object amount is infinitely large or infinitely small
	 * (infinite object).
	 * @return Whether the Money object amount is infinitely large or infinitely small.
	 */
	@Override
	public boolean isInfinite() {
		return m_value.isInfinite();
	}
	/**
	 * Updates a checksum calculator with the content of the Money object.
	 * @param cs Checksum calculator.
	 */
	@Override
	public void update(Checksum cs) {
		final Currency cy = m_cy;
		cs.updateUTF16(cy.toString());
		// The second argument is 0 for UNKNOWN_CURRENCY, whose -1 digits clamp to 0. Otherwise it
		// is the negated digit count, for example -2 for a two-digit currency.
		m_value.update(cs, Math.min(-cy.getDefaultFractionDigits(), 0));
	}
	@Override
	protected String getXMLType() {
		return XML_TYPE;
	}
	@Override
	public void writeAttributes(IXMLWriter writer) throws IOException {
		// The currency attribute is omitted for UNKNOWN_CURRENCY, and read maps a missing
		// attribute back to it. NULL and INVALID therefore round-trip as value-only elements.
		if (m_cy != UNKNOWN_CURRENCY)
			writer.attribute("currency", m_cy.getCurrencyCode());
		writer.attribute("value", (Decimal)m_value);
	}
	/**
	 * Deserializes a Money object from an XML stream including reading of the terminating
	 * END_ELEMENT.
	 * @param reader The XML reader.
	 * @return A Money object.
	 * @throws XMLStreamException Any XML error occurs.
	 * @throws XMLSchemaException The current XML element does not conform to the schema.
	 */
	public static Money read(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
		return read(reader, true);
	}
	/**
	 * Deserializes a Money object from an XML stream.
	 * @param reader The XML reader the cursor of which must be positioned at the START_ELEMENT
	 * of a Money object.
	 * @param eat If true the cursor will be positioned at the terminating END_ELEMENT.
	 * @return A Money object.
	 * @throws XMLStreamException Any XML error occurs.
	 * @throws XMLSchemaException The current XML element does not conform to the schema.
	 */
	public static Money read(XMLStreamReader reader, boolean eat) throws XMLStreamException, XMLSchemaException {
		assert reader.isStartElement();
		// A missing value attribute reads as NaN, and a missing currency attribute as
		// UNKNOWN_CURRENCY.
		final Decimal64 value = XML.getDecimal64Attribute(reader, "value", Decimal64.NaN);
		final Currency cy = XML.getAttribute(reader, "currency", XML.currencyParser(), UNKNOWN_CURRENCY);
		Money money;
		// Accepted combinations are a known currency with a non-NaN value, or no currency with a
		// zero value (NULL) or a NaN or absent value (INVALID). Any other pairing is a schema
		// error.
		if (cy != UNKNOWN_CURRENCY)
			if (value.isNaN())
				throw XML.newSchemaException(reader, "if the 'currency' attribute exists, " +
						"the 'value' attribute must exist and must not be NaN");
			else
				money = new Money(value, cy);
		else if (value.isZero())
			money = NULL;
		else if (value.isNaN())
			money = INVALID;
		else
			throw XML.newSchemaException(reader, "if the 'currency' attribute is missing, " +
					"the 'value' attribute must be missing, zero or NaN");
		// The rest of the element is skipped only when eat is true.
		if (eat)
			XML.skipElement(reader);
		return money;
	}
	/**
	 * Rounds this Money object amount to the decimal fraction digit count allowed by the Money
	 * currency.
	 * @return A rounded Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money round() {
		// The -1 digits of a pseudo currency clamp to 0, so NULL rounds at scale 0.
		return round(getDefaultFractionDigits(m_cy));
	}
	/**
	 * Rounds this Money object amount to the specified decimal fraction digit count, and returns
	 * a new Money object with the same currency using {@value #s_defRndMode} as rounding mode.
	 * @param scale The decimal places.
	 * @return A rounded Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money round(int scale) {
		// newMoney maps a NaN result to INVALID and a zero result with unknown currency to the
		// shared NULL.
		return newMoney(m_cy, round(m_value, scale, s_defRndMode));
	}
	/**
	 * Rounds this Money object amount to the decimal fraction digit count allowed by the Money
	 * currency, and returns a new Money object with the same currency using the given rounding
	 * mode.
	 * @param rndMode The rounding mode.
	 * @return A rounded Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money round(RoundingMode rndMode) {
		return round(getDefaultFractionDigits(m_cy), rndMode);
	}
	/**
	 * Rounds this Money object amount to the specified decimal fraction digit count, and returns
	 * a new Money object with the same currency using specified rounding mode.
	 * @param scale The decimal places.
	 * @param rndMode The rounding mode.
	 * @return A rounded Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money round(int scale, RoundingMode rndMode) {
		return newMoney(m_cy, round(m_value, scale, rndMode));
	}
	/**
	 * Rounds this Money to the same scale as the given legal money value.
	 * @param prec The money value.
	 * @param rndMode Rounding mode.
	 * @return The rounded money value.
	 */
	public Money round(Money prec, RoundingMode rndMode) {
		final Currency cy0 = m_cy, cy1 = prec.getCurrency();
		final Decimal64 value0 = m_value, value1 = prec.getValue();
		// If either currency is unknown, this is returned unchanged unless one of the amounts is
		// NaN, in which case the result is INVALID.
		if (cy0 == UNKNOWN_CURRENCY || cy1 == UNKNOWN_CURRENCY) {
			if (!value0.isNaN() && !value1.isNaN())
				return this;
			return INVALID;
		}
		// Two different known currencies cannot be aligned to each other.
		if (cy0 != cy1)
			return INVALID;
		// Aligns the amount to a multiple of prec: the quotient is rounded with rndMode and
		// multiplied back. A zero prec, or UNNECESSARY, leaves the amount unchanged.
		if (!value1.isZero() && rndMode != RoundingMode.UNNECESSARY) {
			Decimal64 value = value0.divide(value1).round(rndMode).multiply(value1);
			// An infinite product falls back to the unrounded amount.
			return value.isInfinite() ? this : newMoney(cy0, value);
		}
		return this;
	}
	/**
	 * Truncates this Money object amount to the decimal fraction digit count allowed by the Money
	 * currency, and returns a new Money object with the same currency.
	 * @return A truncated Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money truncate() {
		return truncate(getDefaultFractionDigits(m_cy));
	}
	/**
	 * Truncates this Money object amount to the specified decimal fraction digit count, and returns
	 * a new Money object with the same currency.
	 * @param scale The decimal places.
	 * @return A truncated Money object of the same currency. If the Money amount is NaN, the NaN
	 * Money is returned.
	 */
	public Money truncate(int scale) {
		return newMoney(m_cy, truncate(m_value, scale));
	}
	/**
	 * Normalizes the money here. If the Money amount is invalid, this object is returned.
	 * @return A normalized money.
	 */
	public Money normalize() {
		final Currency cy = m_cy;
		// A pseudo currency has no digit count to normalize to.
		final int fracd = cy.getDefaultFractionDigits();
		if (fracd < 0)
			return this;
		Decimal64 result = m_value.normalize(-fracd);
		// If Decimal64 returns the same instance, no new object is allocated.
		return result == m_value ? this : newMoney(cy, result);
	}
	/**
	 * This operation is the same as the unary + operator of the primitive types.
	 * @return This object.
	 */
	public Money plus() {
		return this;
	}
	/**
	 * Negates the money value and returns the result as a new Money object.
	 * @return The negated money.
	 */
	public Money negate() {
		return newMoney(m_cy, m_value.negate());
	}
	/**
	 * Returns the absolute value of the Money object.
	 * @return The absolute value of the Money object. If the Money amount is NaN, the NaN Money
	 * is returned.
	 */
	public Money abs() {
		// NaN and negative zero are not negative, so INVALID and -0 come back unchanged.
		return isNegative() ? negate() : this;
	}
	/**
	 * Compares the two money values for equality. The money objects are equal only if they have
	 * the same currency and the same amount. Even if two Money objects are valid and their amounts
	 * are equal, but if their currencies are different, this method returns {@code false}.
	 * @param other The money value to compare with.
	 * @return {@code true} if, and only if, both Money objects have the same currency and the same
	 * amount, {@code false} otherwise.
	 */
	public boolean isEqual(Money other) {
		// Unlike add, this does not match an unknown currency to a known one, so NULL is never
		// equal to a zero amount in a real currency.
		return m_cy == other.m_cy && m_value.isEqual(other.m_value);
	}
	/**
	 * Compares two money objects for inequality. The money are not equal only if they have different
	 * currencies or different amounts. Even if two Money objects are NaN, this method returns
	 * {@code true}. This is the equivalent of a logical negation of isEqual().
	 * @param other The money to compare with.
	 * @return {@code true} if the Money objects have different currencies or different amounts,
	 * {@code false} only if both Money objects have the same currency and the same amount.
	 */
	public boolean isNotEqual(Money other) {
		return !isEqual(other);
	}
	/**
	 * Compares the two money values for less than ordering. The two money objects are comparable
	 * (not NaN) only if they have the same currency. Otherwise, if the currencies of the two money
	 * objects are different, or one of the amounts is NaN, this method returns {@code false}.
	 * @param other The money value to compare with.
	 * @return {@code true} if the money objects have the same currency and the amount of this money
	 * object is less than the amount of the other money object, {@code false} otherwise.
	 */
	public boolean isLess(Money other) {
		return m_cy == other.m_cy && m_value.isLess(other.m_value);
	}
	/**
	 * Compares the two money values for less than or equal ordering. The two money objects are
	 * comparable (not NaN) only if they have the same currency. Otherwise, if the currencies of
	 * the two money objects are different, or one of the amounts is NaN, this method returns
	 * {@code false}.
	 * @param other The money value to compare with.
	 * @return {@code true} if the money objects have the same currency and the amount of this money
	 * object is less than or equal to the amount of the other money object, {@code false}
	 * otherwise.
	 */
	public boolean isLessEqual(Money other) {
		return m_cy == other.m_cy && m_value.isLessEqual(other.m_value);
	}
	/**
	 * Compares the two money values for greater than or equal ordering. The two money objects are
	 * comparable (not NaN) only if they have the same currency. Otherwise, if the currencies of
	 * the two money objects are different, or one of the amounts is NaN, this method returns
	 * {@code false}.
	 * @param other The money value to compare with.
	 * @return {@code true} if the money objects have the same currency and the amount of this money
	 * object is greater than or equal to the amount of the other money object, {@code false}
	 * otherwise.
	 */
	public boolean isGreaterEqual(Money other) {
		return m_cy == other.m_cy && m_value.isGreaterEqual(other.m_value);
	}
	/**
	 * Compares the two money values for greater than ordering. The two money objects are comparable
	 * (not NaN) only if they have the same currency. Otherwise, if the currencies of the two money
	 * objects are different, or one of the amounts is NaN, this method returns {@code false}.
	 * @param other The money value to compare with.
	 * @return {@code true} if the money objects have the same currency and the amount of this
	 * money object is greater than the amount of the other money object, {@code false} otherwise.
	 */
	public boolean isGreater(Money other) {
		return m_cy == other.m_cy && m_value.isGreater(other.m_value);
	}
	/**
	 * Returns a new Money object whose amount is the sum of the two Money object amounts, and the
	 * currency is the common currency of the addends. If the currencies are different the resulting
	 * currency will be the known one, but the addition operation is allowed only if at least one
	 * of the currencies is {@code UNKNOWN_CURRENCY}.
	 * @param augend The addend.
	 * @return A new Money object whose amount is the sum of the two Money amounts, and the currency
	 * is the common currency of the addends.
	 */
	public Money add(Money augend) {
		Currency cy = m_cy;
		// Mismatched currencies are allowed only when one side is UNKNOWN_CURRENCY, which carries
		// only zero or NaN. Adding NULL keeps the other amount, and adding INVALID yields NaN,
		// which newMoney turns into INVALID.
		if (cy != augend.m_cy)
			if (cy == UNKNOWN_CURRENCY)
				cy = augend.m_cy;
			else if (augend.m_cy != UNKNOWN_CURRENCY)
				return INVALID;
		return newMoney(cy, m_value.add(augend.m_value));
	}
	/**
	 * Returns a new Money object created by adding a Percentage object to this Money. The monetary
	 * value of the Percentage is considered also as a monetary value to which 1.0 (value ONE) is
	 * added. The currency of the new Money does not change.
	 * @param augend The Percentage to add to this Money.
	 * @return A new Money object whose amount is equal to the amount of the money multiplied by
	 * one plus the amount of the augend, and the currency is same as this Money.
	 */
	public Money add(Percentage augend) {
		// The percentage is scaled by 10^-2 and added to one, so 200 plus 15 percent is 200 × 1.15
		// = 230.
		return newMoney(m_cy, m_value.multiply(P1_0.add(augend.getValue().scaleB(-2))));
	}
	/**
	 * Returns a new Money object whose amount is the subtraction of two Money object amounts, and
	 * the currency is the common currency of the operands. If the currencies are different the
	 * resulting currency will be the known one, but the subtraction operation is allowed only if
	 * at least one of the currencies is {@code UNKNOWN_CURRENCY}.
	 * @param subtrahend The subtrahend.
	 * @return A new Money object whose amount is the subtraction of two Money object amounts, and
	 * the currency is the common currency of the operands.
	 */
	public Money subtract(Money subtrahend) {
		return add(subtrahend.negate());
	}
	/**
	 * Returns a new Money object created by subtracting a Percentage object from this Money. The
	 * monetary value of the Percentage is considered also as a monetary value from which 1.0 (value
	 * ONE) is subtracted. The currency of the new Money does not change.
	 * @param subtrahend The Percentage to subtract from this Money.
	 * @return A new Money object whose amount is equal to the amount of the money multiplied by
	 * one minus the amount of the subtrahend, and the currency is same as this Money.
	 */
	public Money subtract(Percentage subtrahend) {
		// Adds the negated percentage, so 200 minus 15 percent is 200 × 0.85 = 170.
		return add(subtrahend.negate());
	}
	/**
	 * Returns a new Money object resulting from multiplying this Money object with the specified
	 * multiplier. If the Money is NaN or a NaN is passed as multiplier, a NaN Money is returned.
	 * The result may be infinite if the multiplier is infinite.
	 * @param multiplicand The multiplicand.
	 * @return The product.
	 */
	public Money multiply(Decimal64 multiplicand) {
		return newMoney(m_cy, m_value.multiply(multiplicand));
	}
	/**
	 * Returns a new Money object resulting from multiplying this Money object with the specified
	 * multiplier. If the Money is NaN or a NaN is passed as multiplier, a NaN Money is returned.
	 * The result may be infinite if the multiplier is infinite.
	 * @param multiplicand The multiplicand.
	 * @return The product.
	 */
	public Money multiply(Decimal128 multiplicand) {
		// The product is computed in Decimal128 and then narrowed to Decimal64.
		return newMoney(m_cy, m_value.multiply(multiplicand).decimal64Value());
	}
	/**
	 * Returns a new Money object resulting from multiplying this Money object with the specified
	 * Percentage object The monetary value of the Percentage is considered as a multiplier, in
	 * other words the monetary value is equal to the percentage divided by 100.
	 * @param multiplicand The multiplicand.
	 * @return The product.
	 */
	public Money multiply(Percentage multiplicand) {
		// 200 times 15 percent is 200 × 0.15 = 30.
		return multiply(multiplicand.getValue().scaleB(-2));
	}
	/**
	 * Returns a new Money object resulting from diving this Money with the specified divisor. If
	 * the Money or divisor is NaN, a NaN Money is returned. Division by zero may result in
	 * {@code NaN} or in {@code +Infinity} or {@code -Infinity} depending on the sign of the
	 * money amount.
	 * @param divisor The divisor.
	 * @return The quotient. The currency of the quotient result will be the same as the currency
	 * of the Money object.
	 */
	public Money divide(Decimal64 divisor) {
		return newMoney(m_cy, m_value.divide(divisor));
	}
	/**
	 * Returns a Percentage object resulting from diving this Money with the specified divisor. If
	 * this Money or divisor is NaN, or they have different currencies a NaN Percentage is returned.
	 * Dividing by zero may also result in an infinite Percentage object.
	 * @param divisor The divisor.
	 * @return The quotient as the percent.
	 */
	public Percentage divide(Money divisor) {
		Decimal64 quotient = m_value.divide(divisor.m_value);
		// Currencies are compared only for a finite non-zero quotient. Infinities and zeros pass
		// without that check.
		switch (quotient.fpClass()) {
		case NaN -> {
			// one or both the amounts are NaN, or both are zero
			return Percentage.INVALID;
		}
		// No scaling is needed, since scaling an infinity leaves it infinite.
		case PositiveInfinity, NegativeInfinity -> {
			// division by zero, the currencies are not checked
		}
		case PositiveZero, NegativeZero -> {
			// zero dividend, the currencies are not checked
			return Percentage.ZERO;
		}
		default -> {
			// check the currencies only if the quotient is finite and non-zero
			if (m_cy != divisor.m_cy)
				return Percentage.INVALID;
			// Converts the ratio to a percent: 30 / 200 = 0.15, scaled by 10^2, gives 15.
			quotient = quotient.scaleB(2);
		}
		}
		return new Percentage(quotient);
	}
	/**
	 * Returns a new Money object resulting from diving this Money object by a percent with the
	 * specified percent divisor. The monetary value of the Percentage is considered as a divisor,
	 * in other words the monetary value is equal to the percentage divided by 100.
	 * @param divisor The divisor.
	 * @return The quotient.
	 */
	public Money divide(Percentage divisor) {
		// 30 divided by 15 percent is 30 / 0.15 = 200.
		return divide(divisor.getValue().scaleB(-2));
	}
	/**
	 * Returns a Money object created by adding {@code n} to the decimal exponent of this Money
	 * amount value. This is equivalent to multiplying this Money object by 10<sup>n</sup>.
	 * The currency of the result is the currency of this Money object. The result may be
	 * {@code +Infinity} or {@code -Infinity} if the current Money amount is infinite.
	 * @param n The number to add.
	 * @return The resulting Money with the same currency as this Money object.
	 */
	public Money scaleB(int n) {
		return newMoney(m_cy, m_value.scaleB(n));
	}
	/**
	 * Gets the default rounding mode. The default rounding mode is the mode applied by
	 * {@link #round()} and {@link #round(int)}.
	 * @return The default rounding mode.
	 */
	public static RoundingMode getDefaultRoundingMode() {
		return s_defRndMode;
	}
	/**
	 * Every arithmetic result is built here. It returns the shared INVALID or NULL instead of new
	 * objects, and any non-zero amount with unknown currency becomes INVALID.
	 */
	private static Money newMoney(Currency cy, Decimal64 value) {
		if (value.isNaN())
			return INVALID;
		else if (cy != UNKNOWN_CURRENCY)
			return new Money(value, cy);
		else if (value.isZero())
			return NULL;
		else
			return INVALID;
	}
	private static int getDefaultFractionDigits(Currency cy) {
		// Pseudo currencies report -1, which is clamped so callers always get a scale of at least
		// 0.
		return Math.max(cy.getDefaultFractionDigits(), 0);
	}
	private static DecimalFormat getNumberFormat(Locale locale, Currency cy) {
		DecimalFormat fmt;
		// Locale and currency together select the cached format.
		Pair<Locale, Currency> cyKey = new Pair<>(locale, cy);
		fmt = s_fmtMap.get(cyKey);
		if (fmt == null) {
			// When the locale's format is not a DecimalFormat, a default DecimalFormat with the
			// locale's symbols is used instead.
			Format format = NumberFormat.getNumberInstance(locale);
			if (format instanceof DecimalFormat)
				fmt = (DecimalFormat)format;
			else {
				fmt = new DecimalFormat();
				fmt.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
			}
			int fracd = getDefaultFractionDigits(cy);
			// One digit beyond the currency default is shown when present. For a two-digit
			// currency, 12.5 prints as 12.50 and 12.345 as 12.345.
			fmt.setMinimumFractionDigits(fracd);
			fmt.setMaximumFractionDigits(fracd + 1);
			// The ISO code, preceded by a space, follows any existing locale suffix on both signs.
			// Unknown currency gets no code.
			String curSymb = cy != UNKNOWN_CURRENCY ? " " + cy.getCurrencyCode() : "";
			fmt.setNegativeSuffix(concat(fmt.getNegativeSuffix(), curSymb));
			fmt.setPositiveSuffix(concat(fmt.getPositiveSuffix(), curSymb));
			s_fmtMap.put(cyKey, fmt);
		}
		return fmt;
	}
	private static String concat(String x, String y) {
		return x.isEmpty() ? y : x + y;
	}
	static final class GDCFactory {
		public Decimal64 value;
		public Currency currency;
		private GDCFactory() {
		}
		/**
		 * Goes through the public constructor, so the null checks, the pseudo-currency check and
		 * normalization apply to factory-built instances too.
		 */
		Money createInstance() {
			return new Money(value, currency);
		}
	}
}
