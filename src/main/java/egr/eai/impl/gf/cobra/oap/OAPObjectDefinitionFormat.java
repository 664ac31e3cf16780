/*
 * Parses an OAP object definition, a sequence of an ObjectCategory and its arguments, into an
 * ObjectDefinition. The category decides how the second element is checked: method calls need a
 * string vector with at least one element and sub-articles need at least three. The Self,
 * ParentArticle, TopArticle, SubArticles and SubArticlesDeep categories ignore their argument and
 * get an empty list. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.ObjectCategory;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import javax.annotation.Nonnull;

// [ object-category , arguments ]

public final class OAPObjectDefinitionFormat extends CobraFormat<ObjectDefinition> {
	//
	// singleton
	//
	
	public static final OAPObjectDefinitionFormat INSTANCE = new OAPObjectDefinitionFormat();

	private OAPObjectDefinitionFormat () {
		super(ObjectDefinition.class);
	}
	
	//
	// OAPObjectDefinition parsing
	//
	
	public static ObjectDefinition parse (final @Nonnull IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) {
			return null;
		}

		char sequenceStart = parseBeginOfSequence(context);

		ObjectCategory objectCategory = parse(ObjectCategory.class, context, false);
		
		// The category selects how the arguments are read, so a NULL category fails before the
		// arguments are touched.
		if (objectCategory == null) {
			throw newParseException(context, "object category must not be NULL");
		}

		skipToNextSequenceElement(context);

		List<String> args;

		switch (objectCategory) {
			case MethodCall: {
				args = parseSequence(String.class, context, false);
				// For example, [MethodCall, []] fails here, and so does a NULL argument vector; a
				// single string is enough.
				if ((args == null) || (args.size() < 1)) {
					throw newParseException(context, "method-call argument vector must not be NULL and must contain (at least) 1 element");
				}
			}				break;
			
			
			case SubArticle: {
				args = parseSequence(String.class, context, false);
				// A sub-article needs three or more strings, so [SubArticle, [a, b]] is rejected
				// here.
				if ((args == null) || (args.size() < 3)) {
					throw newParseException(context, "sub-article argument vector must not be NULL and must contain (at least) 3 elements");
				}
			}				break;
				
			case Self:
			case ParentArticle:
			case TopArticle:
			case SubArticles:
			case SubArticlesDeep: {
				// argument is parsed and ignored
				parse(context, false);
				// These categories take no arguments, so the constructor receives an empty list
				// for them whatever the input held.
				args = Immutable.emptyList();
			}
				break;

			default:
				// Any category not handled above is rejected, with its name in the message.
				throw newParseException(context, "object category %s not supported", objectCategory);
		}
		
		// The enclosing sequence is closed only after the arguments have passed their checks.
		skipToEndOfSequence(context, sequenceStart);
		
		try {
			return new ObjectDefinition(objectCategory, args);
		}
		catch (final NullArgumentException ex) {
			// A null that the constructor rejects is reported by argument name.
			throw newParseException(null, "invalid NULL value in OAP ObjectDefinition (%s)", ex.getArgumentName());
		}
	}

	@Override
	protected ObjectDefinition doParse (final @Nonnull IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	//
	// OAPObjectDefinition formatting
	//
	
	@Override
	protected void doFormat (final @Nonnull Charset charset, final @Nonnull ObjectDefinition objectDefinition, final @Nonnull StringBuilder output) {
		throw new UnsupportedOperationException();
	}
}
