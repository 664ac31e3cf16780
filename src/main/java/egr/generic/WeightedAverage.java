package egr.generic;

/**
 * A weighted average.
 * 
 * @see SynchronizedWeightedAverage
 */
public class WeightedAverage {
	/**
	 * Not synchronized. SynchronizedWeightedAverage wraps every method for shared use. The weight
	 * is not range-checked.
	 */
	private double m_weight;
	private double m_value;

	/**
	 * Instantiates a <code>WeightedAverage</code> to have the specified weight
	 * and initial value.
	 * 
	 * @param weight
	 *            The percentage (0 to 1, inclusive) of each new sample to
	 *            include in the new weighted average
	 * @param init
	 *            The initial value of the weighted average
	 */
	public WeightedAverage(double weight, double init) {
		m_weight = weight;
		m_value = init;
	}

	/**
	 * Gets the percentage of each new sample to include in the new weighted
	 * average.
	 * 
	 * @return The weight
	 */
	public double getWeight() {
		return m_weight;
	}

	/**
	 * Sets the percentage of each new sample to include in the new weighted
	 * average.
	 * 
	 * @param weight
	 *            The weight
	 */
	public void setWeight(double weight) {
		m_weight = weight;
	}

	/**
	 * Gets the current average.
	 * 
	 * @return The current average
	 */
	public double get() {
		return m_value;
	}

	/**
	 * Sets the current average, overriding the average based on sample data.
	 * 
	 * @param avg
	 *            The new average value
	 */
	public void set(double avg) {
		m_value = avg;
	}

	/**
	 * Updates the average with a single data sample.
	 * 
	 * @param data
	 *            The sample data
	 * @return The updated average
	 */
	public double update(double data) {
		double w = m_weight;
		// Exponential moving average, equal to (1 - w) * old + w * data. For example, w = 0.25,
		// old = 10 and data = 18 give 12. A weight of 0 ignores samples, and a weight of 1 keeps
		// only the latest sample.
		return (m_value = m_value + (w * (data - m_value)));
	}
}
