/*
 * Parses a property group description from a sequence of group name, language-specific name, and a
 * list of property key symbols, which are stored as strings. Both names must be non-empty. The key
 * list may be NULL or empty, and either gives an empty list. A NULL in place of the whole
 * description is not read as null here, and formatting is unsupported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class PropGroupDescrFormat extends CobraFormat<PropGroupDescr> {

public static final PropGroupDescrFormat INSTANCE = new PropGroupDescrFormat();

private PropGroupDescrFormat() {
	super(PropGroupDescr.class);
}

public static PropGroupDescr parse(IOFMLParseContext context) throws ParseException {
	char sepB = parseBeginOfSequence(context);

	// #1 group name
	String groupName = StringFormat.parse(context);
	if (Strings.gIsNullOrEmpty(groupName)) {
		throw newParseException(context, "property group name is NULL or empty");
	}

	// #2 language-specific group name
	skipToNextSequenceElement(context);
	String groupKey = StringFormat.parse(context);
	if (Strings.gIsNullOrEmpty(groupKey)) {
		throw newParseException(context, "language-specific name of property group is NULL or empty");
	}

	// #3 property keys
	skipToNextSequenceElement(context);
	Symbol[] propKeySymbols = parse(Symbol[].class, context, false);
	ImmutableList<String> propKeys;

	int len;
	// len is assigned inside the condition only when the array is non-null, and it is then used as
	// the size in the else branch.
	if ((propKeySymbols == null) || ((len=propKeySymbols.length) == 0)) {
		propKeys = Immutable.emptyList();
	}
	else {
		String[] propKeyArr = new String[len];
		for (int i=0; i < len; i++) {
			Symbol propKeySymbol = propKeySymbols[i];
			// Each key is converted and stored in the same step. A null symbol or an empty name
			// aborts the whole parse, so no partial list is returned.
			if (propKeySymbol == null || (propKeyArr[i] = propKeySymbol.toString()).isEmpty()) {
				throw newParseException(null, "property key is NULL or empty");
			}
		}
		propKeys = Immutable.wrap(propKeyArr);
	}

	skipToEndOfSequence(context, sepB);
	return new PropGroupDescr(groupName, groupKey, propKeys);
}


@Override
protected PropGroupDescr doParse(IOFMLParseContext context) throws ParseException {
	return parse(context);
}

@Override
protected void doFormat(Charset charset, PropGroupDescr propDef, StringBuilder output) {
	throw new UnsupportedOperationException("formatting of PropGroupDescr not supported");
}

}
