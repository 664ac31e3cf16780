/*
 * Maps the COBRA symbol for a spatial planning direction to SpatialPlanningDirection and back,
 * where symbol H means Horizontal and V means Vertical. The static parse and format methods hold
 * the logic, and doParse and doFormat forward to them.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.SpatialPlanningDirection;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Encodes or decodes data for the {@link SpatialPlanningDirection} class as defined by the COBRA
 * encoding.
 */
public final class SpatialPlanningDirectionFormat extends CobraFormat<SpatialPlanningDirection>
{
	public static final SpatialPlanningDirectionFormat INSTANCE = new SpatialPlanningDirectionFormat();

	private SpatialPlanningDirectionFormat()
	{
		super(SpatialPlanningDirection.class);
	}

	public static SpatialPlanningDirection parse(IOFMLParseContext context) throws ParseException
	{
		final Symbol symbol = SymbolFormat.parse(context);
		// A NULL symbol gives null rather than an error.
		if (symbol == null)
			return null;
		// Matching uses the exact, case-sensitive text, so "h" or any other symbol raises a
		// ParseException that names it.
		switch (symbol.toString())
		{
			case "H":
				return SpatialPlanningDirection.Horizontal;
			case "V":
				return SpatialPlanningDirection.Vertical;
			default:
				throw newParseException(context, "not a valid spatial planning direction: %s", symbol);
		}
	}

	public static void format(Charset charset, SpatialPlanningDirection value, StringBuilder builder)
	{
		if (formatNULL(value, builder))
			return;

		switch (value)
		{
			case Horizontal:
				// Each value is written as its letter with a leading @.
				builder.append("@H");
				break;
			case Vertical:
				builder.append("@V");
				break;
			default:
				// This is reached only for a constant other than Horizontal and Vertical.
				throw new AssertionError("unknown enum value: " + value);
		}
	}

	@Override
	protected SpatialPlanningDirection doParse(IOFMLParseContext context) throws ParseException
	{
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, SpatialPlanningDirection value, StringBuilder builder)
	{
		format(charset, value, builder);
	}
}
