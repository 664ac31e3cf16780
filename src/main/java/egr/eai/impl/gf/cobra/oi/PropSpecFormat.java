/*
 * Decodes a COBRA-encoded property specification into a PropSpec. After an optional NULL token,
 * ten sequence elements are read in a fixed order: definition, name, order, state flags, value
 * ranges, value, tooltip, icon, description and category. The definition comes first because its
 * value type decides how the value element is parsed. The helpers parsePropRanges and
 * parsePropValue validate their parts, and any rejection by the constructor becomes a
 * ParseException. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.util.ORI;
import egr.eai.util.TranslationMap;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.gdr.GDRValue;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

/**
 * Encodes or decodes data for the {@link PropSpec} class as defined by the COBRA encoding.
 */
public final class PropSpecFormat extends CobraFormat<PropSpec>
{
	public static final PropSpecFormat INSTANCE = new PropSpecFormat();

	private PropSpecFormat()
	{
		super(PropSpec.class);
	}

	@Override
	protected PropSpec doParse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		final PropDef propDef = PropDefFormat.parseElements(context);
		skipToNextSequenceElement(context);
		final TranslationMap name = parseStringOrLanguageMap(context);
		skipToNextSequenceElement(context);
		final int order = Strings.gParseInt(context);
		skipToNextSequenceElement(context);
		// The state arrives as a single integer that Flags.decode turns into a set of PropState
		// flags.
		final Flags<PropState> state = Flags.decode(PropState.class, Strings.gParseInt(context));
		skipToNextSequenceElement(context);
		final List<PropValueRange> ranges = parsePropRanges(context);
		skipToNextSequenceElement(context);
		// This needs propDef from the first element, because the value cannot be decoded until the
		// definition is known.
		final GDRValue value = parsePropValue(context, propDef);
		skipToNextSequenceElement(context);
		final TranslationMap tooltip = parseStringOrLanguageMap(context);
		skipToNextSequenceElement(context);
		final ORI icon = tryParseValueIcon(context);
		skipToNextSequenceElement(context);
		final TranslationMap description = parseStringOrLanguageMap(context);
		skipToNextSequenceElement(context);
		final String category = Strings.gEnsureNonNull(StringFormat.parse(context));
		skipToEndOfSequence(context, seqBegin);

		try
		{
			// The constructor's argument order differs from the stream order, so when fields
			// change, match each argument by name rather than by position.
			return new PropSpec(propDef, (LanguageMap) name, order, state, (LanguageMap) description, ranges, category, value,
					(LanguageMap) tooltip, icon);
		}
		catch (NullArgumentException | IllegalArgumentException exc)
		{
			throw newParseException(context, "invalid property specification: %s", exc.getMessage());
		}
	}

	@Override
	protected void doFormat(Charset charset, PropSpec propSpec, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}

	private static List<PropValueRange> parsePropRanges(IOFMLParseContext context) throws ParseException
	{
		// A NULL or empty array both give an empty immutable list, and a NULL entry inside the
		// array fails the whole parse, so the result never contains null. For example, [] gives an
		// empty list while [r1, NULL] throws a ParseException.
		final PropValueRange[] result = parse(PropValueRange[].class, context, false);
		if (result == null || result.length == 0)
			return Immutable.emptyList();
		for (int i = 0, len = result.length; i < len; i++)
			if (result[i] == null)
				throw newParseException(context, "property range is NULL");
		return Immutable.wrap(result);
	}

	/*
	 * Parse property value according to value type of specified property definition.
	 */
	private static GDRValue parsePropValue(IOFMLParseContext context, PropDef propDef) throws ParseException
	{
		// The element is parsed as whatever class getValueType returns, and fromOFMLValue then
		// converts it against the definition. An IllegalArgumentException from that conversion
		// becomes a ParseException.
		final Object value = parse(propDef.getValueType(), context, false);
		try
		{
			return fromOFMLValue(propDef, value);
		}
		catch (IllegalArgumentException exc)
		{
			throw newParseException(context, "invalid property value (%s)", exc.getMessage());
		}
	}
}
