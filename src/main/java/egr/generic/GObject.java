package egr.generic;

import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Abstract base class for generic data objects.
 * <p>
 * GObject subclasses provide implementations for cloning their instances.
 * Null references can be passed as method arguments and return values; the textual
 * representation of a null reference is <code>NULL</code>.
 */
public abstract class GObject implements Cloneable {
	/**
	 * Constructs a generic data object.
	 */
	protected GObject() {}
	
	/**
	 * Returns a reference to an object with the same value as the current object.
	 * <p>
	 * @return reference to a generic data object
	 */
	@Override
	public abstract GObject clone();
	
	/**
	 * Converts a generic data object to its textual representation.
	 * <p>
	 * The argument <code>obj</code> may be null.
	 * <p>
	 * @param obj reference to a generic data object or null
	 * @return a string representing the supplied object
	 */
	public static String formatCb(GObject obj) {
		// Null prints as NULL, the same token parseCb maps back to null.
		return (obj == null) ? "NULL" : obj.toString();
	}
	
	/**
	 * Composes a generic data object from its textual representation.
	 * <p>
	 * Trailing whitespace is skipped. If <code>str</code> does not represent a valid generic
	 * data object or if the complete string could not be consumed, an exception is thrown.
	 * The index of the first character <strong>not</strong> parsed can be obtained from the
	 * exception's <code>errorOffset</code> property and indicates the failing position.
	 * <p>
	 * @param str string representation of a generic data object
	 * @return reference to a generic data object or null
	 * @exception ParseException the supplied string could not be converted to a generic data object
	 */
	public static GObject parseCb(String str) throws ParseException {
		// Leading whitespace is skipped by the positional overload, so only trailing whitespace is
		// handled here. An empty or all-blank string fails there with "unexpected end of string".
		ParsePosition pos = new ParsePosition(0);
		GObject obj = parseCb(str, pos);
		
		int len = str.length();
		int cursor = pos.getIndex();
		while ((cursor < len) && CType.isAsciiSpace(str.charAt(cursor))) {
			cursor++;
		}
		// Any non-blank remainder fails, so "1 2" reports offset 2.
		if (cursor < len) {
			throw new ParseException("end of string expected", cursor);
		}
		return obj;
	}
	
	/**
	 * Composes a generic data object from its textual representation at the given index.
	 * <p>
	 * Supported are symbols (<code>Symbol(...)</code> or <code>@name</code>), vectors
	 * (<code>[...]</code> or <code>@[...]</code>), lists (<code>@(...)</code>), quoted strings,
	 * <code>NULL</code>, names, integers and floating point numbers.
	 * <p>
	 * A successful text-to-object conversion sets the parse position's index to the first character
	 * <strong>not</strong> consumed. If the object cannot be parsed from the given position,
	 * an exception is thrown and the parse position's <em>error index</em> is set to the failing
	 * position. After a parsing error occurs, the position index is restored to its initial
	 * value.
	 * <p>
	 * If the <code>str</code> argument is null, a <code>NullPointerException</code> is thrown.
	 * An <code>IndexOutOfBoundsException</code> exception is thrown if the parse position's index
	 * is not within the string's bounds.
	 * <p>
	 * @param str string representation of a generic data object
	 * @param pos cursor position indicating where to start parsing the object
	 * @return reference to a generic data object or null
	 * @exception ParseException the string does not contain a generic data object at the parse position
	 */
	public static GObject parseCb(String str, ParsePosition pos) throws ParseException {
		int oldPos = pos.getIndex();
		int len = str.length();
		int cursor = oldPos;
		
		// Checked before the try block, so an out-of-range index leaves the position's error index
		// untouched.
		if ((cursor < 0) || (cursor > len)) {
			throw new IndexOutOfBoundsException("parse position");
		}
		try {
			char ch = 0;
			// When the loop stops before the end, ch holds the first non-blank character.
			while ((cursor < len) && CType.isAsciiSpace(ch = str.charAt(cursor))) {
				cursor++;
			}
			if (cursor == len) {
				throw new ParseException("unexpected end of string", cursor);
			}
			// Tested before the name rule, so any text starting with "Symbol" goes to the symbol
			// parser instead of being read as a name.
			if ((ch == 'S') && str.regionMatches(cursor, "Symbol", 0, 6)) {
				pos.setIndex(cursor);
				String value = Strings.gParseSymbol(str, pos);
				return new GSymbolObj(value);
			}
			if ((ch == '@') || (ch == '[')) {
				char end = 0;
				if (ch == '[') {
					end = ']';
				} else {
					cursor++;
					// At the end of the string ch becomes 0, so end stays 0 and the text falls
					// through to the symbol parser.
					ch = (cursor == len) ? 0 : str.charAt(cursor);
					
					if (ch == '[') {
						end = ']';
					} else if (ch == '(') {
						end = ')';
					}
				}
				if (end != 0) {
					// Both "[" and "@[" yield a vector; only "@(" yields a list.
					GSequenceObj obj = (end == ']') ? new GVectorObj() : new GListObj();
					cursor++;
					while ((cursor < len) && CType.isAsciiSpace(ch = str.charAt(cursor))) {
						cursor++;
					}
					// An empty sequence such as "[ ]" or "@()" is accepted without parsing any
					// element.
					if ((cursor < len) && (ch == end)) {
						pos.setIndex(cursor + 1);
					} else {
						while (true) {
							pos.setIndex(cursor);
							// Elements may be any parsable object, including nested sequences and
							// NULL, which is stored as a null entry.
							obj.pushBack(GObject.parseCb(str, pos));
							
							cursor = pos.getIndex();
							while ((cursor < len) && CType.isAsciiSpace(ch = str.charAt(cursor))) {
								cursor++;
							}
							if (ch == end) {
								pos.setIndex(cursor + 1);
								break;
							}
							// Elements must be separated by commas; "[1 2]" fails at the offset of
							// the 2.
							if (ch != ',') {
								throw new ParseException("',' expected", cursor);
							}
							cursor++;
						}
					}
					return obj;
				}
				// Step back onto the '@' so the symbol parser sees the whole "@name" text.
				cursor--;
				pos.setIndex(cursor);
				String value = Strings.gParseSymbol(str, pos);
				return new GSymbolObj(value);
			}
			if (ch == '"') {
				pos.setIndex(cursor);
				String value = Strings.gParseCString(str, pos);
				return new GStringObj(value);
			}
			char next;
			// NULL counts only when it is not followed by a letter, digit or '_', so "NULLX" and
			// "NULL_1" parse as names.
			if (str.regionMatches(cursor, "NULL", 0, 4)) {
				if ((cursor + 4 == len)
					|| (!CType.isAsciiAlNum(next = str.charAt(cursor + 4))
						&& (next != '_'))) {
					pos.setIndex(cursor + 4);
					return null;
				}
			}
			// A name starts with a letter, '_' or ':' and may continue with digits and '.', e.g.
			// "a.b:c". A leading digit routes the text to number parsing instead.
			if (CType.isAsciiAlpha(ch) || (ch == '_') || (ch == ':')) {
				int valueStart = cursor;
				while ((++cursor < len)
					   && (CType.isAsciiAlNum(ch = str.charAt(cursor))
						   || (ch == '_')
						   || (ch == ':')
						   || (ch == '.'))) {
				}
				pos.setIndex(cursor);
				String value = str.substring(valueStart, cursor);
				return new GNameObj(value);
			}
			// The scan below only classifies the number. The position stays at its start, sign
			// included, so the final parser reads the whole token.
			pos.setIndex(cursor);
			boolean isReal = false;
			if ((ch == '+') || (ch == '-')) {
				cursor++;
				if (cursor == len) {
					throw new ParseException("unexpected end of string", cursor);
				}
				ch = str.charAt(cursor);
			}
			// Stops at the first non-digit. If the string ends, ch still holds the last digit and
			// cursor equals len.
			while (CType.isAsciiDigit(ch) && (++cursor < len)) {
				ch = str.charAt(cursor);
			}
			if (cursor < len) {
				if (ch == '.') {
					isReal = true;
				} else if (((ch == 'e') || (ch == 'E')) && (++cursor < len)) {
					if (((ch = str.charAt(cursor)) == '+') || (ch == '-')) {
						cursor++;
					}
					if ((cursor < len) && CType.isAsciiDigit(str.charAt(cursor))) {
						isReal = true;
					}
				}
			}
			if (isReal == false) {
				int value = Strings.gParseInt(str, pos, 0);
				return new GIntegerObj(value);
			}
			double value = Strings.gParseDouble(str, pos);
			return new GFloatObj(value);
		} catch (ParseException exc) {
			// Every failure restores the start index, including failures in nested elements, so
			// callers never see a partly consumed position.
			pos.setIndex(oldPos);
			pos.setErrorIndex(exc.getErrorOffset());
			throw exc;
		}
	}
}
