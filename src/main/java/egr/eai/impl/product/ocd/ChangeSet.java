package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.product.PropId;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * identify property changes during a derivation
 */
final class ChangeSet {
	/**
	 * A null context is rejected at once with NullArgumentException.
	 */
	ChangeSet(final EvalContext context)
	{
		if (context==null) throw new NullArgumentException("context");

		m_context = context;
		m_changes = new HashMap<>();
	}

	void reset()
	{
		m_changes.clear();
	}

	// should be called from the derivation engine whenever a VarDef
	// value is changed
	//
	void aboutToChange(final VarDef varDef)
	{
		// Only the first call per PropId stores a clone, so later edits in the same derivation
		// keep the original before-value; reset() starts a new baseline.
		final PropId propId = varDef.getPropId();
		final HashMap<PropId, VarDef> map = m_changes;

		// keep only the initial (before) value
		//
		if (!map.containsKey(propId))
			map.put(propId, varDef.clone());
	}

	// returns true if a variable changed between the state identified by the
	// VarDefs vector and the values in the context
	//
	boolean hasChanges()
	{
		for (Map.Entry<PropId, VarDef> e: m_changes.entrySet()) {
			final int idx = m_context._getPropIdx(e.getKey());
			// A property missing from the context is logged and skipped, not counted as a change.
			if (idx < 0) {
				log().debug("property '%s' not found in context", e.getKey());
				continue;
			}

			final VarDef var = e.getValue();	// let's call it var to avoid confusion
			// A validity difference counts as a change; when both are invalid the values are not
			// compared.
			if (var.isValid() != m_context.isVarValid(idx))
				return true;
			else if (!var.isValid())
				continue;

			// Compares value, then value set, then intervals; any difference returns true.
			if (!var._getValue().equals(m_context._getVarValue(idx)))
				return true;
			else if (!var.getValues().equals(m_context.getVarValues(idx)))
				return true;
			else if (!var.getIntervals().equals(m_context.getVarIntervals(idx)))
				return true;
		}
		return false;
	}

	private ISession getSession()
	{
		return m_context.getSession();
	}

	private ILogger log()
	{
		return Logger.get(getSession(), LOG_FACILITY.get());
	}


	private final EvalContext m_context;

	private final HashMap<PropId, VarDef>	m_changes;
}
