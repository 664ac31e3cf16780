/*
 * Counts callouts as they are enqueued, canceled, started and finished, and keeps nanosecond
 * statistics of delay (enqueue to start) and duration (start to finish) for finished callouts. The
 * mutators are synchronized on the instance: enqueued comes first, then either canceled, or
 * started followed by done with the timestamp started returned. dup returns an independent copy
 * made under that lock, while the getters read fields without locking. Each statistic uses the
 * completed count as its sample count, so min, max, average and deviation are empty until one
 * callout finishes.
 */
package egr.eai.fw.app;

import egr.eai.fw.CalloutStat;
import egr.generic.Timestamp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Optional;

final class CalloutStatImpl extends CalloutStat {
	private int		m_pending;
	private int		m_running;
	private long	m_canceled;
	private long	m_completed;
	private long	m_failed;
	private final TimeStat	m_delay;
	private final TimeStat	m_duration;

	CalloutStatImpl() {
		m_delay = new TimeStat();
		m_duration = new TimeStat();
	}

	/**
	 * Callers must hold src's lock, as dup does. The TimeStats are cloned so that the copy shares
	 * no accumulators with src.
	 */
	private CalloutStatImpl(CalloutStatImpl src) {
		assert Thread.holdsLock(src);

		m_pending = src.m_pending;
		m_running = src.m_running;
		m_canceled = src.m_canceled;
		m_completed = src.m_completed;
		m_failed = src.m_failed;
		m_delay = src.m_delay.clone();
		m_duration = src.m_duration.clone();
	}

	@Override
	public int getPendingCount() {
		return m_pending;
	}

	@Override
	public long getCanceledCount() {
		return m_canceled;
	}

	@Override
	public int getRunningCount() {
		return m_running;
	}

	@Override
	public long getCompletedCount() {
		return m_completed;
	}

	@Override
	public long getFailureCount() {
		return m_failed;
	}

	@Override
	public Duration getDelaySUM() {
		return m_delay.getSUM();
	}

	@Override
	public Optional<Duration> getDelayMIN() {
		// m_completed is a valid sample count because each done call updates both TimeStats
		// exactly once.
		return m_delay.getMIN(m_completed);
	}
	
	@Override
	public Optional<Duration> getDelayMAX() {
		return m_delay.getMAX(m_completed);
	}

	@Override
	public Optional<Duration> getDelayAVG() {
		return m_delay.getAVG(m_completed);
	}

	@Override
	public Optional<Duration> getDelaySTD() {
		return m_delay.getSTD(m_completed);
	}

	@Override
	public Duration getDurationSUM() {
		return m_duration.getSUM();
	}

	@Override
	public Optional<Duration> getDurationMIN() {
		return m_duration.getMIN(m_completed);
	}

	@Override
	public Optional<Duration> getDurationMAX() {
		return m_duration.getMAX(m_completed);
	}
	
	@Override
	public Optional<Duration> getDurationAVG() {
		return m_duration.getAVG(m_completed);
	}

	@Override
	public Optional<Duration> getDurationSTD() {
		return m_duration.getSTD(m_completed);
	}

	synchronized CalloutStatImpl dup() {
		return new CalloutStatImpl(this);
	}

	synchronized void enqueued() {
		++m_pending;
	}

	/**
	 * pending is true when the callout is canceled before it starts, so it leaves the pending
	 * count.
	 */
	synchronized void canceled(boolean pending) {
		if ( pending ) {
			--m_pending;
		}
		++m_canceled;
	}

	synchronized Timestamp started() {
		--m_pending;
		++m_running;
		return Timestamp.now();
	}

	/**
	 * The delay is measured from enqueuedAt to startedAt. The duration is measured from startedAt
	 * to the doneAt taken here.
	 */
	synchronized Timestamp done(boolean failed, Timestamp enqueuedAt, Timestamp startedAt) {
		Timestamp doneAt = Timestamp.now();
		--m_running;
		++m_completed;
		if ( failed ) {
			++m_failed;
		}

		m_delay.update(enqueuedAt.until(startedAt));
		m_duration.update(startedAt.until(doneAt));

		return doneAt;
	}

	private static final class TimeStat implements Cloneable {
		/**
		 * The extreme start values let the first update set both min and max.
		 */
		long	min = Long.MAX_VALUE;
		long	max = Long.MIN_VALUE;
		long	sum;
		// 128-bit sum of squares
		long	sum2hi;
		long	sum2lo;

		@Override
		public TimeStat clone() {
			try {
				return (TimeStat)super.clone();
			}
			catch ( CloneNotSupportedException e ) {
				throw new AssertionError(e);
			}
		}

		void update(Duration du) {
			long nano = du.toNanos();

			if ( min > nano ) {
				min = nano;
			}
			if ( max < nano ) {
				max = nano;
			}
			sum += nano;
			// below ~sqrt(Long.MAX_VALUE) the square fits into a long
			if ( nano < 3_037_000_500L ) {
				long n2lo = nano * nano;
				long old2lo = sum2lo;
				sum2lo += n2lo;
				// unsigned carry out of the low word
				long hi = (~sum2lo & (n2lo | old2lo))          | (n2lo & old2lo);
				sum2hi  += hi >>> 63;
			}
			else {
				BigInteger n = BigInteger.valueOf(nano);
				BigInteger sum2 = toBigInteger(sum2hi, sum2lo);
				sum2 = sum2.add(n.multiply(n));
				// Bits of the square sum above 128 are dropped.
				sum2lo = sum2.longValue();
				sum2hi = sum2.shiftRight(64).longValue();
			}
		}

		Duration getSUM() {
			return Duration.ofNanos(sum);
		}

		Optional<Duration> getMIN(long count) {
			return (count != 0) ? Optional.of(Duration.ofNanos(min)) : Optional.empty();
		}

		Optional<Duration> getMAX(long count) {
			return (count != 0) ? Optional.of(Duration.ofNanos(max)) : Optional.empty();
		}

		Optional<Duration> getAVG(long count) {
			if ( count == 0 ) {
				return Optional.empty();
			}
			else {
				// This rounds half up: sum 7 over count 2 gives (7+1)/2 = 4.
				return Optional.of(Duration.ofNanos((sum + (count>>>1)) / count));
			}
		}

		Optional<Duration> getSTD(long count) {
			if ( count == 0 ) {
				return Optional.empty();
			}
			else if ( count == 1 ) {
				return Optional.of(Duration.ZERO);
			}
			else {
				double sum_ = toDouble(0, sum);
				double sum2_ = toDouble(sum2hi, sum2lo);
				double cnt_ = count;

				// This is the sample variance (sum2 - sum²/n)/(n-1), clamped at 0 against rounding
				// error. Samples 1 and 3 give (10 - 8)/1 = 2, and sqrt 2 rounds to 1 ns.
				return Optional.of(Duration.ofNanos(Math.round(
													Math.sqrt(Math.max((sum2_ - sum_ * sum_ / cnt_) / (cnt_ - 1), 0)))));
			}
		}

		// converts an unsigned 128-bit value to the nearest double (round half to even)
		private static double toDouble(final long hi, final long lo) {
			int n = Long.numberOfLeadingZeros(hi);
			if ( n == 64 ) {
				n += Long.numberOfLeadingZeros(lo);
				if ( n == 128 ) {
					return 0d;
				}
			}
			// After the increment, 128 - n is the index of the highest set bit, which fixes the
			// exponent.
			++n;
			final long biased_exp = 1023 + (128 - n);

			int round = 0;
			long hi2, lo2;
			// Shifting right puts the highest bit at bit 52 of hi2. Any 1 bits lost below lo2
			// become the sticky round bit.
			if ( n < 12 ) {
				int shift = 12 - n;
				if ( lo<<(64 - shift) != 0 ) {
					round = 1;
				}

				lo2 = (lo>>>shift) | (hi << (64 - shift));
				hi2 = (hi >>> shift);
			}
			else if ( n > 12 ) {
				int shift = n - 12;
				if ( shift >= 64 ) {
					lo2 = 0;
					hi2 = lo << (shift - 64);
				}
				else {
					lo2 = lo << shift;
					hi2 = (hi << shift) | (lo >>> (64 - shift));
				}
			}
			else {
				lo2 = lo;
				hi2 = hi;
			}

			long bits = ((hi2 & ~(1L << 52)) | ((biased_exp)<<52));
			// The top bit of lo2 is the first bit below the mantissa. Exactly half sets 0x02, and
			// more than half sets 0x03. Ties round to an even mantissa. A carry out of the
			// mantissa correctly bumps the exponent.
			if ( lo2 == Long.MIN_VALUE ) {
				round |= 0x02;
			}
			else if ( lo2  < 0 ) {
				round |= 0x03;
			}
			if ( round == 0x3 || round == 0x2 && (bits & 0x01L) != 0 ) {
				++bits;
			}

			return Double.longBitsToDouble(bits);
		}

		private static BigInteger toBigInteger(long hi, long lo) {
			ByteBuffer bbuf = ByteBuffer.allocate(16);
			bbuf.putLong(hi).putLong(lo);
			// Signum 1 reads the big-endian hi:lo bytes as an unsigned value.
			return new BigInteger(1, bbuf.array());
		}
	}
}
