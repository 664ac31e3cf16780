package egr.generic;

/**
 * A thread-safe weighted average.
 */
public final class SynchronizedWeightedAverage extends WeightedAverage {
	/**
	 * Instantiates a <code>SynchronizedWeightedAverage</code> to have the
	 * specified weight and initial value.
	 * 
	 * @param weight
	 *            The percentage (0 to 1, inclusive) of each new sample to
	 *            include in the new weighted average
	 * @param initialValue
	 *            The initial value of the weighted average
	 */
	public SynchronizedWeightedAverage(double weight, double initialValue) {
		super(weight, initialValue);
	}

	/**
	 * Every accessor locks this object, so the read-modify-write in update cannot interleave with
	 * another update or with set.
	 */
	@Override
	public synchronized double getWeight() {
		return super.getWeight();
	}

	@Override
	public synchronized void setWeight(double value) {
		super.setWeight(value);
	}

	@Override
	public synchronized double get() {
		return super.get();
	}

	@Override
	public synchronized void set(double value) {
		super.set(value);
	}

	@Override
	public synchronized double update(double value) {
		return super.update(value);
	}
}
