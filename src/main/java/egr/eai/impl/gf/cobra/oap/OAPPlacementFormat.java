/*
 * Parses an OAP placement, a sequence of a PlacementMode and mode-specific data, into a Placement.
 * Data-defined placements accept NULL or a pair of object definition and symbol, while attach-area
 * placements require a triple of object definition, attach-point list and anchor id. Object
 * definitions are delegated to OAPObjectDefinitionFormat.parse, constructor null rejections become
 * ParseExceptions, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.AttachAreasPlacement;
import egr.eai.ofml.oap.DataDefinedPlacement;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.oap.Placement;
import egr.eai.ofml.oap.PlacementMode;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import javax.annotation.Nonnull;

// [ placement-mode , data ]
//   DataDefined: NULL | [ object-definition , symbol ]
//   AttachAreas: [ object-definition , [attach-points] , anchor-id ]

public final class OAPPlacementFormat extends CobraFormat<Placement> {
	//
	// singleton
	//
	
	public static final OAPPlacementFormat INSTANCE = new OAPPlacementFormat();

	private OAPPlacementFormat () {
		super(Placement.class);
	}
	
	//
	// OAPPlacement parsing
	//
	
	public static Placement parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) {
			return null;
		}

		Placement placement;

		final char sequenceStart = parseBeginOfSequence(context);

		PlacementMode placementMode                    = parse(PlacementMode.class, context, false);
		
		if (placementMode == null) {
			// The mode decides how the data is read, so a NULL mode fails at once.
			throw newParseException(context, "placement mode must not be NULL");
		}

		skipToNextSequenceElement(context);

		try {
			switch (placementMode) {
				case DataDefined:
					ObjectDefinition objectDefinition;
					Symbol symbol;

					// NULL data leads to a DataDefinedPlacement with both parts null; whether that
					// is allowed is up to its constructor.
					if (consumeNULL(context)) {
						objectDefinition = null;
						symbol = null;
					}
					else {
						final char sequenceStart2 = parseBeginOfSequence(context);

						objectDefinition = OAPObjectDefinitionFormat.parse(context);
						skipToNextSequenceElement(context);

						symbol       = SymbolFormat.parse(context);

						skipToEndOfSequence(context, sequenceStart2);
					}
				
					// The symbol is stored by its string form, and a missing symbol passes through
					// as null.
					placement = new DataDefinedPlacement(objectDefinition, symbol != null ? symbol.toString() : null);
				break;
				case AttachAreas:
					// This branch has no NULL shortcut, so its data must be a sequence.
					final char sequenceStart2 = parseBeginOfSequence(context);

					final ObjectDefinition attachableObjectDefinition = OAPObjectDefinitionFormat.parse(context);
					skipToNextSequenceElement(context);

					final List<String> attachPoints               = parseSequence(String.class, context, false);
					skipToNextSequenceElement(context);

					final String anchorPointid                            = parseString(context);

					placement = new AttachAreasPlacement(attachableObjectDefinition, attachPoints, anchorPointid);

					// The placement is built before the nested sequence is closed, so a
					// constructor rejection is reported before any error at the closing bracket.
					skipToEndOfSequence(context, sequenceStart2);
				break;
				// Any other mode is rejected, with its name in the message.
				default: throw newParseException(context, "placement mode %s not supported", placementMode);
			}
		}
		catch (final NullArgumentException ex) {
			// A null that the constructor rejects in either branch is reported by argument name.
			throw newParseException(null, "invalid NULL value in OAP Placement (%s)", ex.getArgumentName());
		}

		// The outer sequence is closed only after the mode branch has succeeded.
		skipToEndOfSequence(context, sequenceStart);

		return placement;
	}

	@Override
	protected Placement doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}
	
	//
	// OAPPlacement formatting
	//

	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull Placement placement, final @Nonnull StringBuilder output) {
		throw new UnsupportedOperationException();
	}
}
