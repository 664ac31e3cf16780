package egr.eai.impl.product.ocd;

import egr.epr.ieee754.Decimal64;

/**
 * Encapsulates the price factor information of a variant condition.
 */

final class VarCond implements Cloneable {

	/**
	 * The ID of this condition. It is empty for a VarCond created with default
	 * values.
	 */
	private final String m_varCondId;

	/**
	 * The price factor associated with this variant condition. It is initialized to 1.0
	 */
	private Decimal64 m_priceFactor;

	/**
	 * Creates a VarCond with default values.
	 */
	VarCond() {
		m_varCondId = "";
		m_priceFactor = Decimal64.ONE;
	}

	/**
	 * Creates a VarCond.
	 *
	 * @param varCondId The ID of the variant condition.
	 */
	VarCond(String varCondId) {
		assert varCondId != null;

		m_varCondId = varCondId;
		m_priceFactor = Decimal64.ONE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VarCond clone() {
		try {
			// Shallow copy sharing the id and factor object. updatePriceFactor assigns a new
			// reference to the field, so updating one copy never redirects the other's field.
			return (VarCond) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// Cannot occur, since this class implements Cloneable.
			throw new UnsupportedOperationException("VarCond.clone() not supported");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "[" + m_varCondId + ", " + m_priceFactor.toString() + "]";
	}

	/**
	 * Returns the condition's ID.
	 *
	 * @return The ID of the variant condition.
	 */
	String getVarCondId() {
		return m_varCondId;
	}

	/**
	 * Returns the current price factor for this variant condition.
	 * 
	 * @return The current price factor for this variant condition.
	 */
	Decimal64 getPriceFactor() {
		return m_priceFactor;
	}

	/**
	 * Updates the price factor according to the price function.
	 *
	 * @param dwdf   Whether the current factor is multiplied by {@code factor}
	 *               instead of being replaced by it.
	 * @param factor The new price factor.
	 */
	void updatePriceFactor(boolean dwdf, Decimal64 factor) {
		assert factor != null;
		// Example: starting at 1.0, factors 1.2 then 1.5 give 1.8 with dwdf true, and 1.5 with
		// dwdf false.
		if (dwdf == false) {
			m_priceFactor = factor;
		}
		else {
			m_priceFactor = m_priceFactor.multiply(factor);
		}
	}
}
