/*
 * Keeps a working copy of one property's value, value set, intervals and validity. Relations can
 * change this copy without touching the property. Each setter first checks for equality and
 * returns false when nothing changes. Otherwise it calls EvalContext._aboutToChange before
 * writing, so the context hears of every real change while the old state is still in place. The
 * reset methods restore the lists from the property's full value set, and clone produces
 * independent list copies.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.generic.Algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Variable of the relation evaluator: the value, value set, intervals and validity of one
 * property while relations are evaluated. It starts from the property's current state; the
 * evaluation context writes it and copies the result back to the property.
 */
final class VarDef implements Cloneable {

	private final Property m_prop;
	private PropValue m_value;
	private ArrayList<PropValue> m_values;
	private ArrayList<OCDPropInterval> m_intervals;
	private boolean m_valid;
	/**
	 * Set only by setValue without cons and cleared only by resetChanged. Changes to the value
	 * set, intervals or validity never set it.
	 */
	private boolean m_changed;

	/**
	 * conf is only checked by the assertion, not stored.
	 */
	VarDef(Configuration conf, Property prop) {
		assert conf != null && prop != null;
		m_prop = prop;
		m_value = prop._getCurrentValue();
		// The lists are copied, so edits here never reach the property's own current values or
		// intervals.
		m_values = new ArrayList<>(prop.getCurrentValues());
		m_intervals = new ArrayList<>(prop.getCurrentIntervals());
		// A hidden property starts as an invalid variable.
		m_valid = !prop.hasBeenHidden();
	}

	/** A copy holding the current state, which later changes of this variable don't touch. */
	@Override
	public VarDef clone() {
		try {
			final VarDef clone = (VarDef) super.clone();
			// The shallow copy would share both lists, so each is copied again. The PropValue
			// references in them stay shared.
			clone.m_values = new ArrayList<>(m_values);
			clone.m_intervals = new ArrayList<>(m_intervals);
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	Property getProperty() {
		return m_prop;
	}

	PropId getPropId() {
		return m_prop.getPropId();
	}

	boolean isValid() {
		return m_valid;
	}

	/** The value as stored. */
	PropValue _getValue() {
		return m_value;
	}

	/**
	 * The value; for a restrictable property without one, the only value left in its value set,
	 * as for {@link Property#getCurrentValue()}.
	 */
	PropValue getValue() {
		// Example: for a restrictable property with an undefined value and a value set of [A], the
		// result is A. With [A, B] it stays undefined.
		if (m_prop.isRestrictable() && m_value.isUndefined() && m_values.size() == 1)
			return m_values.get(0);
		return m_value;
	}

	List<PropValue> getValues() {
		return Collections.unmodifiableList(m_values);
	}

	List<OCDPropInterval> getIntervals() {
		return Collections.unmodifiableList(m_intervals);
	}

	boolean isChanged() {
		return m_changed;
	}

	void resetChanged() {
		m_changed = false;
	}

	/** The accepted form of a value for the property, or null if it is rejected. */
	PropValue validateValue(PropValue value) {
		return m_prop.validateValue(value);
	}

	/**
	 * The accepted form of a value set: each value must be one the property accepts. Returns null
	 * if one is rejected.
	 */
	List<PropValue> validateSubset(List<PropValue> values) {
		// The result keeps the input order and holds the validated form of each value, which may
		// differ from the value passed in.
		final List<PropValue> result = new ArrayList<>(values.size());
		for (PropValue value : values) {
			// Each value is checked against all of the property's values and intervals, not the
			// narrowed set held in this variable.
			final PropValue value2 = m_prop.validateValue(value, m_prop.getAllValues(), m_prop.getAllIntervals());
			// One rejected value discards the whole set. An empty input yields an empty list, not
			// null.
			if (value2 == null)
				return null;
			result.add(value2);
		}
		return result;
	}

	/** Sets the value; returns false if it was already set. */
	boolean setValue(EvalContext ctx, PropValue value) {
		return setValue(ctx, value, false);
	}

	/**
	 * Sets the value; returns false if it was already set. A value that only follows from the
	 * value set ({@code cons}) doesn't count as a change of its own.
	 */
	boolean setValue(EvalContext ctx, PropValue value, boolean cons) {
		// Equal values return before the context is told, so no change is recorded.
		if (m_value.equals(value))
			return false;
		ctx._aboutToChange(this);
		m_value = value;
		// Only a value chosen directly marks the variable changed; one implied by the value set
		// does not.
		if (!cons)
			m_changed = true;
		return true;
	}

	/** Sets the value set; returns false if it was already set. */
	boolean setValues(EvalContext ctx, List<PropValue> values) {
		// Unlike setValue, this never sets m_changed.
		if (m_values.equals(values))
			return false;
		ctx._aboutToChange(this);
		Algorithm.gCopy(m_values, values);
		return true;
	}

	/** Sets the intervals; returns false if they were already set. */
	boolean setIntervals(EvalContext ctx, List<OCDPropInterval> intervals) {
		if (m_intervals.equals(intervals))
			return false;
		ctx._aboutToChange(this);
		Algorithm.gCopy(m_intervals, intervals);
		return true;
	}

	/**
	 * Makes the variable valid or invalid; returns false if it already was. An invalid variable
	 * has no value; one made valid again gets the property's default, unless preselection is to
	 * choose it.
	 */
	boolean setValid(EvalContext ctx, boolean valid) throws DataAccessException {
		// When validity is unchanged, the value is left as it is, even if undefined.
		if (m_valid == valid)
			return false;
		ctx._aboutToChange(this);
		m_valid = valid;
		// Becoming invalid always clears the value. Becoming valid only fills it when it is
		// undefined and preselection will not choose it. In that case the default comes from the
		// current value set and intervals.
		if (!valid)
			m_value = PropValue.UNDEFINED;
		else if (m_value.isUndefined() && !m_prop.isSubjectToPreselection(true))
			m_value = m_prop.getDefaultValue(m_values, m_intervals);
		return true;
	}

	/**
	 * Gives the value set and intervals all the property's values again; with
	 * {@code resetEverything} also the validity and value the variable started with.
	 */
	void resetValues(boolean resetEverything) {
		// Both lists are refilled from everything the property allows, which undoes any narrowing
		// made during evaluation. m_changed is left alone.
		Algorithm.gCopy(m_values, m_prop.getAllValues());
		Algorithm.gCopy(m_intervals, m_prop.getAllIntervals());
		if (resetEverything) {
			// Validity and value are recomputed the same way as in the constructor.
			m_valid = !m_prop.hasBeenHidden();
			resetValue(true);
		}
	}

	/** Gives the variable the property's value again, or with {@code initial} false no value. */
	void resetValue(boolean initial) {
		// With initial true the value comes from the property's stored current value, not from
		// getValue's single-element rule.
		m_value = initial ? m_prop._getCurrentValue() : PropValue.UNDEFINED;
	}
}
