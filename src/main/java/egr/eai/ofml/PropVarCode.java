package egr.eai.ofml;

import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.OutOfRangeException;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Read-only Map view over PVC text of the form key=value;key=value. Only the start index of each
 * key is stored, and keys and values are reread from the string on every lookup. The mutators
 * inherited from AbstractMap throw UnsupportedOperationException.
 */
public final class PropVarCode extends AbstractMap<String,Object> {

	public PropVarCode(String pvc) {
		if (pvc == null)
			throw new NullArgumentException("pvc");

		StringCharacterIterator it = new StringCharacterIterator(pvc);

		m_pvc = pvc;
		m_iter = it;
		// For "a=1;b=@x" the table is [0,4] and size is 2.
		Offsets offsets = computeOffsetTable(it);
		m_offsets = offsets.table;
		m_size = offsets.size;
	}

	@Override
	public int size() {
		return m_size;
	}

	@Override
	public boolean isEmpty() {
		return m_size == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		// findKey returns 0 when the key is absent. Otherwise it returns the index past '=', which
		// is at least 2, so > 0 means found. A non-String key throws ClassCastException and a null
		// key throws NullPointerException.
		return findKey((String)key) > 0;
	}

	@Override
	public Object get(Object key) {
		int i = findKey((String)key);
		// null stands for an absent key, the NULL literal, or a value that fails to parse or is
		// followed by something other than ';'.
		return i > 0 ? parseValue(i) : null;
	}

	@Override
	public Set<Map.Entry<String,Object>> entrySet() {
		EntrySet es = m_entrySet;
		if (es == null) {
			es = new EntrySet();
			m_entrySet = es;
		}

		return es;
	}

	/** Matches the PVC against the specified expression.
	 *	@param	expr Code snippet of the form
	 *			<i>attr1</i>=<i>value1</i>; <i>attr2</i>=<i>value2</i>; ...
	 *	@return	number of attribute/value pairs in this PVC matching an
	 *			expression in <code>expr</code> or <code>-1</code> if any
	 *			(or all) of these correspond to the same attribute but have
	 *			different values 
	 */
	public int match(String expr) {
		// Each identifier=value field in expr is compared with the first PVC entry that has the
		// same key. Fields without '=' are skipped. done[] counts each PVC entry once, even if
		// expr names its key more than once.
		CharacterIterator eit = new StringCharacterIterator(expr);
		String pvc = m_pvc;
		int matched = 0;
		int[] offsets = m_offsets;
		int size = m_size;
		boolean[] done = new boolean[size];

		for (char c = eit.current(); c != CharacterIterator.DONE; c = eit.next()) {
			if (CType.isAsciiAlpha(c) || c == '_') {
				int key_start = eit.getIndex();

				while (CType.isAsciiAlNum(c = eit.next()) || c == '_') ;

				if (c == '=') {
					int key_beg = key_start;
					int key_len = eit.getIndex()-key_start;
					c = eit.next();
					int val_beg = eit.getIndex();
					skipToEndOfField(eit,c);
					int val_end = eit.getIndex();

					for (int i = 0; i < size; ++i) {
						int off = offsets[i];

						// The '=' check below rejects a PVC key that only begins with the expr
						// key, e.g. "ab=" when looking for "a".
						if (pvc.regionMatches(off,expr,key_beg,key_len)) {
							int key_end = off + key_len;

							if (key_end<pvc.length() && pvc.charAt(key_end) == '=') {
								// A value ends at the next ';' outside a quoted string, or at the
								// end of the PVC. In "a=1;b=2" the value of a spans index 2 up to
								// 3.
								CharacterIterator pit = new StringCharacterIterator(pvc,key_end+1);
								skipToEndOfField(pit,pit.current());
								int pvc_val_end = pit.getIndex();

								// A differing value for any shared key fails the whole match at
								// once, whatever was matched so far.
								if (!compareValues(pvc,key_end+1,pvc_val_end,expr,val_beg,val_end))
									return -1;

								if (!done[i]) {
									done[i] = true;
									++matched;
								}
								// Only the first PVC entry with this key is compared.
								break;
							}
						}
					}
				} else
					skipToEndOfField(eit,c);
			} else
				skipToEndOfField(eit,c);
		}

		return matched;
	}

	/** Returns the key of the entry at the specified index.
	 */
	private String getKey(int idx) {
		assert(idx < m_size);
		int start = m_offsets[idx];
		// Key characters are letters, digits and '_', so the first '=' after the start ends the
		// key.
		int eq = m_pvc.indexOf('=',start);
		return m_pvc.substring(start,eq);
	}

	/** Returns the parsed value of the entry at the specified index.
	 */
	private Object getValue(int idx) {
		assert(idx < m_size);
		int eq = m_pvc.indexOf('=',m_offsets[idx]);
		return parseValue(eq+1);
	}

	/**
	 * Returns the index just past the key's '=', or 0 if no entry has this key. With duplicate
	 * keys the first one wins.
	 */
	private int findKey(String key) {
		int key_len = key.length();
		String pvc = m_pvc;
		int[] offsets = m_offsets;
		int size = m_size;

		for (int i = 0; i < size; ++i) {
			int off = offsets[i];

			if (pvc.regionMatches(off,key,0,key_len)) {
				int key_end = off + key_len;
				if (key_end<pvc.length() && pvc.charAt(key_end) == '=')
					return key_end+1;
			}
		}

		return 0;
	}

	/**
	 * m_iter is shared, so every call repositions it.
	 */
	private Object parseValue(int i) {
		CharacterIterator vit = m_iter;
		vit.setIndex(i);

		try {
			Object o = parseLiteral(vit);
			char d = vit.current();
			return d == ';' || d == CharacterIterator.DONE ? o : null;
		} catch (ParseException x) {
			return null;
		}
	}

	/**
	 * Records the start of every field that begins with an identifier followed directly by '='.
	 * Other fields, including ones with leading whitespace, are skipped and not counted. The table
	 * starts with 8 slots and doubles when full; empty input gives size 0.
	 */
	private static Offsets computeOffsetTable(CharacterIterator it) {
		int[] offt = new int[8];
		int size = 0;
		
		char c = it.current();
		
		for (;;) {
			if (CType.isAsciiAlpha(c) || c == '_') {
				int start = it.getIndex();
				while (CType.isAsciiAlNum(c = it.next()) || c == '_');
				
				if (c == '=') {
					if (size == offt.length)
						offt = Arrays.copyOf(offt,size*2);
					offt[size++] = start;
					// Steps past '='. The value is skipped by skipPastEndOfField, so a ';' inside
					// a quoted string does not end the field.
					c = it.next();
				}
			}
		
			if ((c = skipPastEndOfField(it,c)) == CharacterIterator.DONE)
				return new Offsets(offt,size);
		}
	}
	
	/**
	 * Leaves the iterator on the ending ';' or at the end of the text; quoted strings are skipped
	 * whole.
	 */
	private static void skipToEndOfField(CharacterIterator it, char c) {
		while (c != CharacterIterator.DONE && c != ';')
			c = c == '"' ? scanString(it) : it.next();
	}

	/**
	 * Also steps past the ';' and returns the first character of the next field, or DONE.
	 */
	private static char skipPastEndOfField(CharacterIterator it, char c) {
		while (c != CharacterIterator.DONE && c != ';')
			c = c == '"' ? scanString(it) : it.next();
		
		return c == CharacterIterator.DONE ? c : it.next();
	}

	/**
	 * Returns the character after the closing quote, or DONE if the string is unterminated. A
	 * backslash takes the next character into the string, so \" does not close it.
	 */
	private static char scanString(CharacterIterator it) {
		assert(it.current() == '"');
		char c = it.next();
		
		for (;;) {
			if (c == '"' || c == CharacterIterator.DONE)
				return it.next();
			if (c == '\\')
				it.next();
			c = it.next();
		}

	}
	/** Parses symbol/string/int/double.
	*/
	private static Object parseLiteral(CharacterIterator it) throws ParseException {
		char d = it.current();

		// A value starting with 'N' is tried as NULL before it is tried as a number.
		if (d == '@') {
			return parseSymbol(it);
		} else if (d == '"') {
			return Strings.gParseCString(it);
		} else if (!tryParseNullLiteral(it)) {
			int radix = Strings.gTestForNumber(it, false);
			if (radix < 0)
				throw new ParseException("symbol/string/number expected",
					it.getIndex());
			if (radix >= 2) {
				int s = it.getIndex();
				try {
					return Strings.gParseInt(it, radix);
				} catch (OutOfRangeException x) {
					// out-of-range decimal integers fall back to double
					if (radix != 10)
						throw x;
					// Rewind, since gParseInt may already have consumed digits.
					it.setIndex(s);
				}
			}
			return Strings.gParseDouble(it);
		}
			
		// Reached only for the NULL literal, which maps to Java null.
		return null;
	}

	/** Parses "@foo" or "@"bar"" (without whitespace between '@', and foo/"bar">.
	 *	Character iterator MUST be positioned on '@'.
	 */
	private static Symbol parseSymbol(CharacterIterator it) throws ParseException {
		if (it.current() != '@')
			throw new ParseException("symbol literal expected",it.getIndex());
			
		char c = it.next();
		String id;
		
		if (c == '"')
			id = Strings.gParseCString(it);
		else if (CType.isAsciiAlpha(c) || c == '_') {
			StringBuilder str = new StringBuilder();
			for(;;) {
				str.append(c);
				if ((c = it.next()) != '_' && !CType.isAsciiAlNum(c))
					break;
			}
			
			id = str.toString();
		} else
			throw new ParseException("ASCII letter or '_' expected after '@'",
				it.getIndex());
			
		return new Symbol(id);
	}

	/** Tries to parse "NULL" followed by something that's not an identifier 
	 *	character. Always restores the original position if not successful.
	 */
	private static boolean tryParseNullLiteral(CharacterIterator it) {
		char c = it.current();
		
		if (c == 'N') {
			int s = it.getIndex();
			c = it.next();
			
			// "NULL" must be followed by a non-identifier character, so "NULLX" and "NUL" are
			// rejected and the position is restored.
			if (c == 'U' && it.next() == 'L' && it.next() == 'L') {
				c = it.next();
				
				if (!CType.isAsciiAlNum(c) && c != '_')
					return true;
			}
			
			it.setIndex(s);
		}
		
		return false;
	}

	/** Compares two snippets of OFML code as PVCs for equality. Assumes that
	 *	the snippets are of the same type parsable as PVCs, otherwise the
	 *	result is undefined.
	 */
	private static boolean compareValues(String v1, int v1_beg, int v1_end,
			String v2, int v2_beg, int v2_end) {
		// Each iterator is bounded to its value, so DONE marks the value's end; the comparers use
		// it to require that nothing follows.
		CharacterIterator v1_it = new StringCharacterIterator(
				v1,v1_beg,v1_end,v1_beg);
		CharacterIterator v2_it = new StringCharacterIterator(
				v2,v2_beg,v2_end,v2_beg);
		
		char v1_first = v1_it.current();
		char v2_first = v2_it.current();
		
		// The kind is chosen from the first value only. A non-numeric second value then fails
		// inside compareNumbers.
		switch (v1_first) {
		case '@':
			if (v2_first != '@')
				return false;
			return compareSymbols(v1_it,v2_it);
		case '"':
			if (v2_first != '"')
				return false;
			return compareStrings(v1_it,v2_it);
		default:
			return compareNumbers(v1_it,v2_it);
		}
	}

	/**	Symbols of the form @identifier are compared by comparing the
	 * 	identifiers. Symbols of the form @"sym-bol" are parsed and compared
	 *	as strings.
	 *	@param	v1	(initial) symbol code
	 *	@param	v2	(initial) symbol code
	 *	@return	true iff v1==v2
	 */
	private static boolean compareSymbols(CharacterIterator v1, CharacterIterator v2) {
		assert(v1.current() == '@' && v2.current() == '@');
		char v1_first = v1.next();
		char v2_first = v2.next();
				
		// Plain identifiers are compared character by character and are equal only if both end at
		// the same point. Mixed forms such as @foo and @"foo" go through the parsers and compare
		// equal.
		if ((CType.isAsciiAlpha(v1_first) || v1_first == '_') &&
		(CType.isAsciiAlpha(v2_first) || v2_first == '_')) {
			do {
				if (v1_first != v2_first)
					return false;
				v1_first = v1.next();
				v2_first = v2.next();
			} while (v1_first != CharacterIterator.DONE &&
					v2_first != CharacterIterator.DONE);
			
			return v1_first == v2_first;
		} else {
			try {	
				String v1_sym = v1_first == '"' ? Strings.gParseCString(v1) :
						Strings.gParseIdentifier(v1);
				String v2_sym = v2_first == '"' ? Strings.gParseCString(v2) :
						Strings.gParseIdentifier(v2);
					
				if (!v1_sym.equals(v2_sym))
					return false;
				
				v1_first = v1.current();
				v2_first = v2.current();
				return v1_first == CharacterIterator.DONE &&
						v2_first == CharacterIterator.DONE;
			} catch (ParseException x) {
				return false;
			}
		}
	}

	/**	This compares two string literals. Strings without escaped characters
	 *	are compared directly, otherwise both are parsed.
	 *	@param	v1	(initial) string code
	 *	@param	v2	(initial) string code
	 *	@return	true iff v1==v2
	 */
	private static boolean compareStrings(CharacterIterator v1, CharacterIterator v2) {
		assert(v1.current() == '"' && v2.current() == '"');
		int v1_start = v1.getIndex();
		int v2_start = v2.getIndex();
		char v1_c1, v2_c1;
		
		for (;;) {
			v1_c1 = v1.next();
			v2_c1 = v2.next();
			
			// Raw text is compared until the first difference or backslash. An escape in either
			// string sends both through the parser, since the same text can be written with
			// different escapes.
			if (v1_c1 != v2_c1) {
				if (v1_c1=='\\' || v2_c1=='\\')
					break;
				return false;
			}
			// Equal only when the closing quote is the last character of both values.
			if (v1_c1 == '"')
				return v1.next() == CharacterIterator.DONE &&
						v2.next() == CharacterIterator.DONE;
			if (v1_c1 == '\\')
				break;
			if (v1_c1 == CharacterIterator.DONE)
				return false;
		}
		
		// in case either or both have escape sequences we'll use the
		//	string parsers.
		
		v1.setIndex(v1_start);
		v2.setIndex(v2_start);
		
		try {
			String v1_str = Strings.gParseCString(v1);
			String v2_str = Strings.gParseCString(v2);
				
			if (!v1_str.equals(v2_str))
				return false;
					
			v1_c1 = v1.current();
			v2_c1 = v2.current();
			return v1_c1 == CharacterIterator.DONE &&
					v2_c1 == CharacterIterator.DONE;
		} catch (ParseException x) {
			return false;
		}
	}

	/** Compares two numbers to see if they're equal. If either looks like a
	 *	hex or octal number then both are parsed and compared as doubles.
	 *	Otherwise mantissas and exponents are compared digit by digit.
	 *	@param	v1	start of code representing a numeric value 
	 *	@param	v2	start of code representing a numeric value (code)
	 *	@return	true iff v1==v2
	 */
	private static boolean compareNumbers(CharacterIterator v1, CharacterIterator v2) {
		// Hex and octal cannot be compared digit by digit with decimals, so both are parsed; 0x10
		// equals 16.
		if (looksHexOrOctal(v1) || looksHexOrOctal(v2)) {
			try {
				double d1 = parseNumber(v1);
				double d2 = parseNumber(v2);
				return d1 == d2;
			} catch (ParseException x) {
				return false;
			}
		} else {
			ParseContext v1_ctx = new ParseContext();
			ParseContext v2_ctx = new ParseContext();
		
			// Both numbers are normalised: leading zeros are skipped, significant digits are
			// compared in step ignoring the point, and leftover digits must be zeros. exp ends up
			// as the power of ten of the first significant digit, so "1.50" and "15e-1" both get
			// exp 0.
			if (!skipLeadingZeros(v1,v1_ctx) || !skipLeadingZeros(v2,v2_ctx))
				return false;

			if (!compareMantissa(v1,v2,v1_ctx,v2_ctx))
				return false;
		
			if (!parseExponent(v1,v1_ctx) || !parseExponent(v2,v2_ctx))
				return false;
		
			// Differing exponents or signs are accepted only when both values are zero, e.g.
			// "0.0" (exp -2) and "-0.00e5" (exp 2).
			return v1_ctx.zero && v2_ctx.zero ||
					v1_ctx.exp == v2_ctx.exp && v1_ctx.neg == v2_ctx.neg;
		}
	}

	/** Returns true iff the numeric literal represented by the specified
	 *	character sequence is likely to be a hex or octal number (e.g.
	 *	0x0123abc or 0755).
	 *	@param it	character sequence representing a valid numeric literal
	 *	@return		true iff it represents a likely hex or octal number
	 */
	private static boolean looksHexOrOctal(CharacterIterator it) {
		int s = it.getIndex();
		
		try {
			char c = it.current();
			
			if (c == '-' || c == '+')
				c = it.next();
				
			if (c == '0') {
				c = it.next();
				if (c == 'x' || c == 'X')
					return true;
				// A '0' followed only by octal digits to the end counts as octal, and so does a
				// bare "0". The finally block keeps the caller's position.
				while (c >= '0' && c <= '7')
					c = it.next();
				return c == CharacterIterator.DONE;
			}
		} finally {
			it.setIndex(s);
		}
		
		return false;
	}

	/** Parses a complete numeric literal.
	 *	@param it	character sequence representing a valid numeric literal
	 *	@return		value of the number
	 *	@exception	ParseException
	 */
	private static double parseNumber(CharacterIterator it) throws ParseException {
		double val;
		
		switch (Strings.gTestForNumber(it,false)) {
		case 8:
		case 10:
		case 16:
			val = Strings.gParseInt(it);
			break;
		case 0:
			val = Strings.gParseDouble(it);
			break;
		default:
			throw new ParseException("invalid number",it.getIndex());
		}
		
		// Trailing characters make the value invalid, so the comparison fails.
		if (it.current() != CharacterIterator.DONE)
			throw new ParseException("unexpected character following number",
					it.getIndex());
		return val;
	}

	/** Internal helper for number comparisons that skips leading zeros,
	 *	negative sign and other noise.
	 *	@param it	numeric value code
	 *	@param ctx	parsing context
	 */
	private static boolean skipLeadingZeros(CharacterIterator it, ParseContext ctx) {
		// Leaves the iterator on the first nonzero digit. An all-zero value sets zero and marks
		// the position after the zeros; a value with no digits fails.
		char c = it.current();
		ctx.neg = c == '-';
		
		if (ctx.neg || c == '+')
			c = it.next();		// skip leading sign
		
		boolean skipped_zeroes = false;
		
		for (;;) {
			if (c == '0')
				skipped_zeroes = true;
			else if (c == '.') {
				if (ctx.dot != ParseContext.NPOS)
					return false;
				ctx.dot = it.getIndex();
			} else if (CType.isAsciiDigit(c)) {
				ctx.fsd = it.getIndex();
				return true;	// done
			} else if (skipped_zeroes) {
				ctx.zero = true;
				ctx.fsd = it.getIndex();
				return true;	// done
			} else
				return false;
			c = it.next();
		}
	}

	/**	Compares two number mantissas (assuming that leading zeros and any
	 *	negative signs were skipped).
	 */
	private static boolean compareMantissa(CharacterIterator it1, CharacterIterator it2, ParseContext ctx1, ParseContext ctx2) {
		char c1 = it1.current();
		char c2 = it2.current();
		
		for(;;) {
			// Points are skipped separately in each number, so "1.5" and "15" line up digit by
			// digit; the point positions only affect exp. A second point fails.
			if (c1 == '.') {
				if (ctx1.dot != ParseContext.NPOS)
					return false;
				ctx1.dot = it1.getIndex();
				c1 = it1.next();
				continue;
			} else {
				while (c2 == '.') {
					if (ctx2.dot != ParseContext.NPOS)
						return false;
					ctx2.dot = it2.getIndex();
					c2 = it2.next();
				}
			}
			
			if (!(CType.isAsciiDigit(c1) && CType.isAsciiDigit(c2)))
				break;
			else if (c1 != c2)
				return false;
			else {
				c1 = it1.next();
				c2 = it2.next();
			}
		}
		
		// Leftover digits must be zeros, so "1.5" equals "1.500" but not "1.56".
		return skipTrailingDigits(it1,ctx1) && skipTrailingDigits(it2,ctx2);
	}

	/**	Internal helper for number comparisons that skips trailing zeros (and
	 *	a decimal point) after the compared digits and computes the decimal
	 *	exponent of the first significant digit.
	 *	@param it	numeric value code
	 *	@param ctx	parsing context
	 */
	private static boolean skipTrailingDigits(CharacterIterator it, ParseContext ctx) {
		char c = it.current();
		
		for(;;) {
			switch (c) {
			case '.':
				if (ctx.dot != ParseContext.NPOS)
					return false;
				ctx.dot = it.getIndex();
			// A '.' falls through and is skipped like a zero.
			case '0':
				break;
			case CharacterIterator.DONE:
			case 'e':
			case 'E':
				// start of exponent part or completely valid number with
				//	all digits 0 after the decimal point
				if (ctx.dot == ParseContext.NPOS)
					ctx.dot = it.getIndex();
				
				// "15" gives dot 2, fsd 0, exp 1; "0.015" gives dot 1, fsd 3, exp -2.
				ctx.exp = ctx.dot-ctx.fsd;
				if (ctx.exp > 0)
					--ctx.exp;
				return true;
			default:
				return false;
			}
			c = it.next();
		}
	}

	/**	Internal helper for number comparisons that parses any exponent part.
	 *	@param it	numeric value code, must be positioned just after mantissa
	 *	@param ctx	parsing context
	 */
	private static boolean parseExponent(CharacterIterator it, ParseContext ctx) {
		char c = it.current();
		
		if (c == 'e' || c == 'E') {
			c = it.next();
			boolean neg = c == '-';
			
			if (neg || c == '+') {
				c = it.next();
			}
							
			if (!CType.isAsciiDigit(c))
				return false;
				
			int exp = c -'0';
			
			for(;;) {
				if (!CType.isAsciiDigit(c = it.next()))
					break;
				exp = exp*10+(c-'0');
				// The cap keeps exp from overflowing.
				if (exp>9999)
					return false;	// exponent out of range
			}
	
			ctx.exp += neg ? -exp : exp;
		}
		
		// Anything after the exponent digits fails the comparison.
		return c == CharacterIterator.DONE;
	}

	/**
	 * Created once by entrySet() and then cached; its size is fixed at construction.
	 */
	private final class EntrySet extends AbstractSet<Map.Entry<String,Object>> {
		@Override
		public Iterator<Map.Entry<String,Object>> iterator() {
			return new EntrySetIterator();
		}

		@Override
		public int size() {
			return m_size;
		}
	}

	private final class EntrySetIterator implements Iterator<Map.Entry<String,Object>> {
		@Override
		public boolean hasNext() {
			return m_next < m_size;
		}

		@Override
		public Entry next() {
			if (!hasNext())
				throw new NoSuchElementException();
			// remove() is not overridden, so Iterator's default throws
			// UnsupportedOperationException.
			return new Entry(m_next++);
		}

		private int m_next;
	}

	/**	Entry in <code>PropVarCode</code>. Immutable; <code>setValue()</code>
	 *	is not supported.
	 */
	private final class Entry implements Map.Entry<String,Object> {
		Entry(int idx) {
			m_idx = idx;
		}

		/**
		 * The key and value are reread from the PVC text on every call.
		 */
		@Override
		public String getKey() {
			return PropVarCode.this.getKey(m_idx);
		}

		@Override
		public Object getValue() {
			return PropVarCode.this.getValue(m_idx);
		}

		@Override
		public Object setValue(Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?,?> e = (Map.Entry<?,?>)o;
			return Objects.equals(getKey(),e.getKey()) &&
					Objects.equals(getValue(),e.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
		}

		private final int m_idx;
	}

	private static final class Offsets {
		Offsets(int[] table, int size) {
			this.table = table;
			this.size = size;
		}

		final int[] table;
		final int size;
	}

	/**
	 * dot and fsd are character indexes in the whole string and hold NPOS while unset.
	 */
	private static final class ParseContext {
		static final int NPOS = -1;
		
		boolean neg; 
		boolean zero;
		int dot = NPOS;
		int fsd = NPOS;
		int exp;
	}

	private final String m_pvc;
	private final CharacterIterator m_iter;
	private final int[] m_offsets;
	private final int m_size;
	private EntrySet m_entrySet;
}
