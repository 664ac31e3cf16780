package egr.eai.impl.product.ocd;

import egr.eai.product.PropId;

/**
 * keep track of changed properties after a derivation of deduction
 */
final class ChangedProp {
	// old or new variadic property with this id was set by a derivation
	//
	ChangedProp(final PropId pid, final PropValue oldValue, final PropValue newValue)
	{
		// The null checks are asserts, so they run only with assertions enabled.
		assert pid != null;
		assert oldValue != null;
		assert newValue != null;

		m_propId   = pid;
		m_oldValue = oldValue;
		m_newValue = newValue;
	}

	// new variadic property with this id was set by a deduction
	//
	ChangedProp(final PropId pid, final PropValue newValue)
	{
		assert pid != null;
		assert newValue != null;

		m_propId   = pid;
		// A deduction has no prior value, so the old value is PropValue.UNDEFINED.
		m_oldValue = PropValue.UNDEFINED;
		m_newValue  = newValue;
	}

	PropId getPropId()
	{
		return m_propId;
	}

	String getPropClass()
	{
		return m_propId.propClass();
	}

	String getPropName()
	{
		return m_propId.propName();
	}

	PropValue getOldValue()
	{
		return m_oldValue;
	}

	PropValue getNewValue()
	{
		return m_newValue;
	}


	private final PropId 		m_propId;
	private final PropValue 	m_oldValue;
	private final PropValue 	m_newValue;
}
