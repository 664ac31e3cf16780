/*
 * Parses an OAP attach area, written as a four-element sequence of anchor id, geometry, position
 * and attribute list, into an AttachArea, through the shared INSTANCE whose doParse delegates to
 * the static parse. Elements are read in a fixed order with a separator skip after each one, and
 * the geometry and position are handed to OAPGeometryFormat and Vector3Format. Formatting is not
 * supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.AttachArea;
import egr.eai.ofml.oap.Geometry;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import javax.annotation.Nonnull;

// [ anchor-id , geometry , position , [attributes] ]

public final class OAPAttachAreaFormat extends CobraFormat<AttachArea> {
	//
	// singleton
	//
	
	public static final OAPAttachAreaFormat INSTANCE = new OAPAttachAreaFormat();

	private OAPAttachAreaFormat () {
		super(AttachArea.class);
	}
	
	//
	// OAPAttachArea parsing
	//
	
	public static AttachArea parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		// A NULL token in place of the whole sequence yields null rather than an AttachArea.
		if (consumeNULL(context)) {
			return null;
		}
		
		// The opening character is kept so the matching close can be found after the last element.
		final char sequenceStart = parseBeginOfSequence(context);

		final String anchorId              = parseString(context);
		skipToNextSequenceElement(context);

		final Geometry geometry            = OAPGeometryFormat.parse(context);
		skipToNextSequenceElement(context);

		final Vector3 position            = Vector3Format.parse(context);
		skipToNextSequenceElement(context);

		final List<String> attributes      = parseSequence(String.class, context, false);
		
		// Moves past the rest of this sequence up to its closing character, matched against
		// sequenceStart.
		skipToEndOfSequence(context, sequenceStart);

		try {
			return new AttachArea(anchorId, geometry, position, attributes);
		}
		catch (final NullArgumentException ex) {
			// Whichever argument the constructor rejects as null is named in the ParseException,
			// which is built without the parse context.
			throw newParseException(null, "invalid NULL value in OAP AttachArea (%s)", ex.getArgumentName());
		}
	}

	@Override
	protected AttachArea doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPAttachArea formatting
	//

	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull AttachArea areaInfo, final @Nonnull StringBuilder output) {
		// Writing an AttachArea back out is not supported, so every format call through this class
		// throws.
		throw new UnsupportedOperationException();
	}
}
