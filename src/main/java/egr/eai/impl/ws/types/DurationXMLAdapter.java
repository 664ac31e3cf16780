/*
 * Converts between XML Schema durations and java.time.Duration during JAXB binding. unmarshal
 * folds years and months into days, sums every field into a second count and applies the sign at
 * the end. marshal writes only day, hour, minute and second fields, keeping millisecond precision.
 * Both directions return null for null, and unmarshal reports values outside long range as
 * XMLStreamException.
 */
package egr.eai.impl.ws.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.stream.XMLStreamException;

@XmlTransient
public final class DurationXMLAdapter extends XmlAdapter<Duration, java.time.Duration>
{
	/**
	 * Built once when the class loads; if no factory implementation is available, class loading
	 * fails with AssertionError.
	 */
	private static final DatatypeFactory s_datatypeFactory;

	static {
		try {
			s_datatypeFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException err) {
			throw new AssertionError(err);
		}
	}

	private static final long SECONDS_PER_MINUTE = 60L;
	private static final long SECONDS_PER_HOUR   = 60L*60L;
	private static final long SECONDS_PER_DAY    = 24L*60L*60L;

	@Override
	public java.time.Duration unmarshal(Duration duration) throws javax.xml.stream.XMLStreamException
	{
		if (duration == null) {
			return null;
		}

		try {
			final int sign = duration.getSign();
			if (sign == 0) {
				return java.time.Duration.ZERO;
			}

			// normalizeWith turns years and months into days counted from the UTC base calendar,
			// so P1M becomes 31 days; durations without these fields skip this step.
			if (years(duration).signum() != 0 || months(duration).signum() != 0) {
				/*
				 * Years and months have no fixed length, so normalize against base time.
				 */
				duration = duration.normalizeWith(TimeBase.calendar);
			}

			// getField yields magnitudes only, so this sum is never negative and the sign is
			// applied afterwards.
			BigDecimal totalSeconds = days(duration).multiply(bd(SECONDS_PER_DAY))
						.add(hours(duration).multiply(bd(SECONDS_PER_HOUR)))
						.add(minutes(duration).multiply(bd(SECONDS_PER_MINUTE)))
						.add(seconds(duration));

			if (totalSeconds.signum() < 0) {
				throw new AssertionError();
			}

			// totalSeconds - fraction = wholeSeconds
			BigDecimal[] parts = totalSeconds.divideAndRemainder(BigDecimal.ONE);
			BigDecimal wholeSeconds = parts[0];
			BigDecimal fractionalSeconds = parts[1];
			// java.time.Duration keeps nanos non-negative, so a negative value borrows a second.
			// For -1.25 s, whole 1 and fraction 0.25 become -2 s plus 750000000 ns.
			if (sign < 0) {
				wholeSeconds = wholeSeconds.negate();
				if (fractionalSeconds.signum() != 0) {
					wholeSeconds = wholeSeconds.subtract(BigDecimal.ONE);
					fractionalSeconds = BigDecimal.ONE.subtract(fractionalSeconds);
				}
			}

			BigDecimal nanos = fractionalSeconds.scaleByPowerOfTen(9);

			// intValue truncates digits finer than a nanosecond. longValueExact throws
			// ArithmeticException past long range, which becomes the XMLStreamException below.
			return java.time.Duration.ofSeconds(wholeSeconds.longValueExact(), nanos.intValue());
		}
		catch (ArithmeticException err) {
			throw new XMLStreamException("duration out of range");
		}
	}

	@Override
	public Duration marshal(java.time.Duration duration)
	{
		if (duration == null) {
			return null;
		}

		long seconds = duration.getSeconds();
		boolean neg = seconds < 0L;
		// Only milliseconds survive; any part below a millisecond is dropped.
		BigDecimal fracs = BigDecimal.valueOf(duration.getNano() / 1_000_000, 3);
		// Mirror of the borrow in unmarshal: -1.25 s arrives as seconds -2 with fracs 0.750 and
		// leaves as seconds 1 with fracs 0.250.
		if (neg) {
			seconds = -seconds;
			// borrow a whole second so the fractional part stays non-negative
			if (fracs.signum() != 0) {
				seconds -= 1L;
				fracs = BigDecimal.ONE.subtract(fracs);
			}
		}

		// Unsigned division handles Long.MIN_VALUE, whose negation stays negative as a signed
		// value but equals 2^63 unsigned. The remainder is below 86400, so the int cast loses
		// nothing.
		BigInteger days = BigInteger.valueOf(Long.divideUnsigned(seconds, SECONDS_PER_DAY));
		seconds = (int)Long.remainderUnsigned(seconds, SECONDS_PER_DAY);
		BigInteger hours = BigInteger.valueOf(seconds / SECONDS_PER_HOUR);
		seconds = seconds % SECONDS_PER_HOUR;
		BigInteger mins = BigInteger.valueOf(seconds / SECONDS_PER_MINUTE);
		BigDecimal secs = BigDecimal.valueOf(seconds % SECONDS_PER_MINUTE);

		secs = secs.add(fracs);

		// Years and months stay null, so output has no calendar-dependent fields; 90061.5 s
		// becomes 1 day, 1 hour, 1 minute and 1.500 seconds.
		return s_datatypeFactory.newDuration(
			!neg, null, null,
			days,
			hours,
			mins,
			secs);
	}

	private static BigDecimal years(Duration duration) {
		return bd(duration.getField(DatatypeConstants.YEARS));
	}

	private static BigDecimal months(Duration duration) {
		return bd(duration.getField(DatatypeConstants.MONTHS));
	}

	private static BigDecimal days(Duration duration) {
		return bd(duration.getField(DatatypeConstants.DAYS));
	}

	private static BigDecimal hours(Duration duration) {
		return bd(duration.getField(DatatypeConstants.HOURS));
	}

	private static BigDecimal minutes(Duration duration) {
		return bd(duration.getField(DatatypeConstants.MINUTES));
	}

	private static BigDecimal seconds(Duration duration) {
		return bd(duration.getField(DatatypeConstants.SECONDS));
	}

	private static BigDecimal bd(long value) {
		return (value != 0) ? new BigDecimal(value) : BigDecimal.ZERO;
	}

	private static BigDecimal bd(Number number)
	{
		// getField returns null for unset fields, and those count as zero.
		if (number == null) {
			return BigDecimal.ZERO;
		}
		if (number instanceof BigDecimal) {
			return (BigDecimal)number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger)number);
		}
		if (number instanceof Double || number instanceof Float) {
			return BigDecimal.valueOf(number.doubleValue());
		}
		return BigDecimal.valueOf(number.longValue());
	}

	/**
	 * Millisecond zero in UTC, so month lengths do not depend on the default zone or the current
	 * time.
	 */
	private static Calendar getTimeBase()
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
		calendar.setTimeInMillis(0L);
		return calendar;
	}

	/**
	 * Holder class that builds the calendar only when a duration with years or months first needs
	 * it.
	 */
	private static class TimeBase {
		static final Calendar calendar = getTimeBase();
	}
}
