/*
 * Decodes a COBRA-encoded numeric value range into a PropValueRange. After an optional NULL token,
 * a three-element sequence of minimum, maximum and step size, each a Decimal64, is read in that
 * order. Rejections by the constructor become a ParseException, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.PropValueRange;
import egr.epr.ieee754.Decimal64;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Encodes or decodes data for the {@link PropValueRange} class as defined by the COBRA encoding.
 */
public final class PropValueRangeFormat extends CobraFormat<PropValueRange>
{
	public static final PropValueRangeFormat INSTANCE = new PropValueRangeFormat();

	private PropValueRangeFormat()
	{
		super(PropValueRange.class);
	}

	@Override
	protected PropValueRange doParse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		// The three values are positional, so swapping these calls would silently exchange the
		// bounds and the step.
		final Decimal64 min = Decimal64Format.parse(context);
		skipToNextSequenceElement(context);
		final Decimal64 max = Decimal64Format.parse(context);
		skipToNextSequenceElement(context);
		final Decimal64 stepSize = Decimal64Format.parse(context);
		skipToEndOfSequence(context, seqBegin);

		try
		{
			return new PropValueRange(min, max, stepSize);
		}
		catch (IllegalArgumentException exc)
		{
			throw newParseException(context, "invalid property value range: %s", exc.getMessage());
		}
	}

	@Override
	protected void doFormat(Charset charset, PropValueRange propValueRange, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}
}
