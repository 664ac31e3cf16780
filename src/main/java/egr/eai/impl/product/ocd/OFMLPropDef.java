/*
 * Builds an immutable IPropDef snapshot of one property from a Property, its display text, edit
 * spec, current value, choice list and state flags. The constructor copies the scalar attributes
 * and converts the choice values and texts into Value entries. It then resolves the current value
 * against that list and turns the property's current intervals into inclusive numeric bounds. The
 * getters hand out these stored results, with the lists wrapped read-only.
 */
package egr.eai.impl.product.ocd;

import egr.eai.ofml.oi.PropState;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ofml.IPropDef;
import egr.eai.product.ofml.IPropEditSpec;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OFMLPropDef implements IPropDef
{
	OFMLPropDef (Property prop,
				 String propText,
				 PropEditSpec editSpec,
				 PropValue currentValue,
				 List<PropValue> choiceValues,
				 List<String> choiceTexts,
				 int position,
				 Flags<PropState> state) throws DataAccessException
	{
		// Only propText and state get an explicit null check here.
		if (propText == null)
			throw new NullArgumentException ("propText");
		if (state == null)
			throw new NullArgumentException ("state");

		OCDProperty ocdProp = prop.getOCDProperty ();
		m_propId = prop.getPropId ();
		m_propKey = prop.getPropKey ();
		m_propText = propText;
		m_type = mapType (prop.getType ());
		m_width = prop.getWidth ();
		m_digits = prop.getDigits ();
		m_decDigits = prop.getDecDigits ();
		m_addValues = prop.additionalValues ();
		m_editSpec = editSpec;
		// The choice list must be built before toValue runs, because toValue looks the current
		// value up in m_choiceValues; likewise m_decDigits must already be set when getIntervals
		// runs.
		m_choiceValues = toValueList (ocdProp, choiceValues, choiceTexts);
		m_value = toValue (ocdProp, currentValue);
		m_intervals = getIntervals (prop);
		m_position = position;
		m_state = state;
	}

	public PropId getPropId ()
	{
		return m_propId;
	}

	public String getPropKey ()
	{
		return m_propKey;
	}

	public String getPropertyText ()
	{
		return m_propText;
	}

	public Type getType ()
	{
		return m_type;
	}

	public int getWidth ()
	{
		return m_width;
	}

	public int getDigits ()
	{
		return m_digits;
	}

	public int getDecDigits ()
	{
		return m_decDigits;
	}

	public boolean isChoiceList ()
	{
		return !m_choiceValues.isEmpty ();
	}

	public boolean additionalValues ()
	{
		return m_addValues;
	}

	public boolean isMultiLine ()
	{
		return false;
	}

	public IPropEditSpec getPropEditSpec ()
	{
		return m_editSpec;
	}

	public Value getValue ()
	{
		return m_value;
	}

	public List<Value> getChoiceValues ()
	{
		return Collections.<Value>unmodifiableList (m_choiceValues);
	}

	public List<Interval> getIntervals ()
	{
		return Collections.<Interval>unmodifiableList (m_intervals);
	}

	public int getPosition ()
	{
		return m_position;
	}

	public Flags<PropState> getPropState ()
	{
		return m_state;
	}

	/**
	 * Numeric and Length keep their kind; every other PropType falls back to String.
	 */
	private static Type mapType (PropType type)
	{
		switch (type) {
			case Numeric:	return Type.Numeric;
			case Length:	return Type.Length;
		}
		return Type.String;
	}

	/**
	 * Converts the raw value and, when it equals a choice entry's value, returns that same entry
	 * so it carries the choice text; otherwise wraps it with empty text and null extras.
	 */
	private Value toValue (OCDProperty ocdProp,
						   PropValue propValue) throws DataAccessException
	{
		GDRValue value = propValue.toOFMLValue (ocdProp);
		for (int i = 0, cnt = m_choiceValues.size (); i < cnt; i++) {
			Value val = m_choiceValues.get (i);
			if (val.value.equals (value))
				return val;
		}
		return new Value (value, "", false, null);
	}

	/**
	 * Pairs values with texts by index; if the lists differ in length, the surplus entries of the
	 * longer one are dropped, e.g. 3 values with 2 texts yield 2 entries.
	 */
	private ArrayList<Value> toValueList (OCDProperty ocdProp,
										  List<PropValue> propValues,
										  List<String> texts) throws DataAccessException
	{
		int cnt = Math.min (propValues.size (), texts.size ());
		ArrayList<Value> values = new ArrayList<Value> (cnt);
		for (int i = 0; i < cnt; ++i) {
			GDRValue value = propValues.get (i).toOFMLValue (ocdProp);
			values.add (new Value (value, texts.get (i), false, null, true, Money.INVALID));
		}
		return values;
	}

	/**
	 * Turns each current interval into inclusive lower and upper bounds, leaving a bound null when
	 * its operator is RelOp.Undefined. A strict bound is moved inward by one unit of the last
	 * decimal place: with m_decDigits 2, "> 5" becomes lower bound 5.01 and "< 10" becomes upper
	 * bound 9.99.
	 */
	private List<Interval> getIntervals (Property prop)
	{
		List<OCDPropInterval> currentIntervals = prop.getCurrentIntervals ();
		int cnt = currentIntervals.size ();
		// With no intervals the shared empty list is returned instead of allocating one.
		if (cnt == 0)
			return Collections.emptyList ();

		ArrayList<Interval> intervals = new ArrayList<Interval> (cnt);
		for (int i = 0; i < cnt; ++i) {
			OCDPropInterval ivl = currentIntervals.get (i);
			Decimal64 lb = null;
			Decimal64 ub = null;
			Pair<RelOp, PropValue> lower = ivl.getLowerBoundary ();
			if (lower.getFirst () != RelOp.Undefined) {
				lb = lower.getSecond ().getNumber ();
				if (lower.getFirst () == RelOp.GT)
					lb = lb.add (Decimal64.valueOf (1L, -m_decDigits));	// Increase
			}
			Pair<RelOp, PropValue> upper = ivl.getUpperBoundary ();
			if (upper.getFirst () != RelOp.Undefined) {
				ub = upper.getSecond ().getNumber ();
				if (upper.getFirst () == RelOp.LT)
					ub = ub.subtract (Decimal64.valueOf (1L, -m_decDigits));	// Decrease
			}
			intervals.add (new Interval (lb, ub));
		}
		return intervals;
	}

	private final PropId m_propId;
	private final String m_propKey;
	private final String m_propText;
	private final Type m_type;
	private final int m_width;
	private final int m_digits;
	private final int m_decDigits;
	private final boolean m_addValues;
	private final PropEditSpec m_editSpec;
	private final Value m_value;
	private final ArrayList<Value> m_choiceValues;
	private final List<Interval> m_intervals;
	private final int m_position;
	private final Flags<PropState> m_state;
}
