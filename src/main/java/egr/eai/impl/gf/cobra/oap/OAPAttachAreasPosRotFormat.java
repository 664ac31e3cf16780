/*
 * Parses an OAP sequence of position, rotation, reference point and area size into an
 * AttachAreasPosRot. The three vectors and the double are read through the typed parse of
 * CobraFormat in a fixed order, with separator skips between them, and then the enclosing sequence
 * is closed. Constructor rejections become ParseExceptions, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.AttachAreasPosRot;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;

import javax.annotation.Nonnull;

// [ position , rotation , reference , area-size ]

public final class OAPAttachAreasPosRotFormat extends CobraFormat<AttachAreasPosRot> {
	//
	// singleton
	//
	
	public static final OAPAttachAreasPosRotFormat INSTANCE = new OAPAttachAreasPosRotFormat();

	private OAPAttachAreasPosRotFormat () {
		super(AttachAreasPosRot.class);
	}
	
	//
	// OAPAttachAreasPosRot parsing
	//
	
	public static AttachAreasPosRot parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		// A NULL token instead of the sequence returns null without building an object.
		if (consumeNULL(context)) {
			return null;
		}
		
		final char sequenceStart = parseBeginOfSequence(context);

		// Each vector is read with the type-dispatched parse, keyed by Vector3.class, rather than
		// by calling a vector format directly.
		final Vector3 position      = parse(Vector3.class, context, false);
		skipToNextSequenceElement(context);

		final Vector3 rotation      = parse(Vector3.class, context, false);
		skipToNextSequenceElement(context);

		final Vector3 reference     = parse(Vector3.class, context, false);
		skipToNextSequenceElement(context);

		// The area size is read as a boxed Double and is the last element before the close.
		final Double areaSize       = parse(Double.class, context, false);
		
		skipToEndOfSequence(context, sequenceStart);

		try {
			return new AttachAreasPosRot(position, rotation, reference, areaSize);
		}
		catch (final NullArgumentException ex) {
			// This message carries no argument name, only the fact that some constructor argument
			// was NULL.
			throw newParseException(null, "invalid NULL value in OAP attach areas pos/rot");
		}
		catch (final IllegalArgumentException ex) {
			// Any other value the constructor rejects is reported with a generic message, and the
			// detail from the original exception is dropped.
			throw newParseException(null, "invalid value in OAP attach areas pos/rot");
		}
	}

	@Override
	protected AttachAreasPosRot doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPAttachAreasPosRot formatting
	//

	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull AttachAreasPosRot attachAreasPosRot, final @Nonnull StringBuilder outputEventType) {
		throw new UnsupportedOperationException();
	}
}
