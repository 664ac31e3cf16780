/*
 * Parses a property definition from a sequence of type code, width, decimal digits and choice list
 * type, and works out from the type code which Java class the property's values use. parseElements
 * reads only the elements, without the enclosing brackets, so a caller that has already handled
 * the sequence start can use it directly. doParse accepts NULL and wraps parseElements in the
 * begin and end of the sequence. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropType;
import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class PropDefFormat extends CobraFormat<PropDef> {

public static final PropDefFormat INSTANCE = new PropDefFormat();

private PropDefFormat() {
	super(PropDef.class);
}

static PropDef parseElements(IOFMLParseContext context) throws ParseException {
	String propType = StringFormat.parse(context);
	if (Strings.gIsNullOrEmpty(propType)) {
		throw newParseException(context, "property type is NULL or empty");
	}

	skipToNextSequenceElement(context);
	Integer width = IntegerFormat.parse(context);
	// Width must be non-null and not negative. Decimal digits are only checked for NULL, so a
	// negative count gets past this method.
	if (width == null) {
		throw newParseException(context, "width in property definition must not be NULL");
	} else if (width < 0) {
		throw newParseException(context, "width in property definition must not be negative");
	}

	skipToNextSequenceElement(context);
	Integer decDigits = IntegerFormat.parse(context);
	if (decDigits == null) {
		throw newParseException(context, "dec-digits in property definition must not be NULL");
	}

	skipToNextSequenceElement(context);
	ChoiceListType choiceListType = parse(ChoiceListType.class, context, false);
	if (choiceListType == null) {
		throw newParseException(context, "choice-list-type in property definition must not be NULL");
	}

	// only used for builtin property types
	PropType propTypeEnum;
	Class<?> propValueType;

	switch (propType) {
	case "S":
		propTypeEnum = PropType.String;
		propValueType = String.class;
		break;
	case "T":
		propTypeEnum = PropType.Text;
		propValueType = String.class;
		break;
	case "Y":
		propTypeEnum = PropType.Symbolic;
		// For symbolic types with a FixedMultiV choice list the value class is an array, so one
		// property can hold several values. "Y" gives symbols and "YS" gives strings.
		propValueType = (choiceListType == ChoiceListType.FixedMultiV)
						? Symbol[].class : Symbol.class;
		break;
	case "YS":
		propTypeEnum = PropType.Symbolic;
		propValueType = (choiceListType == ChoiceListType.FixedMultiV)
						? String[].class : String.class;
		break;
	case "L":
		propTypeEnum = PropType.Length;
		propValueType = Decimal64.class;
		break;
	case "A":
		propTypeEnum = PropType.Angle;
		propValueType = Decimal64.class;
		break;
	case "N":
		propTypeEnum = PropType.Number;
		propValueType = Decimal64.class;
		break;
	case "B":
		propTypeEnum = PropType.Boolean;
		// Boolean property values are carried as Integer.
		propValueType = Integer.class;
		break;
	default:
		// Any other code must be a custom type starting with "CT ". The name after that
		// three-character prefix becomes the type name, so "CT Color" gives "Color". No value
		// class is passed to the constructor for custom types.
		if (!propType.startsWith("CT ")) {
			throw newParseException(context, "invalid property type '%s'", propType);
		}
		propTypeEnum = PropType.Custom;
		propValueType = Object.class;
	}

	try {
		if (propTypeEnum == PropType.Custom) {
			return new PropDef(propType.substring(3), width, decDigits, choiceListType);
		} else {
			// A number with zero decimal digits uses Integer instead of Decimal64. For example,
			// "N" with dec-digits 0 gives Integer, and with 2 gives Decimal64.
			if ((propTypeEnum == PropType.Number) && (decDigits == 0)) {
				propValueType = Integer.class;
			}
			return new PropDef(propTypeEnum, width, decDigits, choiceListType, propValueType);
		}
	} catch (IllegalArgumentException e) {
		// Values the PropDef constructor rejects become parse errors carrying its message.
		throw newParseException(context, "invalid property definition: %s", e.getMessage());
	}
}


@Override
protected PropDef doParse(IOFMLParseContext context) throws ParseException {
	if (consumeNULL(context)) {
		return null;
	}
	char sepB = parseBeginOfSequence(context);
	PropDef result = parseElements(context);
	skipToEndOfSequence(context, sepB);
	return result;
}

@Override
protected void doFormat(Charset charset, PropDef propDef,
		StringBuilder output) {
	throw new UnsupportedOperationException();
}

}
