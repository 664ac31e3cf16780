/*
 * Immutable pair of a price info selector, which must not be null, and a value, which the
 * constructor does not check.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Value;
import egr.generic.NullArgumentException;

public final class PriceInfoElement
{
	private final PriceInfoSelector m_selector;

	private final Value m_value;

	public PriceInfoElement(PriceInfoSelector selector, Value value)
	{
		if (selector == null)
			throw new NullArgumentException("selector");
		m_selector = selector;
		// The value is stored as given, so getValue can return null.
		m_value = value;
	}

	public PriceInfoSelector getSelector() {
		return m_selector;
	}

	public Value getValue() {
		return m_value;
	}

}
