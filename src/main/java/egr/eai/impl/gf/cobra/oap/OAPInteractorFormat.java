/*
 * Parses an OAP interactor into an Interactor from a sequence of name, resupply flag, symbol type,
 * symbol size, symbol displays, categories and an optional trailing metadata integer. The symbols
 * element goes through parseSymbols, which accepts either a sequence of SymbolDisplay or a lone
 * Vector3 and rewinds the context index to try the second form. Constructor rejections of nulls or
 * bad values become ParseExceptions, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.Interactor;
import egr.eai.ofml.oap.SymbolDisplay;
import egr.eai.ofml.oap.SymbolSize;
import egr.eai.ofml.oap.SymbolType;
import egr.eai.types.Vector3;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import javax.annotation.Nonnull;

// [ name , flag , symbol-type , symbol-size , symbols , [categories] , metadata? ]

public final class OAPInteractorFormat extends CobraFormat<Interactor> {
	//
	// singleton
	//
	
	public static final OAPInteractorFormat INSTANCE = new OAPInteractorFormat();

	private OAPInteractorFormat () {
		super(Interactor.class);
	}
	
	//
	// OAPInteractor parsing
	//
	
	public static Interactor parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		// A NULL token instead of the sequence returns null.
		if (consumeNULL(context)) {
			return null;
		}

		Interactor interactor;

		final char sequenceStart = parseBeginOfSequence(context);

		final String name               = parseString(context);
		skipToNextSequenceElement(context);

		final boolean isResupply          = parseBoolean(context);
		skipToNextSequenceElement(context);

		final SymbolType symbolType     = parse(SymbolType.class, context, false);
		skipToNextSequenceElement(context);

		final SymbolSize symbolSize     = parse(SymbolSize.class, context, false);
		skipToNextSequenceElement(context);

		// Read through parseSymbols rather than parseSequence, so that a single bare vector is
		// also accepted here.
		final List<SymbolDisplay> symbolDisplays = parseSymbols(context);
		skipToNextSequenceElement(context);

		final List<String> categories           = parseSequence(String.class, context, false);

		// metadata is optional and defaults to 0
		Integer metadata = trySkipToNextSequenceElement(context) ? IntegerFormat.parse(context) : Integer.valueOf(0);

		// Reached whether or not metadata was present, so the sequence is closed in both layouts.
		skipToEndOfSequence(context, sequenceStart);
		
		try {
			interactor = new Interactor(name, isResupply, symbolType, symbolSize, symbolDisplays, categories, metadata);
		} catch (NullArgumentException ex) {
			// A null that the constructor rejects is reported by argument name.
			throw newParseException(null, "invalid NULL value in OAP Interactor (%s)", ex.getArgumentName());
		}
		catch (IllegalArgumentException ex) {
			// Other invalid constructor arguments keep the constructor's message text in the
			// ParseException.
			throw newParseException(null, "invalid interactor data: %s", ex.getMessage());
		}
		return interactor;
	}

	@Override
	protected Interactor doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPInteractor formatting
	//
	
	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull Interactor interactor, final @Nonnull StringBuilder output) {
		throw new UnsupportedOperationException();
	}

	//
	// symbol parsing
	//
	
	// a sequence of symbol displays, or else a single Vector3; on failure the original error is rethrown
	private static List<SymbolDisplay> parseSymbols (final @Nonnull IOFMLParseContext context) throws ParseException {
		List<SymbolDisplay> symbolDisplays;

		// The index before the symbols element is kept so that the fallback can read the same
		// input again.
		int savedIndex = context.getIndex();
		try {
			symbolDisplays = parseSequence(SymbolDisplay.class, context, false);
		}
		catch (ParseException ex) {
			int failedIndex = context.getIndex();
			try {
				// Rewinding is needed because the failed sequence parse may have consumed part of
				// the input.
				context.setIndex(savedIndex);
				Vector3 oldStyleVector3 = Vector3Format.parse(context);
				// A vector read as null gives an empty list, and a real vector becomes the only
				// SymbolDisplay.
				if (oldStyleVector3 == null) {
					symbolDisplays = Immutable.emptyList();
				}
				else {
					symbolDisplays = Immutable.singletonList(new SymbolDisplay(oldStyleVector3));
				}
			}
			catch (Throwable fallbackEx) {
				// If the fallback also throws anything, the index goes back to where the sequence
				// parse stopped and the first error is rethrown, so both position and message come
				// from the first attempt and the fallback's own error is discarded.
				context.setIndex(failedIndex);
				throw ex;
			}
		}

		return symbolDisplays;
		
	}
}
