/*
 * Decodes a COBRA-encoded property group specification into a PropGroupSpec. A NULL token yields
 * null; otherwise a three-element sequence of name, member symbols and a language map of display
 * names is read in that fixed order and handed to the PropGroupSpec constructor. Only decoding is
 * provided, and formatting throws UnsupportedOperationException.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.PropGroupSpec;
import egr.eai.util.TranslationMap;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Encodes or decodes data for the {@link PropGroupSpec} class as defined by the COBRA encoding.
 */
public class PropGroupSpecFormat extends CobraFormat<PropGroupSpec>
{
	public static final PropGroupSpecFormat INSTANCE = new PropGroupSpecFormat();

	private PropGroupSpecFormat()
	{
		super(PropGroupSpec.class);
	}

	@Override
	protected PropGroupSpec doParse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		// The returned opening character is kept for the closing skipToEndOfSequence call.
		char seqBegin = parseBeginOfSequence(context);
		String name = parseString(context);
		skipToNextSequenceElement(context);
		// Members arrive as a sequence of Symbol values and are stored by their toString form.
		ImmutableList<String> members = Immutable.mapNullable(parseSequence(Symbol.class, context, false), Symbol::toString);
		skipToNextSequenceElement(context);
		TranslationMap names = parseLanguageMap(context, false);
		skipToEndOfSequence(context, seqBegin);

		try
		{
			return new PropGroupSpec(name, members, (LanguageMap) names);
		}
		catch (NullArgumentException | IllegalArgumentException exc)
		{
			// When the constructor rejects its arguments, whether null or illegal, the error is
			// rethrown as a ParseException carrying the constructor's message, so callers see a
			// single failure type.
			throw Util.gNewParseException(context, "invalid property group specification: %s", exc.getMessage());
		}
	}

	@Override
	protected void doFormat(Charset charset, PropGroupSpec groupSpec, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}
}
