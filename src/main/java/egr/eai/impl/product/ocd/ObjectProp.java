/*
 * Holds one object property's id, current value, optional value list and integer state. The first
 * time a getter receives a non-null Property, it applies that Property's ignore-case setting to
 * the stored value or values, then marks them fixed so later calls skip the step.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.PropId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

final class ObjectProp
{
	ObjectProp (PropId propId, PropValue value, int state)
	{
		assert propId != null;
		assert value != null;

		m_propId = propId;
		m_value = value;
		m_values = Collections.emptyList ();
		m_state = state;
		// A single-value prop has no list to adjust, so the list is marked done; this also keeps
		// getValues from calling set on the immutable empty list.
		m_valuesFixed = true;
	}

	ObjectProp (PropId propId, PropValue value, List<PropValue> values, int state)
	{
		assert propId != null;
		assert value != null;
		assert values != null;

		m_propId = propId;
		m_value = value;
		// Copied into an ArrayList because getValues rewrites entries in place through
		// ListIterator.set.
		m_values = new ArrayList<PropValue> (values);
		m_state = state;
	}

	PropId getPropId ()
	{
		return m_propId;
	}

	String getPropClass ()
	{
		return m_propId.propClass ();
	}

	String getPropName ()
	{
		return m_propId.propName ();
	}

	PropValue getValue (Property prop)
	{
		if (!m_valueFixed && prop != null) {
			m_value = m_value.setIgnoreCase (prop.getIgnoreCase ());
			m_valueFixed = true;
		}
		return m_value;
	}

	List<PropValue> getValues (Property prop)
	{
		if (!m_valuesFixed && prop != null) {
			boolean ignoreCase = prop.getIgnoreCase ();
			ListIterator<PropValue> lit = m_values.listIterator ();
			while (lit.hasNext ()) {
				PropValue pval = lit.next ();
				lit.set (pval.setIgnoreCase (ignoreCase));
			}
			m_valuesFixed = true;
		}
		return Collections.<PropValue>unmodifiableList (m_values);
	}

	int getPropState ()
	{
		return m_state;
	}

	private final PropId m_propId;
	private PropValue m_value;
	private List<PropValue> m_values;
	private int m_state;
	private boolean m_valueFixed;
	private boolean m_valuesFixed;
}
