package egr.generic;

import java.math.BigInteger;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * An instant on a monotonic time line.
 */
public final class Timestamp implements Comparable<Timestamp> {
	/**
	 * The minimum value of a <code>Timestamp</code> object.
	 */
	public static final Timestamp MIN = new Timestamp(Long.MIN_VALUE);
	/**
	 * The representation of zero of a <code>Timestamp</code> object.
	 */
	public static final Timestamp ZERO = new Timestamp(0L);
	/**
	 * The maximum value of a <code>Timestamp</code> object.
	 */
	public static final Timestamp MAX = new Timestamp(Long.MAX_VALUE);

	/**
	 * Nanoseconds relative to OFFSET. ZERO is therefore the instant this class was initialized,
	 * and MIN and MAX bound this relative scale.
	 */
	private final long m_nanos;

	/**
	 * Captured once when the class is initialized. Values derived from nanoTime are only
	 * meaningful within the same JVM.
	 */
	private static final long OFFSET = System.nanoTime();
	private static final long NANOS_PER_MILLI = 1000000L;
	private static final long NANOS_PER_SECOND = 1000000000L;
	private static final long NANOS_PER_MINUTE = 60000000000L;
	private static final long NANOS_PER_HOUR = 3600000000000L;
	private static final BigInteger BIG_NANOS_PER_MILLI;
	private static final BigInteger BIG_NANOS_PER_SECOND;
	static {
		BIG_NANOS_PER_MILLI = bigint(NANOS_PER_MILLI);
		BIG_NANOS_PER_SECOND = bigint(NANOS_PER_SECOND);
	}

	private Timestamp(long nanos) {
		m_nanos = nanos;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Timestamp)) {
			return false;
		}
		Timestamp other = (Timestamp) obj;
		return m_nanos == other.m_nanos;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(m_nanos);
	}
	@Override
	public String toString() {
		// format: [-][[H:]M:]s.nnnnnnnnn
		long nanos = m_nanos;
		// The magnitude of Long.MIN_VALUE is one more than Long.MAX_VALUE. The decrement gives
		// MAX, and carry puts the lost 1 back into the fraction: 854775807 + 1 = 854775808, which
		// stays below one second.
		int carry = 0;
		boolean negate = nanos < 0L;
		if (negate) {
			nanos = -nanos;
			if (nanos < 0L) {
				// negate(Long.MIN_VALUE) == Long.MIN_VALUE
				nanos--;
				carry++;
			}
		}
		long fractional = carry + nanos % NANOS_PER_SECOND;
		nanos /= NANOS_PER_SECOND;
		long minutes = nanos / 60L;
		long seconds = nanos % 60L;
		long hours = minutes / 60L;
		minutes = minutes % 60L;
		StringBuilder builder = new StringBuilder();
		if (negate) {
			builder.append('-');
		}
		// Hours appear only when nonzero, and minutes when hours or minutes are nonzero. A field
		// that follows another is padded to two digits; for example, 3661.5 s prints as
		// 1:01:01.500000000.
		if (hours != 0L) {
			builder.append(hours).append(':');
			if (minutes < 10L) {
				builder.append('0');
			}
		}
		if ((hours | minutes) != 0L) {
			builder.append(minutes).append(':');
			if (seconds < 10L) {
				builder.append('0');
			}
		}
		builder.append(seconds);
		builder.append('.');
		// One zero is added for each power of ten from 10 to 10^8 that exceeds the fraction,
		// giving nine digits. For example, 5 prints as 000000005.
		for (int i = 0, n = 10; i < 8; ++i, n *= 10) {
			if (fractional < n) {
				builder.append('0');
			}
		}
		builder.append(fractional);
		return builder.toString();
	}

	@Override
	public int compareTo(Timestamp other) {
		return Long.compare(m_nanos, other.m_nanos);
	}

	/**
	 * Returns the current time.
	 * 
	 * @return The current time expressed as a <code>Timestamp</code> object
	 */
	public static Timestamp now() {
		return ofNanoTime(System.nanoTime());
	}

	/**
	 * Returns a timestamp that represents the specified time, in nanoseconds.
	 * 
	 * @param nanoTime
	 *            The number of nanoseconds that have elapsed since an
	 *            arbitrarily chosen instant in time, such as an invocation of
	 *            <code>System.nanoTime()</code>
	 * @return A <code>Timestamp</code> object that represents <code>nanoTime</code>
	 * @see #getNanoTime
	 */
	public static Timestamp ofNanoTime(long nanoTime) {
		// getNanoTime adds OFFSET back, so the two methods invert each other even if the
		// subtraction wraps.
		return new Timestamp(nanoTime - OFFSET);
	}

	/**
	 * Parses a timestamp from the specified character sequence.
	 * 
	 * @param seq
	 *            The character sequence to parse
	 * @return The resulting timestamp
	 * @throws ParseException
	 *             An invalid timestamp was found; or, unconsumed input remains
	 */
	public static Timestamp parse(CharSequence seq) throws ParseException {
		CharacterIterator iter = new CharSequenceIterator(seq);
		Timestamp t = parse(iter);
		// parse(CharacterIterator) stops at the first character that cannot continue a timestamp.
		// This overload also requires that nothing follows it.
		if (iter.current() != CharacterIterator.DONE) {
			throw Util.gNewParseException(iter, "invalid timestamp");
		}
		return t;
	}

	/**
	 * Parses a timestamp from the specified character iterator.
	 * 
	 * @param iter
	 *            The character iterator to parse
	 * @return The resulting timestamp
	 * @throws ParseException
	 *             An invalid timestamp was found
	 */
	public static Timestamp parse(CharacterIterator iter) throws ParseException {
		// format: [-][[H:]M:]s[.nnnnnnnnn]
		boolean negate = false;
		char ch = iter.current();
		if (ch == '-') {
			negate = true;
			ch = iter.next();
		}
		// hms counts the colons seen, so fields[0..hms] hold the H, M and S parts in order with
		// seconds last, and fields[hms + 1] holds the nanoseconds.
		long[] fields = new long[4];
		int hms = 0;
		int nanofield = 0;

		try {
			do {
				if (!CType.isAsciiDigit(ch)) {
					// A '.' may end the input without digits. For example, "5." parses as 5
					// seconds, because the nanosecond field stays 0.
					if (nanofield == 1) {
						break;
					}
					throw Util.gNewParseException(iter, "digit expected");
				}
				long value = ch - '0';
				int digits = 1;
				while (CType.isAsciiDigit(ch = iter.next())) {
					// digits beyond nanosecond precision are ignored
					if ((nanofield == 0) || (digits < 9)) {
						int digit = ch - '0';
						// Up to 18 digits fit in a long without overflow, so exact arithmetic
						// starts only from the 19th digit. Overflow surfaces as "field out of
						// range".
						if (digits++ < 18) {
							value = (value * 10L) + digit;
						} else {
							value = Math.addExact(Math.multiplyExact(value, 10L), digit);
						}
					}
				}
				// Scales the fraction to nanoseconds: ".5" becomes 500000000 and ".000001" becomes
				// 1000. Digits after the ninth were skipped above, so the fraction is truncated,
				// not rounded.
				if (nanofield == 1) {
					while (digits < 9) {
						++digits;
						value *= 10L;
					}
				}
				fields[hms + nanofield] = value;

				if (ch == ':') {
					// At most two colons (H:M:S) are allowed, and no colon may follow the
					// fraction. A second '.' is rejected below.
					if ((hms == 2) || (nanofield == 1)) {
						throw Util.gNewParseException(iter, "invalid timestamp");
					}
					++hms;
				} else if (ch == '.') {
					if (nanofield == 1) {
						throw Util.gNewParseException(iter, "invalid timestamp");
					}
					++nanofield;
				} else {
					// Any other character ends the timestamp and is left as the iterator's current
					// character.
					break;
				}
				ch = iter.next();
			} while (true);
		} catch (ArithmeticException e) {
			throw Util.gNewParseException(iter, "field out of range");
		}

		try {
			// calculate units
			long nanos = 0L;
			// Only fields that follow a colon are limited to below 60. The leading field is
			// unbounded, so "90" means 90 seconds and "90:00" means 90 minutes.
			if (hms != 0) {
				if (fields[hms] >= 60L) {
					throw Util.gNewParseException(iter, "seconds out of range");
				}
				if (hms == 2) {
					if (fields[1] >= 60L) {
						throw Util.gNewParseException(iter, "hours out of range");
					}
					nanos = Math.multiplyExact(fields[0], NANOS_PER_HOUR);
				}
				nanos = Math.addExact(nanos, Math.multiplyExact(fields[hms - 1], NANOS_PER_MINUTE));
			}
			nanos = Math.addExact(nanos, Math.multiplyExact(fields[hms], NANOS_PER_SECOND));
			if (nanofield != 0) {
				nanos = Math.addExact(nanos, fields[hms + nanofield]);
			}
			// nanos is non-negative here, so the negation cannot overflow. Parsing never yields
			// Long.MIN_VALUE.
			return new Timestamp(negate ? -nanos : nanos);
		} catch (ArithmeticException e) {
			throw Util.gNewParseException(iter, "timestamp out of range");
		}
	}

	/**
	 * Returns a <code>long</code> of nanoseconds representing the value of this
	 * timestamp.
	 * 
	 * @return The number of nanoseconds that have elapsed since an arbitrarily
	 *         chosen instant in time, such as an invocation of
	 *         <code>System.nanoTime()</code>
	 * @see #ofNanoTime
	 */
	public long getNanoTime() {
		return m_nanos + OFFSET;
	}

	/**
	 * Returns a timestamp that is advanced by a specified duration.
	 * 
	 * @param amount
	 *            The duration to add
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>amount</code> after this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp plus(Duration amount) throws ArithmeticException {
		// toNanos throws when the duration alone exceeds a long. The BigInteger path still
		// succeeds when the sum fits, such as a large negative duration added to a large
		// timestamp.
		try {
			return plusNanos(amount.toNanos());
		} catch (ArithmeticException e) {
			return plusNanos(bigint(amount));
		}
	}

	/**
	 * Returns a timestamp that is advanced by a specified duration.
	 * 
	 * @param amountToAdd
	 *            The amount of the specified unit to add
	 * @param unit
	 *            The unit of the duration to add
	 * @return A <code>Timestamp</code> object that represents the instant given
	 *         by this instant plus <code>amountToAdd</code> in units of
	 *         <code>unit</code>
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp plus(long amountToAdd, TemporalUnit unit) throws ArithmeticException {
		return plus(Duration.of(amountToAdd, unit));
	}

	/**
	 * Returns a timestamp that is advanced by a specified duration, in seconds.
	 * 
	 * @param seconds
	 *            The seconds to add
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>seconds</code> seconds after this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp plusSeconds(long seconds) throws ArithmeticException {
		try {
			// The product may overflow even though the resulting timestamp fits, so the retry uses
			// exact big arithmetic. It throws only if the final value is out of range.
			return plusNanos(Math.multiplyExact(seconds, NANOS_PER_SECOND));
		} catch (ArithmeticException e) {
			return plusNanos(bigint(seconds).multiply(BIG_NANOS_PER_SECOND));
		}
	}

	/**
	 * Returns a timestamp that is advanced by a specified duration, in milliseconds.
	 * 
	 * @param millis
	 *            The milliseconds to add
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>millis</code> after this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp plusMillis(long millis) throws ArithmeticException {
		try {
			return plusNanos(Math.multiplyExact(millis, NANOS_PER_MILLI));
		} catch (ArithmeticException e) {
			return plusNanos(bigint(millis).multiply(BIG_NANOS_PER_MILLI));
		}
	}

	/**
	 * Returns a timestamp that is advanced by a specified duration, in nanoseconds.
	 * 
	 * @param nanos
	 *            The nanoseconds to add
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>nanos</code> nanoseconds after this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp plusNanos(long nanos) throws ArithmeticException {
		return new Timestamp(Math.addExact(m_nanos, nanos));
	}

	/**
	 * Returns a timestamp that is retreated by a specified duration.
	 * 
	 * @param amount
	 *            The duration to subtract
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>amount</code> before this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp minus(Duration amount) throws ArithmeticException {
		try {
			return minusNanos(amount.toNanos());
		} catch (ArithmeticException e) {
			return minusNanos(bigint(amount));
		}
	}

	/**
	 * Returns a timestamp that is retreated by a specified duration.
	 * 
	 * @param amountToSubtract
	 *            The amount of the specified unit to subtract
	 * @param unit
	 *            The unit of the <code>amountToSubtract</code> to subtract
	 * @return A timestamp based on this timestamp with <code>amountToSubtract</code> subtracted
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp minus(long amountToSubtract, TemporalUnit unit) throws ArithmeticException {
		return minus(Duration.of(amountToSubtract, unit));
	}

	/**
	 * Returns a timestamp that is retreated by a specified duration, in seconds.
	 * 
	 * @param seconds
	 *            The seconds to subtract
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>seconds</code> seconds before this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp minusSeconds(long seconds) throws ArithmeticException {
		try {
			return minusNanos(Math.multiplyExact(seconds, NANOS_PER_SECOND));
		} catch (ArithmeticException e) {
			return minusNanos(bigint(seconds).multiply(BIG_NANOS_PER_SECOND));
		}
	}

	/**
	 * Returns a timestamp that is retreated by a specified duration, in milliseconds.
	 * 
	 * @param millis
	 *            The milliseconds to subtract
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>millis</code> before this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp minusMillis(long millis) throws ArithmeticException {
		try {
			return minusNanos(Math.multiplyExact(millis, NANOS_PER_MILLI));
		} catch (ArithmeticException e) {
			return minusNanos(bigint(millis).multiply(BIG_NANOS_PER_MILLI));
		}
	}

	/**
	 * Returns a timestamp that is retreated by a specified duration, in nanoseconds.
	 * 
	 * @param nanos
	 *            The nanoseconds to subtract
	 * @return A <code>Timestamp</code> object that represents the instant
	 *         <code>nanos</code> nanoseconds before this instant
	 * @throws ArithmeticException
	 *             Numeric overflow
	 */
	public Timestamp minusNanos(long nanos) throws ArithmeticException {
		return new Timestamp(Math.subtractExact(m_nanos, nanos));
	}

	/**
	 * Calculates the amount of duration between two time points, represented as
	 * timestamps.
	 * 
	 * @param endExclusive
	 *            The end time to use, exclusive
	 * @return The amount of duration between the two time points
	 */
	public Duration until(Timestamp endExclusive) {
		long t1 = m_nanos;
		long t2 = endExclusive.m_nanos;
		try {
			// The difference of two longs can exceed a long. The fallback splits it into seconds
			// and nanoseconds and borrows a second when the remainder is negative, because
			// Duration needs nanoseconds in 0..999999999. For example, -1.5 s becomes -2 s +
			// 500000000 ns.
			return Duration.ofNanos(Math.subtractExact(t2, t1));
		} catch (ArithmeticException e) {
			BigInteger diff = bigint(t2).subtract(bigint(t1));
			BigInteger[] div = diff.divideAndRemainder(BIG_NANOS_PER_SECOND);
			BigInteger sec = div[0];
			BigInteger nano = div[1];
			if (nano.signum() < 0) {
				nano = nano.add(BIG_NANOS_PER_SECOND);
				sec = sec.subtract(BigInteger.ONE);
			}
			return Duration.ofSeconds(sec.longValue(), nano.intValue());
		}
	}

	/**
	 * Checks if this timestamp is after another timestamp.
	 * 
	 * @param other
	 *            The timestamp to compare to
	 * @return <code>true</code> if this timestamp is after the specified
	 *         timestamp; otherwise, <code>false</code>
	 */
	public boolean isAfter(Timestamp other) {
		return m_nanos > other.m_nanos;
	}

	/**
	 * Checks if this timestamp is before another timestamp.
	 * 
	 * @param other
	 *            The timestamp to compare to
	 * @return <code>true</code> if this timestamp is before the specified timestamp; otherwise, <code>false</code>
	 */
	public boolean isBefore(Timestamp other) {
		return m_nanos < other.m_nanos;
	}

	/**
	 * longValueExact throws ArithmeticException when the total leaves the long range, as the
	 * public plus methods declare.
	 */
	private Timestamp plusNanos(BigInteger nanos) throws ArithmeticException {
		BigInteger total = bigint(m_nanos).add(nanos);
		return new Timestamp(total.longValueExact());
	}

	private Timestamp minusNanos(BigInteger nanos) throws ArithmeticException {
		BigInteger total = bigint(m_nanos).subtract(nanos);
		return new Timestamp(total.longValueExact());
	}

	private static BigInteger bigint(Duration value) {
		// Duration keeps seconds signed and nanoseconds in 0..999999999, so this sum is the exact
		// signed total.
		return bigint(value.getSeconds()).multiply(BIG_NANOS_PER_SECOND).add(bigint(value.getNano()));
	}

	private static BigInteger bigint(long val) {
		return BigInteger.valueOf(val);
	}
}
