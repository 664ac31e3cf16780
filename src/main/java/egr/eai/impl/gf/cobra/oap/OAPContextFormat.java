/*
 * Reads and writes an OAP context: a sequence of an object map, from symbol keys to strings,
 * followed by a value map, from symbol keys to arbitrary values, collected into a
 * DefaultOAPContext. parse opens the outer sequence, hands the two maps to parseObjectMap and
 * parseValueMap in that order, and then discards any further elements. format writes the same
 * shape back. Both directions are implemented here, and an empty value map is written as NULL,
 * which the reader also accepts.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.DefaultOAPContext;
import egr.eai.ofml.oap.OAPContext;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Map;

import javax.annotation.Nonnull;

public final class OAPContextFormat extends CobraFormat<OAPContext> {
	//
	// singleton
	//
	
	public static final OAPContextFormat INSTANCE = new OAPContextFormat();

	private OAPContextFormat () {
		super(OAPContext.class);
	}

	
	//
	// OAPContext parsing
	//
	
	public static OAPContext parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		// A NULL token yields a null context rather than an empty one.
		if (consumeNULL(context)) {
			return null;
		}
		
		final char sequenceStart = parseBeginOfSequence(context);

		// Both map readers fill this one instance, so objects and values end up in the same
		// context.
		final DefaultOAPContext oapContext = new DefaultOAPContext();

		parseObjectMap(context, oapContext);

		skipToNextSequenceElement(context);
		parseValueMap(context, oapContext);

		// further elements are parsed and ignored
		while(! tryParseEndOfSequence(context, sequenceStart)) {
			// Elements after the value map are read with the generic parser only to advance past
			// them, and their values are dropped.
			skipToNextSequenceElement(context);
			parse(context, false);
		}

		return oapContext;
		
	}

	@Override
	protected OAPContext doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPContext formatting
	//
	
	public static void format (final @Nonnull Charset charset, final @Nonnull OAPContext context, final @Nonnull StringBuilder output) {
		if (formatNULL(context, output)) {
			return;
		}

		// Writes the outer open bracket and the object map's open bracket together, so an empty
		// object map comes out as [] and never as NULL.
		output.append("[["); // open 1st level and object-map
		
		{ // object-map
			boolean first = true;
			for (final Map.Entry<String, String> entry : context.getObjectMap().entrySet()) {
				output.append(first ? "[" : ", ["); first = false;    // open pair
				
				final String key = entry.getKey();
				SymbolFormat.format(charset, key, output);
				output.append(", ");
				StringFormat.format(charset, entry.getValue(), output);
				output.append(']');  // close pair
			}
		}
		output.append("], "); // close object-map // field separator
		
		{ // value-map
			final Map<String, Object> valueMap = context.getValueMap();
			// An empty value map is written as NULL, which parseValueMap accepts on input through
			// consumeNULL.
			if (valueMap.isEmpty()) {
				output.append("NULL");
			}
			else {
				output.append('[');  // open value-map
				boolean first = true;
				for (final Map.Entry<String, Object> entry : valueMap.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					// DPR is written as an integer of at least 1
					if (key.equals("DPR") && (value instanceof Number)) {
						// Adding 0.375 before rounding makes any fraction of 0.125 or more round
						// up: 1.2 gives round(1.575)=2, 1.1 gives round(1.475)=1, and 0.1 gives
						// round(0.475)=0, which max raises to 1.
						int dprInt = Math.max(Math.round(((Number)value).floatValue() + 0.375F), 1);
						value = dprInt;
					}
					
					output.append(first ? "[" : ", ["); first = false;   // open pair
					SymbolFormat.format(charset, key, output);
					output.append(", ");
					// Each value is written through the generic CobraFormat format, which chooses
					// the output by the value's type.
					format(charset, value, output);
					output.append(']');  // close pair
				}
				output.append(']');  // close value-map 
			}
		}

		output.append(']');  // close 1st level
	}

	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull OAPContext context, final @Nonnull StringBuilder output) {
		format(charset, context, output);
	}

	
	//
	// map parsing
	//
	
	private static void parseObjectMap (final @Nonnull IOFMLParseContext context, final @Nonnull OAPContext oapContext) throws ParseException {
		final char seqStart = parseBeginOfSequence(context);

		// An empty object map ends here; otherwise the loop below expects at least one key/value
		// pair.
		if (tryParseEndOfSequence(context, seqStart)) {
			return;
		}
		String dprValue = null;
		String topValue = null;
		do {
			char entryStart = parseBeginOfSequence(context);
			// Keys are read as symbols and stored by their string form, while values must be
			// strings.
			String attKey = parseSymbol(context).toString();
			skipToNextSequenceElement(context);
			
			String attValue = parseString(context);
			
			parseEndOfSequence(context, entryStart);
			// PARENT and TOP are held back instead of being stored at once; if either key repeats,
			// its last value is the one kept.
			switch(attKey) {
				case "PARENT":
					dprValue = attValue;
				break;
				case "TOP":
					topValue = attValue;
				break;
				default:
					oapContext.setObject(attKey, attValue);
				break;
			}
		} while (trySkipToNextSequenceElement(context));
		
		// PARENT and TOP are set after all other objects
		if (dprValue != null) {
			// Because both are applied after the loop, PARENT is set before TOP even when TOP came
			// first in the input.
			oapContext.setObject("PARENT", dprValue);
		}
		if (topValue != null) {
			oapContext.setObject("TOP", topValue);
		}
		
		parseEndOfSequence(context, seqStart);
	}
	
	private static void parseValueMap (final @Nonnull IOFMLParseContext context, final @Nonnull OAPContext oapContext) throws ParseException {
		// A NULL value map leaves the context's values untouched.
		if (consumeNULL(context)) {
			return;
		}

		final char seqStart = parseBeginOfSequence(context);

		if (tryParseEndOfSequence(context, seqStart)) {
			return;
		}

		do {
			char entryStart = parseBeginOfSequence(context);
			String attKey = parseSymbol(context).toString();
			skipToNextSequenceElement(context);
			
			// Values are read with the generic parser and stored as they are, so a DPR value is
			// not rounded on input the way format rounds it on output.
			Object attValue = parse(context, false);
			
			parseEndOfSequence(context, entryStart);
			oapContext.setValue(attKey, attValue);
		} while (trySkipToNextSequenceElement(context));

		parseEndOfSequence(context, seqStart);
	}
	
}
