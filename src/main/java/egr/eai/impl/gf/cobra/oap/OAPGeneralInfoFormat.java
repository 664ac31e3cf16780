/*
 * Parses an OAP general-info record, a sequence of an always-loaded flag, an optimal center
 * vector, an optimal orientation vector and a px string, into a GeneralInfo. Elements are read in
 * order with separator skips between them, and the vectors and string are delegated to
 * Vector3Format and StringFormat. The object is built only after the enclosing sequence has been
 * closed. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.GeneralInfo;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;

import javax.annotation.Nonnull;

// [ always-loaded , optimal-center , optimal-orientation , px ]

public final class OAPGeneralInfoFormat extends CobraFormat<GeneralInfo> {
	//
	// singleton
	//
	
	public static final OAPGeneralInfoFormat INSTANCE = new OAPGeneralInfoFormat();

	private OAPGeneralInfoFormat () {
		super(GeneralInfo.class);
	}
	
	//
	// OAPGeneralInfo parsing
	//
	
	public static GeneralInfo parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		// A NULL token instead of the sequence returns null.
		if (consumeNULL(context)) {
			return null;
		}

		final char sequenceStart = parseBeginOfSequence(context);

		// The flag is read as a primitive boolean, so unlike the vectors, which Vector3Format may
		// return as null, it can never reach the constructor as null.
		final boolean alwaysLoaded             = parseBoolean(context);
		skipToNextSequenceElement(context);

		final Vector3 optimalCenter            = Vector3Format.parse(context);
		skipToNextSequenceElement(context);

		final Vector3 optimalOrientation         = Vector3Format.parse(context);
		skipToNextSequenceElement(context);

		final String px                      = StringFormat.parse(context);
		
		// Moves past the rest of the sequence to the close that matches sequenceStart.
		skipToEndOfSequence(context, sequenceStart);
		
		try {
			return new GeneralInfo(alwaysLoaded, optimalCenter, optimalOrientation, px);
		}
		catch (final NullArgumentException ex) {
			// Whichever argument the constructor rejects as null is named in the ParseException.
			throw newParseException(null, "invalid NULL value in OAP GeneralInfo (%s)", ex.getArgumentName());
		}
	}

	@Override
	protected GeneralInfo doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPGeneralInfo formatting
	//

	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull GeneralInfo generalInfo, final @Nonnull StringBuilder output) {
		// Formatting a GeneralInfo is not supported, so every call throws.
		throw new UnsupportedOperationException();
	}
}
