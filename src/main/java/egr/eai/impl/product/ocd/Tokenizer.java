package egr.eai.impl.product.ocd;

import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.IntHolder;
import egr.generic.ObjectHolder;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A simple tokenizer for OCD relation code.
 */
final class Tokenizer {

	/**
	 * Information obtained by the fetchToken.
	 */
	private static final class TokenInfo {

		/**
		 * Token type code; 0 means end of input.
		 */
		int token;

		Object value;

		/**
		 * Start offset of the token in the code, or -1 when it has no position, as for the
		 * end-of-input token.
		 */
		int idx;

		TokenInfo() {
			this.idx = -1;
		}

		TokenInfo(int token, Object value, int idx) {
			this.token = token;
			this.value = value;
			this.idx = idx;
		}
	}

	private final OCDProductDb m_prodDb;

	private final String m_code;

	private boolean m_ignCase;

	private String m_varCondVar;

	private int m_currIdx;

	private int m_nextIdx;

	private char m_buf[];

	private TokenInfo m_lastToken;

	/**
	 * Lookahead buffer. fetchToken appends every token it reads, including those read ahead after
	 * '.', ',' and ')'. getNextToken hands them out in that order.
	 */
	private final ArrayDeque<TokenInfo> m_tokenQueue;

	/**
	 * Keywords of OCD language.
	 */
	private static final HashMap<String, Integer> s_keywords = new HashMap<String, Integer>(64);
	static {
		s_keywords.put("OBJECTS", AbapParser.ATOK_OBJECTS);
		s_keywords.put("IF", AbapParser.ATOK_IF);
		s_keywords.put("WHERE", AbapParser.ATOK_WHERE);
		s_keywords.put("IS_A", AbapParser.ATOK_IS_A);
		s_keywords.put("CONDITION", AbapParser.ATOK_CONDITION);
		s_keywords.put("RESTRICTIONS", AbapParser.ATOK_RESTRICTIONS);
		// The singular and plural spellings give the same token.
		s_keywords.put("RESTRICTION", AbapParser.ATOK_RESTRICTIONS);
		s_keywords.put("INFERENCES", AbapParser.ATOK_INFERENCES);
		s_keywords.put("EQ", AbapParser.ATOK_EQ);
		s_keywords.put("OR", AbapParser.ATOK_OR);
		s_keywords.put("AND", AbapParser.ATOK_AND);
		s_keywords.put("NOT", AbapParser.ATOK_NOT);
		s_keywords.put("NE", AbapParser.ATOK_NE);
		s_keywords.put("LT", AbapParser.ATOK_LT);
		s_keywords.put("LE", AbapParser.ATOK_LE);
		s_keywords.put("GE", AbapParser.ATOK_GE);
		s_keywords.put("GT", AbapParser.ATOK_GT);
		s_keywords.put("BETWEEN", AbapParser.ATOK_BETWEEN);
		s_keywords.put("IN", AbapParser.ATOK_IN);
		s_keywords.put("SPECIFIED", AbapParser.ATOK_SPECIFIED);
		s_keywords.put("TYPE_OF", AbapParser.ATOK_TYPE_OF);
		s_keywords.put("MOD", AbapParser.ATOK_IMOD);
		s_keywords.put("DIV", AbapParser.ATOK_IDIV);
		s_keywords.put("TRUE", AbapParser.ATOK_BOOLEAN);
		s_keywords.put("FALSE", AbapParser.ATOK_BOOLEAN);
		s_keywords.put("COMPUTE", AbapParser.ATOK_COMPUTE);
		s_keywords.put("SET_DEFAULT", AbapParser.ATOK_SET_DEFAULT);
		s_keywords.put("DEL_DEFAULT", AbapParser.ATOK_DEL_DEFAULT);
		s_keywords.put("SET_PRICING_FACTOR", AbapParser.ATOK_SET_PRICING_FACTOR);
		s_keywords.put("PFUNCTION", AbapParser.ATOK_PFUNCTION);
		s_keywords.put("TABLE", AbapParser.ATOK_TABLE);
	}

	/**
	 * Creates a Tokenizer.
	 * 
	 * @param prodDb
	 *            The main settings for the object database.
	 * @param code
	 *            The OCD code to break into tokens.
	 */
	Tokenizer(OCDProductDb prodDb, String code) {
		assert prodDb != null;
		assert code != null;

		m_prodDb = prodDb;
		m_code = code;
		m_ignCase = prodDb.getIgnoreCase();
		// The variant condition variable is only recognized with OCD relation
		// coding
		m_varCondVar = m_prodDb.usesOCDRelCoding() ? prodDb.getVarCondVar() : "";
		m_currIdx = 0;
		m_nextIdx = 0;
		m_buf = new char[64];
		m_lastToken = new TokenInfo();
		m_tokenQueue = new ArrayDeque<TokenInfo>();
	}

	/**
	 * Returns the next token from the input source.
	 * 
	 * <p>
	 * If the end of the stream has been reached then the token is 0 and the
	 * value is {@code null}.
	 * </p>
	 * 
	 * @param tknValue
	 *            ObjectHolder to store the value of the token: the text for
	 *            identifiers and strings, the number for number constants, a
	 *            boolean for TRUE and FALSE and 0 for all other tokens.
	 * @return The current token information.
	 * @throws NumberFormatException
	 *             A number constant could not be parsed.
	 */
	int getNextToken(ObjectHolder<Object> tknValue) {
		TokenInfo ti = m_tokenQueue.pollFirst();
		if (ti == null) {
			// At end of input fetchToken queues nothing, so an empty token (type 0, null value,
			// index -1) is made here.
			if (fetchToken() == 0) {
				ti = new TokenInfo();
			}
			else {
				// The queue was empty, so its first entry is the token just fetched; any lookahead
				// tokens stay queued behind it.
				ti = m_tokenQueue.removeFirst();
			}
		}
		m_lastToken = ti;
		tknValue.value = ti.value;
		return ti.token;
	}

	/**
	 * Returns information about the token previously fetched by
	 * getNextToken().
	 * 
	 * <p>This function is usually called after a parsing error has been detected.</p>
	 *
	 *  @param lineNo   Will store the column of the token within its line (0 based).
	 *  @return The token line text.
	 */
	String getLastTokenInfo(IntHolder lineNo) {
		// End-of-input and the initial empty token have no source text to show.
		if (m_lastToken.token <= 0) {
			return null;
		}

		int idx = m_lastToken.idx;
		if (idx == -1) {
			return null;
		}
		int lineStart = idx;
		String code = m_code;
		if (lineStart > code.length()) {
			return null;
		}

		int line = 0;
		// Walks back to the previous newline, and the number of steps is the column. For "A\nBC X"
		// and index 5 the line is "BC X" and the column is 3.
		while (lineStart > 0 && code.charAt(lineStart - 1) != '\n') {
			--lineStart;
			++line;
		}
		int lineEnd = code.indexOf('\n', lineStart);
		if (lineEnd == -1) {
			lineEnd = code.length();
		}
		lineNo.value = line;
		return code.substring(lineStart, lineEnd);

	}

	/**
	 * Identifies the next token in the input stream.
	 * 
	 * @return The current token type, 0 if the end of stream has been reached
	 *         or ATOK_ERROR if an unrecognized token has been found.
	 */
	private int fetchToken() {
		int i, tokenId = -1;
		char c;
		String code = m_code;
		final int codeLen = code.length();

		// Skip white space
		i = m_nextIdx;
		while (i < codeLen && CType.isAsciiSpace(code.charAt(i))) {
			++i;
		}
		// Every TokenInfo below takes its start from m_currIdx. Recursive lookahead calls
		// overwrite it, so each TokenInfo is created before recursing.
		m_currIdx = i;

		if (i == codeLen) {
			m_nextIdx = i;
			// Last token in stream
			return 0;
		}

		c = code.charAt(i);
		if (CType.isAsciiAlpha(c)) {
			return identifier(i);
		}
		else if (c == '\'') {
			return stringConstant(i);
		}
		else if (CType.isAsciiDigit(c)) {
			return numberConstant(i);
		}

		tokenId = -1;

		switch (c) {
		case '.':
			// m_nextIdx must move past the dot before the lookahead call. The dot is queued first
			// so it stays ahead of the lookahead tokens.
			m_nextIdx = i + 1;
			tokenId = AbapParser.ATOK_DPOINT;
			TokenInfo ti = new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx);
			m_tokenQueue.addLast(ti);
			// Check if the dot is followed by an identifier
			if (fetchToken() == AbapParser.ATOK_ID) {
				ti.token = tokenId = AbapParser.ATOK_POINT;
			}
			return tokenId;
		case '+':
			tokenId = AbapParser.ATOK_PLUS;
			break;
		case '-':
			tokenId = AbapParser.ATOK_MINUS;
			break;
		case '*':
			// "**" is a single token ATOK_POWER; a lone '*' is ATOK_MUL.
			if (i + 1 != codeLen && code.charAt(i + 1) == '*') {
				tokenId = AbapParser.ATOK_POWER;
				++i;
			}
			else {
				tokenId = AbapParser.ATOK_MUL;
			}
			break;
		case '/':
			tokenId = AbapParser.ATOK_DIV;
			break;
		case ',':
			m_nextIdx = i + 1;
			tokenId = AbapParser.ATOK_COMMA;
			ti = new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx);
			m_tokenQueue.addLast(ti);
			// Check if the comma is followed by an identifier and IS_A
			if (fetchToken() == AbapParser.ATOK_ID && fetchToken() == AbapParser.ATOK_IS_A) {
				ti.token = tokenId = AbapParser.ATOK_COMMA_ID_IS_A;
			}
			return tokenId;
		case '=':
			// At end of input next is 0, which matches none of the second characters tested.
			char next = (i + 1 < codeLen) ? code.charAt(i + 1) : 0;
			// "=<" and "=>" give the same tokens as "<=" and ">=".
			if (next == '<') {
				tokenId = AbapParser.ATOK_LE;
				++i;
			}
			else if (next == '>') {
				tokenId = AbapParser.ATOK_GE;
				++i;
			}
			else {
				tokenId = AbapParser.ATOK_EQ;
			}
			break;
		case ':':
			tokenId = AbapParser.ATOK_COLON;
			break;
		case ';':
			tokenId = AbapParser.ATOK_SEMI;
			break;
		case '(':
			tokenId = AbapParser.ATOK_LPARN;
			break;
		case ')':
			m_nextIdx = i + 1;
			tokenId = AbapParser.ATOK_RPARN;
			ti = new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx);
			m_tokenQueue.addLast(ti);
			// Check if the parenthesis is followed by an identifier
			if (fetchToken() == AbapParser.ATOK_ID) {
				ti.token = tokenId = AbapParser.ATOK_RPARN_ID;
			}
			return tokenId;
		case '<':
			next = (i + 1 < codeLen) ? code.charAt(i + 1) : 0;
			// "<>" and "><" both give ATOK_NE.
			if (next == '>') {
				tokenId = AbapParser.ATOK_NE;
				++i;
			}
			else if (next == '=') {
				tokenId = AbapParser.ATOK_LE;
				++i;
			}
			else {
				tokenId = AbapParser.ATOK_LT;
			}
			break;
		case '>':
			next = (i + 1 < codeLen) ? code.charAt(i + 1) : 0;
			if (next == '<') {
				tokenId = AbapParser.ATOK_NE;
				++i;
			}
			else if (next == '=') {
				tokenId = AbapParser.ATOK_GE;
				++i;
			}
			else {
				tokenId = AbapParser.ATOK_GT;
			}
			break;
		case '$':
			tokenId = AbapParser.ATOK_DOLLAR;
			break;
		default:
			// Unrecognized character: stop tokenizing
			m_nextIdx = codeLen;
			m_tokenQueue.addLast(new TokenInfo(AbapParser.ATOK_ERROR, Integer.valueOf(0), m_currIdx));
			return AbapParser.ATOK_ERROR;
		}

		// If we reached this point we have one of the single tokens above
		m_nextIdx = i + 1;
		TokenInfo ti = new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx);
		m_tokenQueue.addLast(ti);
		return tokenId;
	}

	/**
	 * Tokenizes an identifier.
	 * <p>
	 * The identifier is matched against the reserved words. Otherwise, it
	 * could also return a variant condition or a BAN token depending on the
	 * presence of a $ character right before the identifier.
	 * </p>
	 * 
	 * @param tIdx
	 *            The first character in the identifier (i.e. the first
	 *            character has been already validated).
	 * @return The identifier token type.
	 */
	private int identifier(int tIdx) {
		String code = m_code;
		char buf[] = m_buf;
		char c;
		int i, j;
		int tokenId;

		i = tIdx;
		j = 0;
		int codeLen = code.length();
		int bufSize = buf.length;

		// Convert the first identifier character to upper case
		buf[j++] = CType.asciiToUpper(code.charAt(i));
		// Get the rest of the identifier (if any)
		while (++i < codeLen) {
			c = code.charAt(i);
			if (!CType.isAsciiAlNum(c) && c != '_') {
				break;
			}
			if (j == bufSize) {
				// The grown buffer is kept for later tokens; 64 chars grow to 128, then 256.
				buf = m_buf = Arrays.copyOf(buf, bufSize *= 2);
			}

			// Convert every identifier character to upper case
			buf[j++] = CType.asciiToUpper(c);
		}
		m_nextIdx = i;

		String str = new String(buf, 0, j);
		tokenId = AbapParser.ATOK_ID;

		// The token before this identifier is the last queued one or, with an empty queue, the one
		// last returned by getNextToken. m_lastToken is never null, so ti is set from here on.
		TokenInfo ti = m_tokenQueue.peekLast();
		if (ti == null) {
			ti = m_lastToken;
		}
		
		// Try to match to a reserved word
		Integer t_tokenId = s_keywords.get(str);
		if (t_tokenId != null) {
			switch (tokenId = t_tokenId.intValue()) {
			case AbapParser.ATOK_BOOLEAN:
				// Boolean literal; its value is false for FALSE
				m_tokenQueue.addLast(new TokenInfo(tokenId, str.equals("FALSE") == false, m_currIdx));
				return tokenId;
			case AbapParser.ATOK_SET_DEFAULT:
			case AbapParser.ATOK_DEL_DEFAULT:
			case AbapParser.ATOK_SET_PRICING_FACTOR:
				// These are only keywords right after a $
				if (ti.token == AbapParser.ATOK_DOLLAR) {
					m_tokenQueue.addLast(new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx));
					return tokenId;
				}
				// Without a preceding '$' these words fall through and are returned as plain
				// identifiers (ATOK_ID).
				break;
			default:
				m_tokenQueue.addLast(new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx));
				return tokenId;
			}
		}

		if (ti != null && ti.token == AbapParser.ATOK_DOLLAR) {
			// If the last token was a DOLLAR then the identifier may be a
			// variable condition or a BAN
			if (str.equals(m_varCondVar)) {
				tokenId = AbapParser.ATOK_VARCOND;
			}
			else if (str.equals("BAN") && m_prodDb.usesOCDRelCoding() && m_prodDb.getOCDVersion().compare(3, 5) >= 0) {
				tokenId = AbapParser.ATOK_BAN;
			}
			else {
				tokenId = AbapParser.ATOK_ID;
			}
		}
		else {
			tokenId = AbapParser.ATOK_ID;
		}

		// Identifier tokens carry their upper-cased text as value; keyword tokens carry 0.
		m_tokenQueue.addLast(new TokenInfo(tokenId, str, m_currIdx));
		return tokenId;
	}

	/**
	 * Tokenizes a string constant.
	 * 
	 * @param tIdx
	 *            The first character in the string constant (i.e. the first
	 *            character has been already validated).
	 * @return The string token type, or ATOK_ERROR if the string is not terminated.
	 */
	private int stringConstant(int tIdx) {
		String code = m_code;
		char buf[] = m_buf;
		char c;
		String str;
		int tokenId;
		// Starts after the opening quote; the closing quote is never copied.
		int i = tIdx + 1;
		int j = 0;
		final int codeLen = code.length();
		int bufSize = buf.length;

		// Identify the string constant
		for (;;) {
			// An unterminated string yields error token ATOK_ERROR and moves to the end, so the next call
			// returns 0.
			if (i == codeLen) {
				m_nextIdx = i;
				tokenId = AbapParser.ATOK_ERROR;
				m_tokenQueue.addLast(new TokenInfo(tokenId, Integer.valueOf(0), m_currIdx));
				return tokenId;
			}

			c = code.charAt(i++);
			if (c == '\'') {
				// If possible this might be an escaped single quote
				if (i == codeLen || code.charAt(i) != '\'')
					break;
				++i;
			}
			if (j == bufSize) {
				buf = m_buf = Arrays.copyOf(buf, bufSize *= 2);
			}

			buf[j++] = c;
		}
		m_nextIdx = i;

		tokenId = AbapParser.ATOK_STRING;
		str = new String(buf, 0, j);

		m_tokenQueue.addLast(new TokenInfo(tokenId, str, m_currIdx));
		return tokenId;
	}

	/**
	 * Tokenizes a number constant.
	 * 
	 * @param tIdx
	 *            The first character in the number constant (i.e. the first
	 *            character has been already validated).
	 * @return The number token type.
	 */
	private int numberConstant(int tIdx) {
		int tokenId;

		try {
			CharacterIterator ci = new StringCharacterIterator(m_code, tIdx);
			Decimal64 value = Strings.gParseDecimal64(ci);
			// The parser moves the iterator past the number, and its index is where the next token
			// starts.
			m_nextIdx = ci.getIndex();
			tokenId = AbapParser.ATOK_NUMBER;
			m_tokenQueue.addLast(new TokenInfo(tokenId, value, m_currIdx));
			return tokenId;
		}
		catch (ParseException e) {
			// On failure nothing is queued and m_nextIdx stays unchanged. The unchecked exception
			// reaches the caller of getNextToken.
			throw new NumberFormatException();
		}
	}
}
