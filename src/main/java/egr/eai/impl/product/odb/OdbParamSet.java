package egr.eai.impl.product.odb;

import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Tuple;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRValue;
import egr.generic.rpn.RpnParamSet;
import egr.generic.rpn.RpnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ODB parameter set.
 */
class OdbParamSet implements RpnParamSet
{
	/**
	 * Generator that owns this parameter set. 
	 */
	private final Processor m_gen;

	/**
	 * ODB info, or <code>null</code> if ODB info has not been set.
	 */
	private Map<String, GDRValue> m_odbInfo;


	
	/**
	 * Initializes a new parameter set.
	 */
	OdbParamSet(final Processor gen)
	{
		if (gen == null)
			throw new NullArgumentException("gen");
		m_gen = gen;
	}



	/**
	 * Sets ODB info for the parameter set.
	 */
	void setOdbInfo(final Map<String, GDRValue> odbInfo)
	{
		m_odbInfo = odbInfo;
	}

	/* (non-Javadoc)
	 * @see egr.generic.rpn.RpnParamSet#getValue(java.lang.String)
	 */
	@Override
	public Pair<RpnValue, String> getValue(final String name)
	{
		if (name == null)
			throw new NullArgumentException("name");

		// A missing ODB info is reported like an unknown name, as a null value with a message, not
		// as an exception.
		if (m_odbInfo == null)
			return Tuple.create(null, "unknown parameter (odb info not set)");

		final GDRValue odbVal = m_odbInfo.get(name);
		if (odbVal == null)
			return Tuple.create(null, "unknown parameter");

		// Conversion starts at nesting depth 0, so an error on a scalar shows the bare name.
		return convertValue(0, name, odbVal);
	}



	/**
	 * Converts an ODB value to an RPN value; arrays are converted recursively.
	 * <code>level</code> is the array nesting depth, used in the error message.
	 */
	private Pair<RpnValue, String> convertValue(int level, final String name, final GDRValue odbValue)
	{
		RpnValue rpnValue;

		switch (odbValue.getType())
		{
		case Null:
			rpnValue = RpnValue.VOID;
			break;

		case Number:
			rpnValue = new RpnValue(odbValue.asNumber().doubleValue());
			break;

		case String:
			rpnValue = new RpnValue(odbValue.asString().getString());
			break;

		case Array:
			final GDRArray odbArray = odbValue.asArray();

			final List<RpnValue> list = new ArrayList<RpnValue>(odbArray.size());

			for (final GDRValue e : odbArray)
			{
				// The first element that fails aborts the whole array. Its message is passed up
				// unchanged and already carries that element's depth.
				final Pair<RpnValue, String> result = convertValue(level + 1, name, e);
				rpnValue = result.getFirst();

				if (rpnValue == null)
					return result;

				list.add(rpnValue);
			}

			rpnValue = new RpnValue(list);
			break;

		default:
			final StringBuilder sb = new StringBuilder();
			sb.append("ODB parameter '").append(name);

			// One "[]" per nesting level: level 2 gives 'p[][]' for an element of an array inside
			// an array.
			while (level-- != 0)
				sb.append("[]");

			sb.append("' has an invalid type (").append(odbValue.getType()).append(')');

			return Tuple.create(null, sb.toString());
		}

		// The cast types the null message as String so the result matches the return type.
		return Tuple.create(rpnValue, (String)null);
	}
}
