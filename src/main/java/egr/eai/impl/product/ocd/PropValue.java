package egr.eai.impl.product.ocd;

import egr.eai.product.PropertyValueException;
import egr.eai.product.ocd.DataAccessException;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.BooleanHolder;
import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

// ///////////////////////////////////////////////////////////////////////////
// PropValue

/** Value of a product property. */
abstract class PropValue implements Comparable<PropValue> {

	/** Reasons for a value being undefined. */
	enum UndefReason {
		/** No reason given. */
		Default,
		NotSpecified_C,
		NotSpecified_NL,
		NotRestricted,
		Invalid,
	}

	/** Identifies which type of data is contained in the property value. */
	public enum Type {
		Undefined,
		String,
		Number,
		List,
		;
		/** Lower-case name, computed once. */
		@Override
		public String toString() {
			// Lazily cached. Concurrent first calls may each compute it, but the results are equal
			// strings.
			String str = m_str;
			if (str == null) {
				str = CType.asciiToLower(name());
				m_str = str;
			}
			return str;
		}

		private String m_str;
	}

	// ==========
	// special undefined values
	// ==========

	/** A plain UNDEFINED value. */
	static final PropValue UNDEFINED = new _UndefinedValue(UndefReason.Default);
	/** Undefined value of reason NotSpecified_C. */
	static final PropValue NOT_SPECIFIED_C = new _UndefinedValue(UndefReason.NotSpecified_C);
	/** Undefined value of reason NotSpecified_NL. */
	static final PropValue NOT_SPECIFIED_NL = new _UndefinedValue(UndefReason.NotSpecified_NL);
	/** Undefined value of reason NotRestricted. */
	static final PropValue NOT_RESTRICTED = new _UndefinedValue(UndefReason.NotRestricted);
	/** Undefined value read from the OFML string "VOID". */
	static final PropValue VOID = new _UndefinedValue(UndefReason.Default);
	/** Undefined value read from the OFML string "UNSPECIFIED". */
	static final PropValue UNSPECIFIED = new _UndefinedValue(UndefReason.Default);
	/** Undefined value read from the OFML string "NOVALUE". */
	static final PropValue NOVALUE = new _UndefinedValue(UndefReason.Default);
	/** Explicitly marked as being invalid. */
	static final PropValue INVALID = new _UndefinedValue(UndefReason.Invalid);

	// ==========
	// special string values
	// ==========

	/** The empty string. */
	static final PropValue EMPTY_STRING = new _StringValue("", false);

	// ==========
	// special number values
	// ==========

	/** Numeric zero. */
	static final PropValue ZERO = new _NumberValue(Decimal64.ZERO);

	// ==========
	// special list values
	// ==========

	private static final List<PropValue> s_emptyList = Collections.emptyList();
	/** An empty list. */
	static final PropValue EMPTY_LIST = new _ListValue(s_emptyList);

	// ==========
	// private data
	// ==========

	private static final BooleanHolder s_ok = new BooleanHolder();

	// ==========
	// factory functions
	// ==========

	/** Present this PropValue as a Predicate. */
	static Predicate<PropValue> equalPredicate(PropValue pval) {
		// Uses the equals of pval, so pval must not be null.
		return pval::equals;
	}

	/** Create a new string value, possibly case-insensitive. */
	static PropValue valueOf(String arg, boolean ignoreCase) {
		if (arg.isEmpty())
			return EMPTY_STRING;
		else
			return new _StringValue(arg, ignoreCase);
	}

	/** Create a new numeric value. */
	static PropValue valueOf(Decimal64 arg) {
		// All zero numbers share the ZERO instance.
		if (arg.isZero())
			return ZERO;
		else
			return new _NumberValue(arg);
	}
	/** Create a new numeric value rounded to the given number of decimal digits. */
	static PropValue valueOf(Decimal64 arg, int decDigits) {
		// ZERO is shared only when no rounding is asked for. With decDigits != 0 a zero result is
		// a new instance.
		if (decDigits == 0 && arg.isZero())
			return ZERO;
		else
			return new _NumberValue(round(arg, decDigits));
	}

	/** Create a new list value. */
	static PropValue valueOf(List<PropValue> values) {
		if (values.isEmpty())
			return EMPTY_LIST;
		else
			return new _ListValue(values);
	}

	// ==========
	// object functions
	// ==========

	/** String representation of the value. */
	@Override
	public abstract String toString();

	@Override
	public abstract boolean equals(Object arg);

	@Override
	public abstract int hashCode();

	@Override
	public abstract int compareTo(PropValue arg);

	// ==========
	// simple property values
	// ==========

	abstract boolean equals(PropValue arg);

	/** Compare two property values; an undefined argument sorts before any defined value. */
	final int compare(PropValue arg) {
		// Discards the undefined-argument flag by writing to the shared holder.
		return compare(arg, s_ok);
	}

	/**
	 * Compare two property values; an undefined argument sorts before any defined value.
	 * The flag is cleared if the argument is undefined.
	 */
	final int compare(PropValue arg, BooleanHolder bFlag) {
		int res;

		// Undefined arguments are handled here, so _compare only sees defined ones. Both undefined
		// gives 0; a defined this against an undefined argument gives 1.
		if (arg instanceof _UndefinedValue) {
			bFlag.value = false;
			res = (this instanceof _UndefinedValue)? 0 : 1;
		}
		else {
			res = _compare(arg, bFlag);
		}
		return res;
	}

	/** Compare two property values (low-level). */
	abstract int _compare(PropValue arg, BooleanHolder bFlag);

	/** Match this value against a pattern. */
	final boolean patternMatch(String pattern) {
		return patternMatch(pattern, s_ok);
	}

	/** Match this value against a pattern. */
	boolean patternMatch(String pattern, BooleanHolder bFlag) {
		// not applicable to this value type
		bFlag.value = false;
		return false;
	}

	// ==========
	// accessor
	// ==========

	/** Test if this is undefined. */
	final boolean isUndefined() {
		return (this instanceof _UndefinedValue);
	}

	/** Test if this is a NOT_SPECIFIED state. */
	boolean isNotSpecified() {
		return false;
	}

	/** Test if this is the NOT_RESTRICTED state. */
	boolean isNotRestricted() {
		return false;
	}

	/** Test if this is the INVALID state. */
	boolean isInvalid() {
		return false;
	}

	/** Test if this is an ordinary UNDEFINED value. */
	boolean isOrdinaryUndefined() {
		return false;
	}

	/** Test if this is a not-specified value that cannot be restricted. */
	boolean isNonRestrictableNotSpecified() {
		return false;
	}

	/** Test if this holds a String value. */
	final boolean isString() {
		return (this instanceof _StringValue);
	}

	/** Test if this holds a number value. */
	final boolean isNumber() {
		return (this instanceof _NumberValue);
	}

	/** Test if this holds a list value. */
	final boolean isList() {
		return (this instanceof _ListValue);
	}

	/** Get the type of this PropValue. */
	abstract Type getType();

	/** Get the string value. */
	String getString() {
		// Defaults for non-string, non-number and non-list values: "", zero, an empty list and
		// UNDEFINED elements.
		return "";
	}

	/** Get the number value. */
	Decimal64 getNumber() {
		return Decimal64.ZERO;
	}

	/** Test if this is an empty list. */
	boolean isEmptyList() {
		return true;
	}

	/** Get the list size. */
	int getListSize() {
		return 0;
	}

	/** Get a list element. */
	PropValue getListElement(int idx) {
		return PropValue.UNDEFINED;
	}

	/** Get the list value. */
	List<PropValue> getList() {
		return Collections.emptyList();
	}

	/** Set the ignore-case flag (only for string values). */
	PropValue setIgnoreCase(boolean bFlag) {
		// ignored for other values
		return this;
	}

	/** Get the ignore-case flag (only for string values). */
	boolean getIgnoreCase() {
		return true; // sensible default
	}

	/** Convert a string value to upper case, or return itself if not a string. */
	PropValue toUpper() {
		// do nothing
		return this;
	}

	// ==========
	// conversion functions
	// ==========

	/** Format this value for the given property. */
	String format(OCDProperty prop) {
		return format(prop, null);
	}

	/** Format this value for the given property. */
	abstract String format(OCDProperty prop, CodeScheme codeScheme);

	// ==========
	// Helper functions
	// ==========

	/** Return an order value for the primary comparison. */
	protected abstract int primaryOrderValue();

	// ==========
	// detailed conversion functions
	// ==========

	/** Convert to an ODB value. */
	GDRValue toODBValue(OCDProperty prop) throws DataAccessException {
		// Default impl: Converts to OFML value
		return toOFMLValue(prop);
	}

	/** Convert to an OFML value. */
	abstract GDRValue toOFMLValue(OCDProperty prop) throws DataAccessException;

	/** Convert an OFML value. */
	static PropValue fromOFMLValue(OCDProperty prop, GDRValue inVal)
		throws PropertyValueException, DataAccessException {

		GDRValue.Type vt = inVal.getType();
		switch (vt) {
		case Null: {
				return UNDEFINED;
			}

		case String: {
				GDRString gStr = inVal.asString();
				// These OFML keywords map to their own undefined instances before any type check.
				// Other strings fall through.
				switch (gStr.getString()) {
				case "VOID":
					return VOID;
				case "UNSPECIFIED":
					return UNSPECIFIED;
				case "NOVALUE":
					return NOVALUE;
				}
			}
			break;

		default:
			break;
		}

		// Now, it must be a number, or String of the proper type.
		PropType propType = prop.getType();
		if (propType == PropType.Numeric || propType == PropType.Length) {
			GDRNumber gNum = inVal.asNumber();
			if (gNum == null) {
				throw new PropertyValueException(prop.getPropId(), "property value has wrong type (%s)", vt);
			}

			return valueOf(gNum.decimal64Value(), prop.getDecDigits());
		}
		else {
			GDRString gStr = inVal.asString();
			if (gStr == null) {
				throw new PropertyValueException(prop.getPropId(), "property value has wrong type (%s)", vt);
			}

			OCDProductDb prodDb = prop.getProductDb();
			boolean igcFlag = prop.getIgnoreCase();
			// The string is unescaped before matching, so an escaped symbol finds its predefined
			// value.
			PropValue stkVal = valueOf(removeEscapes(prodDb, gStr.getString()), igcFlag);

			// Return the matching predefined value, if any.
			for (OCDPropertyValue propVal : prop.getValues()) {
				if (propVal.getValue().equals(stkVal)) {
					// Returns the predefined instance itself, not stkVal.
					return propVal.getValue();
				}
			}

			// Otherwise keep the string as read
			return valueOf(gStr.getString(), igcFlag);
		}
	}

	static Decimal64 round(Decimal64 operand) {
		return round(operand, 0);
	}

	/** Round half up to the given number of decimal digits. */
	static Decimal64 round(Decimal64 operand, int decDigits) {
		Decimal64 ret;
		if (decDigits == 0) {
			ret = operand.roundHalfUp();
		}
		else {
			// Shifts, rounds and shifts back. Example: 2.345 with 2 digits gives 234.5, then 235,
			// then 2.35. Negative digits round to tens: 1250 with -2 gives 13, then 1300.
			ret = operand.scaleB(decDigits).roundHalfUp().scaleB(-decDigits);
		}
		return ret;
	}

	/** Intersect two lists, keeping the order of the first one. */
	static List<PropValue> intersect(List<PropValue> lst1, List<PropValue> lst2) {
		int size1 = lst1.size();
		int size2 = lst2.size();
		// The result cannot exceed the shorter list, so the loop stops early once it is full.
		int maxSize = Math.min(size1, size2);
		// The result cannot exceed the shorter list
		List<PropValue> lst3 = new ArrayList<>(maxSize);

		for (PropValue pval1 : lst1) {
			// Linear search per element, so the cost is size1 * size2.
			if (Algorithm.gFindIf(lst2, equalPredicate(pval1)) >= 0) {
				lst3.add(pval1);
			}
			if (lst3.size() == maxSize) {
				break;
			}
		}
		return lst3;
	}

	/**
	 * Intersect the list with a set of strings.
	 * Case-insensitive values are looked up case-folded.
	 */
	static List<PropValue> intersect(List<PropValue> lst1, StringHashSet sh2) {
		int size1 = lst1.size();
		int size2 = sh2.size();

		// The result cannot exceed the smaller size
		int maxSize = Math.min(size1, size2);
		List<PropValue> lst3 = new ArrayList<>(maxSize);

		String strVal;
		for (PropValue val1 : lst1) {
			strVal = val1.toString();
			// For case-insensitive values the set must hold case-folded strings, or no match is
			// found.
			if (val1.getIgnoreCase()) {
				strVal = Strings.gCasefold(strVal);
			}
			if (sh2.contains(strVal)) {
				lst3.add(val1);
			}
			if (lst3.size() == maxSize)
				break;
		}
		return lst3;
	}

	/** Escape a symbol value if needed. */
	static String addEscapes(OCDProductDb prodDb, String val) {

		if (!needEscapes(prodDb, val)) {
			return val;
		}
		else {
			// Only called when needed. _addEscapes reads charAt(0), so empty strings must not
			// reach it.
			return _addEscapes(prodDb, val);
		}
	}

	/** Undo the symbol escaping of a value, if it is escaped. */
	static String removeEscapes(OCDProductDb prodDb, String val) {

		if (!isEscaped(prodDb, val)) {
			return val;
		}

		final int len = val.length();
		switch (prodDb.getSymbolEscapeMode()) {

		default:
			return val;

		case Compatible: {
				// Strips the prefix only. isEscaped has already checked that a digit follows it.
				return val.substring(prodDb.getSymbolPrefix().length());
			}

		case Safe: {
				int pos = 0;
				// Every escape sequence shrinks, so the output never exceeds the input length.
				char cBuf[] = new char[len]; // use at most original length

				int idx = 0;
				// Check whether we start with _S
				if (len >= 2) {
					char c = val.charAt(0);
					// A leading S before a digit marks an escaped leading digit. Example: "S1x"
					// gives "1x".
					if (c == 'S' && CType.isAsciiDigit(val.charAt(1))) {
						idx++; // skip S in front of digit, instead of _S
					}
					else if (c == '_' && val.charAt(1) == 'S') {
						cBuf[pos++] = 'S';
						idx += 2;
					}
				}

				char c;
				char n1;
				while (idx < len) {
					c = val.charAt(idx++);
					if (c != '_' || idx >= len) {
						// Pass through
					}
					else {
						// Handle __ -> _ and _xy -> hexchar
						n1 = val.charAt(idx);
						// "__" gives one '_'. Example: "a__b" gives "a_b".
						if (n1 == '_') { // __
							// quoted _
							++idx;
						}
						else if (!CType.isAsciiXDigit(n1)) {
							// Not a control sequence
						}
						else if (idx + 1 >= len) {
							// Not enough hex digits
						}
						else {
							char n2 = val.charAt(idx+1);
							if (CType.isAsciiXDigit(n2)) {
								// Convert to character and consume the two hex digits
								c = (char)(Character.digit(n1, 16) << 4 | Character.digit(n2, 16));
								idx += 2;
							}
						}
					}

					cBuf[pos++] = c;
				}
				return new String(cBuf, 0, pos);
			}
		}
	}

	/** Check whether a value needs escaping. */
	protected static boolean needEscapes(OCDProductDb prodDb, String val) {
		final int len = val.length();
		if (len == 0) {
			return false; // empty string
		}
		char c = val.charAt(0);
		switch (prodDb.getSymbolEscapeMode()) {

		default:
		case Undefined: {
				return false;
			}

		case Compatible: {
				// Compatible escapes only values starting with a digit.
				return CType.isAsciiDigit(c);
			}

		case Safe: {
				// Escape leading non-letters or leading S followed by digit,
				// and all non-AlNum characters
				if (!CType.isAsciiAlpha(c) || c == 'S' && len >= 2 && CType.isAsciiDigit(val.charAt(1))) {
					return true; // leading non-letter needs escaping, leading S followed by digits too
				}
				else {
					for (int i = 1; i < len; ++i) {
						c = val.charAt(i);
						if (!CType.isAsciiAlNum(c)) {
							return true; // non-AlNum needs escaping
						}
					}
				}
				return false; // fine
			}
		}
	}

	/** Check whether a value is already escaped. */
	protected static boolean isEscaped(OCDProductDb prodDb, String val) {
		final int len = val.length();
		switch (prodDb.getSymbolEscapeMode()) {

		default:
		case Undefined: {
				return false;
			}

		case Compatible: {
				String strPrefix = prodDb.getSymbolPrefix();
				int spfxlen = strPrefix.length();
				if (len <= spfxlen) {
					return false; // too short
				}
				if (!val.startsWith(strPrefix)) {
					return false; // Needs escaping
				}
				// Escaped means prefix, then a digit, and longer than the prefix.
				if (!CType.isAsciiDigit(val.charAt(spfxlen))) {
					return false; // Needs escaping
				}
				return true; // fine
			}

		case Safe: {
				// Check for leading S digit, leading _S, or any _
				if (len >= 2) {
					char c = val.charAt(0);
					if (c == '_') {
						if (val.charAt(1) == 'S') {
							return true; // leading _S is escaped
						}
					}
					else if (c == 'S') {
						if (CType.isAsciiDigit(val.charAt(1))) {
							return true; // leading S followed by digit is escaped
						}
					}
				}
				// In all other cases, we check whether there is at least one _
				if (val.indexOf('_') != -1) {
					return true;
				}
				return false; // Otherwise it is not escaped
			}
		}
	}

	/** Escape a symbol value unconditionally. */
	protected static String _addEscapes(OCDProductDb prodDb, String val) {
		switch (prodDb.getSymbolEscapeMode()) {

		default:
			return val;

		case Compatible: {
				return prodDb.getSymbolPrefix() + val;
			}

		case Safe: {
				int pos = 0;
				int first = 0;
				final int len = val.length();
				// There is room for a leading "_S" plus some escapes. The loop grows the buffer
				// further as needed.
				char cBuf[] = new char[len+10];
				// Maybe escape leading S digit
				char c = val.charAt(0);
				if (CType.isAsciiDigit(c)) {
					// Leading digit
					cBuf[pos++] = 'S';
				}
				else if (c == 'S') {
					// S followed by digit
					if (CType.isAsciiDigit(val.charAt(1))) {
						// Escape leading S followed by digit as _S
						cBuf[pos++] = '_';
						cBuf[pos++] = 'S';
						first = 1;
					}
				}
				// Now escape all other non-AlNum characters (_xy)
				for (int i=first; i < len; ++i) {
					// Pre-grow the buffer, since we might add three chars
					if (pos + 3 > cBuf.length) {
						cBuf = Arrays.copyOf(cBuf, cBuf.length*2);
					}
					c = val.charAt(i);
					if (CType.isAsciiAlNum(c)) {
						// Append letter and digits
						cBuf[pos++] = c;
					}
					else if (c == '_') {
						// To escape _ we write _ twice
						cBuf[pos++] = '_';
						cBuf[pos++] = '_';
					}
					else {
						// Escape other characters with their hex codes
						cBuf[pos++] = '_';
						// Only the low 8 bits of c are encoded as two hex digits. Example: '-'
						// (0x2D) gives "_2D".
						cBuf[pos++] = _toHexDigit(c>>>4);
						cBuf[pos++] = _toHexDigit(c);
					}
				}
				return new String(cBuf, 0, pos);
			}
		}
	}

	/** Upper-case hex digit of the lowest four bits. */
	private static char _toHexDigit(int n) {
		n &= 15;
		// Example: n = 11 gives 'A' - 10 + 11 = 'B'.
		return (char)((n < 10 ? '0' : 'A'-10) + n);
	}

}
