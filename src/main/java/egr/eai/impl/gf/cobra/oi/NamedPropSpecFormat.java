/*
 * Parses a pair made of a symbol key and a property specification into a named specification,
 * storing the key as its string. The specification is read through the generic parse with the
 * PropSpec type. A NULL in place of the whole pair is not read as null here, and formatting is
 * unsupported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropSpec;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class NamedPropSpecFormat extends CobraFormat<NamedPropSpec> {

public static final NamedPropSpecFormat INSTANCE = new NamedPropSpecFormat();

private NamedPropSpecFormat() {
	super(NamedPropSpec.class);
}

@Override
protected NamedPropSpec doParse(IOFMLParseContext context) throws ParseException {
	char sepB = parseBeginOfSequence(context);

	Symbol key = parseSymbol(context);
	skipToNextSequenceElement(context);
	PropSpec propSpec = parse(PropSpec.class, context, false);
	// A NULL specification is rejected, so every NamedPropSpec built here carries one.
	if (propSpec == null) {
		throw newParseException(context, "property specification must not be NULL");
	}

	skipToEndOfSequence(context, sepB);
	return new NamedPropSpec(key.toString(), propSpec);
}

@Override
protected void doFormat(Charset charset, NamedPropSpec namedPropSpec,
		StringBuilder output) {
	throw new UnsupportedOperationException();
}

}
