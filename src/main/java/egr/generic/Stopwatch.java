package egr.generic;

/**
 * Provides a set of methods and properties that you can use to accurately measure
 * elapsed time.
 */
public final class Stopwatch {

	/**
	 * Sum of finished intervals in nanoseconds. The running interval is added by stop(), or added
	 * on the fly by elapsed() without being stored.
	 */
	private long m_elapsed;
	private long m_started;
	private boolean m_running;

	/**
	 * Constructor.
	 * Initializes a new instance of the Stopwatch class.
	 */
	public Stopwatch() {
		m_elapsed = 0L;
		m_started = 0L;
		m_running = false;
	}

	/**
	 * Constructor.
	 * Initializes a new instance of the Stopwatch class.
	 * 
	 * @param start the current system time.
	 */
	private Stopwatch(long start) {
		m_elapsed = 0L;
		m_started = start;
		m_running = true;
	}

	/**
	 * Gets the total elapsed time.
	 * 
	 * @return the accumulated elapsed time, in nanoseconds, including the
	 *         currently running interval if this instance is running.
	 */
	public long elapsed() {
		long time = m_elapsed;
		if (m_running) {
			// nanoTime has an arbitrary origin, so only differences between its readings mean
			// anything.
			time += System.nanoTime() - m_started;
		}
		return time;
	}

	/**
	 * Gets a value indicating whether this instance is currently running.
	 * 
	 * @return true, if the timer instance is currently running; false, otherwise.
	 */
	public boolean isRunning() {
		return m_running;
	}

	/**
	 * Stops time interval measurement and resets the elapsed time to zero.
	 */
	public void reset() {
		m_elapsed = 0L;
		// m_started is left stale, but start() or restart() overwrites it before it is read again.
		m_running = false;
	}

	/**
	 * Starts, or resumes, measuring elapsed time for an interval.
	 */
	public void start() {
		// A repeated start() is ignored so the running interval is not thrown away.
		if (!m_running) {
			m_started = System.nanoTime();
			m_running = true;
		}
	}

	/**
	 * Stops time interval measurement, resets the elapsed time to zero, and
	 * starts measuring elapsed time.
	 */
	public void restart() {
		m_elapsed = 0L;
		m_started = System.nanoTime();
		m_running = true;
	}

	/**
	 * Stops measuring elapsed time for an interval.
	 */
	public void stop() {
		if (m_running) {
			m_elapsed += System.nanoTime() - m_started;
			m_running = false;
		}
	}

	/**
	 * Creates new {@link Stopwatch} instance, sets the elapsed time property to
	 * zero, and starts measuring elapsed time.
	 * 
	 * @return a {@link Stopwatch} instance that has just begun measuring elapsed
	 *         time.
	 */
	public static Stopwatch startNew() {
		return new Stopwatch(System.nanoTime());
	}

	/**
	 * Gets the current value of the underlying timer.
	 * 
	 * @return the current timer value, in nanoseconds.
	 */
	public static long getTimestamp() {
		// Only comparable with other readings of System.nanoTime in the same JVM.
		return System.nanoTime();
	}
}
