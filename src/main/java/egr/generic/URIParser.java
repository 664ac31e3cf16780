/*
 * Parses a URI or URI reference from a CharacterIterator by recursive descent over the RFC 3986
 * grammar, recording each component only as begin and end positions reported by the iterator. The
 * static factories build an instance and run the parse; the getters then slice whichever
 * CharSequence the caller passes, so it must be the same text the iterator walked. Raw getters
 * return the slice and the others percent-decode it with the chosen charset. The normalize methods
 * reassemble the components, optionally lowercasing scheme and host, tidying percent escapes and
 * removing dot segments through normalizePath.
 */
package egr.generic;

import egr.epr.unicode.UCD;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;

/**
 * A parser for URIs according to RFC 3986.
 */
public final class URIParser {

	private URIParser(boolean strict, Charset charset)
	{
		m_strict = strict;
		m_charset = charset;
	}

	/**
	 * Defaults to strict parsing with US-ASCII, so non-ASCII characters are not accepted as
	 * unreserved.
	 */
	public static URIParser parseURI(CharacterIterator ci) throws ParseException
	{
		return parseURI(ci, true, StandardCharsets.US_ASCII);
	}

	public static URIParser parseURI(CharacterIterator ci, boolean strict) throws ParseException
	{
		// Non-strict parsing pairs with UTF-8, which decode and normalizePercentEncoding then use
		// for escapes and non-ASCII characters.
		return parseURI(ci, strict, strict ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8);
	}

	/**
	 * A scheme and ':' are required; parsing stops at the first character that cannot continue the
	 * grammar, and the iterator is left there, so checking for trailing input is up to the caller.
	 */
	public static URIParser parseURI(CharacterIterator ci, boolean strict, Charset charset) throws ParseException
	{
		if (charset == null)
			throw new NullArgumentException("charset");
		URIParser uriparser = new URIParser(strict, charset);
		uriparser.parse_uri(ci);
		return uriparser;
	}

	public static URIParser parseURIReference(CharacterIterator ci) throws ParseException
	{
		return parseURIReference(ci, true, StandardCharsets.US_ASCII);
	}

	public static URIParser parseURIReference(CharacterIterator ci, boolean strict) throws ParseException
	{
		return parseURIReference(ci, strict, strict ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8);
	}

	/**
	 * Unlike parseURI, the scheme is optional: when no scheme followed by ':' is found, the input
	 * is parsed as a relative reference from the same starting position.
	 */
	public static URIParser parseURIReference(CharacterIterator ci, boolean strict, Charset charset) throws ParseException
	{
		if (charset == null)
			throw new NullArgumentException("charset");
		URIParser uriparser = new URIParser(strict, charset);
		uriparser.parse_uri_reference(ci);
		return uriparser;
	}

	/**
	 * A begin or end position of 0 means the component was not seen; each optional component
	 * starts after at least one delimiter (':', "//", '@', '?', '#'), so a real position is never
	 * 0.
	 */
	public boolean isSchemeDefined()
	{
		return m_schemeEnd != 0;
	}

	public boolean isAuthorityDefined()
	{
		return m_authorityBegin != 0;
	}

	public boolean isUserInfoDefined()
	{
		return m_userInfoBegin != 0;
	}

	public boolean isHostDefined()
	{
		return m_hostBegin != 0;
	}

	public boolean isPortDefined()
	{
		return m_portBegin != 0;
	}

	public boolean isQueryDefined()
	{
		return m_queryBegin != 0;
	}

	/** Returns {@code true} if a fragment is defined. Note that fragments
	 * are considered to be unique to URI <em>references</em> but not to
	 * URIs, i.e. URIs contain a scheme and do not contain fragments by
	 * default.
	 * 
	 * @see #isAbsoluteURI
	 */
	public boolean isFragmentDefined()
	{
		return m_fragmentBegin != 0;
	}

	/** Returns {@code true} if a scheme is not defined.
	 */
	public boolean isRelativeReference()
	{
		return !isSchemeDefined();
	}

	/** Returns {@code true} if a scheme is not defined and an authority is defined.
	 */
	public boolean isNetworkPathReference()
	{
		return !isSchemeDefined() && isAuthorityDefined();
	}

	/** Returns {@code true} if a scheme is not defined, no authority is defined
	 * and the path starts with '/'.
	 */
	public boolean isAbsolutePathReference()
	{
		return m_absPath && !isSchemeDefined() && !isAuthorityDefined();
	}

	/** Returns {@code true} if a scheme is not defined and the path does not
	 * start with '/'.
	 */
	public boolean isRelativePathReference()
	{
		return !m_absPath && !isSchemeDefined();
	}

	/** Returns {@code true} if a scheme is defined and does not contain
	 * a fragment. Note that fragments are considered to be unique to
	 * URI <em>references</em> but not to URIs.
	 */
	public boolean isAbsoluteURI()
	{
		return isSchemeDefined() && !isFragmentDefined();
	}

	/** Returns {@code true} if the URI is opaque, i.e. if a scheme is defined
	 * and the path does not begin with the '/' character.
	 */
	public boolean isOpaque()
	{
		return isSchemeDefined() && !m_absPath;
	}

	/**
	 * Every getter slices uri with the stored positions, so uri must be the text whose positions
	 * the iterator reported.
	 */
	public String getScheme(CharSequence uri)
	{
		return isSchemeDefined()
				? uri.subSequence(m_schemeBegin, m_schemeEnd).toString()
				: null;
	}

	/**
	 * Runs from just after the scheme's ':' (or from the start of a relative reference) up to, but
	 * not including, any '#', so the query is part of it.
	 */
	public CharSequence getRawSchemeSpecificPart(CharSequence uri)
	{
		return uri.subSequence(m_schemeSpecificPartBegin, m_schemeSpecificPartEnd);
	}

	public String getSchemeSpecificPart(CharSequence uri)
	{
		return decode(getRawSchemeSpecificPart(uri));
	}

	public CharSequence getRawAuthority(CharSequence uri)
	{
		return isAuthorityDefined()
				? uri.subSequence(m_authorityBegin, m_authorityEnd)
				: null;
	}

	public String getAuthority(CharSequence uri)
	{
		CharSequence rawAuthority = getRawAuthority(uri);
		return rawAuthority != null
				? decode(rawAuthority)
				: null;
	}

	public CharSequence getRawUserInfo(CharSequence uri)
	{
		return isUserInfoDefined()
				? uri.subSequence(m_userInfoBegin, m_userInfoEnd)
				: null;
	}

	public String getUserInfo(CharSequence uri)
	{
		CharSequence rawUserInfo = getRawUserInfo(uri);
		return rawUserInfo != null
				? decode(rawUserInfo)
				: null;
	}

	public CharSequence getRawHost(CharSequence uri)
	{
		return isHostDefined()
				? uri.subSequence(m_hostBegin, m_hostEnd)
				: null;
	}

	public String getHost(CharSequence uri)
	{
		CharSequence rawHost = getRawHost(uri);
		return rawHost != null
				? decode(rawHost)
				: null;
	}

	/**
	 * Not percent-decoded: the parser accepts only ASCII digits here, so there is nothing to
	 * decode, and the value may be empty for input such as "host:".
	 */
	public String getPort(CharSequence uri)
	{
		return isPortDefined()
				? uri.subSequence(m_portBegin, m_portEnd).toString()
				: null;
	}

	/**
	 * Always present, unlike the other components; it is empty when the path matched path-empty.
	 */
	public CharSequence getRawPath(CharSequence uri)
	{
		return uri.subSequence(m_pathBegin, m_pathEnd);
	}

	public String getPath(CharSequence uri)
	{
		return decode(getRawPath(uri));
	}

	public CharSequence getRawQuery(CharSequence uri)
	{
		return isQueryDefined()
				? uri.subSequence(m_queryBegin, m_queryEnd)
				: null;
	}

	public String getQuery(CharSequence uri)
	{
		CharSequence rawQuery = getRawQuery(uri);
		return rawQuery != null
				? decode(rawQuery)
				: null;
	}

	public CharSequence getRawFragment(CharSequence uri)
	{
		return isFragmentDefined()
				? uri.subSequence(m_fragmentBegin, m_fragmentEnd)
				: null;
	}

	public String getFragment(CharSequence uri)
	{
		CharSequence rawFragment = getRawFragment(uri);
		return rawFragment != null
				? decode(rawFragment)
				: null;
	}

	/**
	 * Each constant gets a distinct bit, and ALL and NO_PATH_SEGMENT are preset combinations for
	 * normalize.
	 */
	public static enum NormFlag implements Flag<NormFlag> {

		/** Converts scheme and host to lower case and percent-encoding to upper case. */
		Case,
		/** Decodes unreserved characters in percent encoded sequences. */
		PercentEncoding,
		/** Removes "." and removes ".." if possible. */
		PathSegment
		;

		private final int m_value;
		private final Flags<NormFlag> m_flags;

		private NormFlag()
		{
			// The bit comes from the declaration order: Case is 1, PercentEncoding is 2 and
			// PathSegment is 4.
			m_value = 1 << ordinal();
			m_flags = new Flags<NormFlag>(this);
		}

		@Override
		public int value()
		{
			return m_value;
		}

		@Override
		public Flags<NormFlag> flags()
		{
			return m_flags;
		}

		public static final Flags<NormFlag> ALL = new Flags<NormFlag>(Case, PercentEncoding, PathSegment);
		public static final Flags<NormFlag> NO_PATH_SEGMENT = new Flags<NormFlag>(Case, PercentEncoding);

	}

	/**
	 * Normalizes a URI by converting the scheme and host to lower-case,
	 * decoding unreserved characters in percent-encoded sequences and
	 * converting percent-encoding to upper case.
	 * 
	 * @param uri A string containing a URI reference
	 * @throws ParseException if {@code uri} does not denote a valid URI reference.
	 */
	public static String normalize(String uri) throws ParseException
	{
		// Parsed non-strictly with UTF-8, so non-ASCII characters are accepted and later
		// percent-encoded as UTF-8 bytes.
		CharacterIterator ci = new StringCharacterIterator(uri);
		URIParser uriparser = parseURIReference(ci, false, StandardCharsets.UTF_8);
		// The whole string must be consumed; "a b" stops at the space and is rejected here rather
		// than silently cut.
		if (ci.current() != CharacterIterator.DONE)
			throw Util.gNewParseException(ci, "extra character(s) following valid URI reference");
		return normalize(uri, uriparser, NormFlag.NO_PATH_SEGMENT);
	}

	/**
	 * Normalizes a URI by converting the scheme and host to lower-case,
	 * decoding unreserved characters in percent-encoded sequences and
	 * converting percent-encoding to upper case.
	 * 
	 * @param uri A string containing a URI reference
	 * @param uriparser a URIParser that previously has parsed {@code uri}
	 */
	public static String normalize(CharSequence uri, URIParser uriparser)
	{
		return normalize(uri, uriparser, NormFlag.NO_PATH_SEGMENT);
	}

	/**
	 * Normalizes a URI with control over which normalizations are executed.
	 * 
	 * @param uri A string containing a URI reference
	 * @param uriparser a URIParser that previously has parsed {@code uri}
	 * @param flags controls which transformations are applied
	 * 
	 * @see #normalize(CharSequence, URIParser) for default behavior
	 */
	public static String normalize(CharSequence uri, URIParser uriparser, Flags<NormFlag> flags)
	{

		// Components are appended in RFC order, each with its delimiter, and only those the parser
		// recorded are included, so an undefined query adds no '?'.
		StringBuilder sb = new StringBuilder(uri.length() + 16);

		String scheme = uriparser.getScheme(uri);
		if (scheme != null) {
			if (flags.test(NormFlag.Case))
				scheme = Strings.gToLower(scheme);
			sb.append(scheme).append(':');
		}

		if (uriparser.isAuthorityDefined()) {
			sb.append("//");
			CharSequence userInfo = uriparser.getRawUserInfo(uri);
			if (userInfo != null)
				sb.append(uriparser.normalizePercentEncoding(userInfo, flags)).append('@');
			CharSequence host = uriparser.getRawHost(uri);
			// The host is lowercased before its escapes are processed; lowercasing also lowers
			// their hex digits, and the later pass uppercases them again when Case is set.
			if (flags.test(NormFlag.Case))
				host = Strings.gToLower(host.toString());
			host = uriparser.normalizePercentEncoding(host, flags);
			sb.append(host);

			String port = uriparser.getPort(uri);
			if (port != null) {
				// Leading zeros are stripped but at least one digit is kept: "0080" becomes "80"
				// and "000" becomes "0"; an empty port still gets its ':'.
				int i = 0;
				int n = port.length();
				while (i < n - 1 && port.charAt(i) == '0')
					++i;
				if (i != 0)
					port = port.substring(i);
				sb.append(':').append(port);
			}
		}

		// Escapes are normalized before dot-segment removal, so an escaped dot that
		// PercentEncoding decodes is treated as a real dot.
		CharSequence path = uriparser.normalizePercentEncoding(uriparser.getRawPath(uri), flags);
		if (flags.test(NormFlag.PathSegment))
			path = normalizePath(path.toString());
		sb.append(path);

		CharSequence query = uriparser.getRawQuery(uri);
		if (query != null) {
			query = uriparser.normalizePercentEncoding(query, flags);
			sb.append('?').append(query);
		}

		CharSequence fragment = uriparser.getRawFragment(uri);
		if (fragment != null) {
			fragment = uriparser.normalizePercentEncoding(fragment, flags);
			sb.append('#').append(fragment);
		}

		return sb.toString();
	}

	/**
	 * States shared by both passes of normalizePath; each state describes the tail of the text
	 * seen or written so far.
	 */
	private enum NState {
		Start,		// initial state
		Other,		// collecting remaining ('other') characters
		Dot,		// after leading "."
		DotSlash,	// after leading "./"
		Slash,		// after "/"
		SlashDot,	// after "/."
		SlashDotDot	// after "/.."
	}

	/**
	 * Removes "." segments, collapses repeated '/' and resolves ".." against the preceding
	 * segment, returning "." for an empty path. A first pass only checks whether anything needs
	 * changing, so most paths are returned as the same string without copying.
	 */
	public static String normalizePath(String path)
	{
		int n = path.length();
		int src = 0;

		// Check first if modifications are necessary.
		NState state = NState.Start;
		// Read-only scan: src stops at the first character from which output would differ from
		// input, and everything before it can be copied unchanged.
		scan:
		while (src < n) {
			char ch = path.charAt(src);
			if (ch == '/')
				switch (state) {
				case Start:
					state = NState.Slash;	// possibly initial slash
					break;
				case Other:
					state = NState.Slash;
					break;
				case Dot:
					state = NState.DotSlash;
					break;
				default:
					break scan;	// we found something to modify
				}
			else if (ch == '.')
				switch (state) {
				case Start:
					state = NState.Dot;
					break;
				case Slash:
					state = NState.SlashDot;
					break;
				case Dot:
					state = NState.Other;
					break;
				case SlashDot:
					state = NState.SlashDotDot;
					break;
				case SlashDotDot:
					state = NState.Other;
					break;
				// A dot after an ordinary character, as in "a.b", also stops the scan; the second
				// pass then keeps it, so this only costs a copy.
				default:
					break scan;	// we found something to modify
				}
			else {
				if (state == NState.DotSlash)
					break;	// we found something to modify
				state = NState.Other;
			}
			++src;
		}

		// Reaching the end in state Start means the path was empty; a trailing "/." or "/.." still
		// needs the second pass even though the loop never ran for it.
		if (src == n)
			switch (state) {
			case Start:
				return ".";
			case SlashDot:
				break;
			case SlashDotDot:
				break;
			default:
				return path;
			}

		// dst can never need more than n characters because every rewrite shortens or keeps the
		// text; de is the write position and may move backwards.
		int de = src;	// number of written characters
		char[] dst = new char[n];
		path.getChars(0, de, dst, 0);

		// Each branch first adjusts de to drop text already written, then the current character is
		// always written at de.
		while (src < n) {
			char ch = path.charAt(src);
			if (ch == '/')
				switch (state) {
				case Other:
					state = NState.Slash;
					break;
				case Slash:
					// A '/' straight after a '/' overwrites it, collapsing "//" to "/".
					--de;
					break;
				case Dot:
					state = NState.DotSlash;
					break;
				case DotSlash:
					--de;
					break;
				case SlashDot:
					// "/./" becomes "/": the "/." already written is dropped and the new '/' takes
					// its place.
					de -= 2;
					state = NState.Slash;
					break;
				case SlashDotDot:
					// After the segment is dropped, a result of exactly "." (from "b/..") is
					// followed by '/', giving "./" in state DotSlash, so "b/../c" ends as "c".
					de = removeDotDot(dst, de);
					state = (de == 1 && dst[0] == '.') ? NState.DotSlash : NState.Slash;
					break;
				default:
					throw new AssertionError(state);
				}
			else if (ch == '.')
				switch (state) {
				case Start:
					break;	// can't happen
				case Other:
					break;
				case Slash:
					state = NState.SlashDot;
					break;
				case Dot:
					state = NState.Other;
					break;
				case DotSlash:
					// "./." becomes ".": the leading "./" is dropped and the new dot starts a
					// fresh Dot state.
					de -= 2;
					state = NState.Dot;
					break;
				case SlashDot:
					state = NState.SlashDotDot;
					break;
				case SlashDotDot:
					state = NState.Other;
					break;
				}
			else {
				if (state == NState.DotSlash)
					de -= 2;
				state = NState.Other;
			}
			dst[de++] = ch;
			++src;
		}

		switch (state) {
		case Start:
			break;
		case Other:
			break;
		case Slash:
			break;
		case Dot:
			break;
		case DotSlash:
			break;
		case SlashDot:
			// A trailing "/." is dropped, so "a/." becomes "a"; when the whole output is just
			// those two characters, nothing is dropped.
			if (de != 2)
				de -= 2;
			break;
		case SlashDotDot:
			de = removeDotDot(dst, de);
			break;
		}
		return new String(dst, 0, de);
	}

	/**
	 * Decodes %XX escapes using charset and copies other characters unchanged; input without '%'
	 * is returned at once. Each '%' must be followed by two hex digits, or charAt or toHexDigit
	 * throws.
	 */
	public static String decode(Charset charset, CharSequence s)
	{
		int i = 0;
		int n = s.length();

		while (i < n && s.charAt(i) != '%')
			++i;
		if (i == n)
			return s.toString();	// nothing to do

		StringBuilder sb = new StringBuilder(n + 16);
		sb.append(s, 0, i);

		// Holds one run of consecutive escapes; it doubles whenever full, so a run of any length
		// is decoded as a single byte sequence.
		byte[] b = new byte[8];

		do {
			assert(s.charAt(i) == '%');
			int k = 0;
			// Adjacent escapes are gathered together so that a multi-byte character spread over
			// several escapes is decoded as one character rather than byte by byte.
			do {
				char ch1 = s.charAt(++i);
				char ch2 = s.charAt(++i);
				byte b0 = decode(ch1, ch2);
				if (b.length == k)
					b = Arrays.copyOf(b, k << 1);
				b[k++] = b0;
				++i;
			} while (i < n && s.charAt(i) == '%');

			// Charset.decode replaces malformed or unmappable bytes with the replacement character
			// instead of throwing.
			CharBuffer cb = charset.decode(ByteBuffer.wrap(b, 0, k));
			sb.append(cb);

			if (i < n) {
				do {
					char ch = s.charAt(i);
					if (ch == '%')
						break;
					sb.append(ch);
				} while (++i < n);
			}
		} while (i < n);

		return sb.toString();
	}

	/**
	 * The scheme is mandatory here, so "/a" fails with "<ALPHA> expected" and "a/b" fails with
	 * "':' expected".
	 */
	private char parse_uri(CharacterIterator ci) throws ParseException
	{
		char ch = ci.current();
		ch = parse_scheme(ci, ch);
		if (ch != ':')
			throw Util.gNewParseException(ci, "':' expected");
		return parse_uri_after_scheme(ci);
	}

	/**
	 * try_parse_scheme rewinds when it finds no ':', so "a/b" is reparsed from its first character
	 * as a relative reference.
	 */
	private char parse_uri_reference(CharacterIterator ci) throws ParseException
	{
		if (try_parse_scheme(ci))
			return parse_uri_after_scheme(ci);
		return parse_relative_ref(ci);
	}

	/**
	 * The scheme-specific part starts just after ':', so for "mailto:x" it is "x".
	 */
	private char parse_uri_after_scheme(CharacterIterator ci) throws ParseException
	{
		assert(ci.current() == ':');
		char ch = ci.next();
		m_schemeSpecificPartBegin = ci.getIndex();
		ch = parse_hier_part(ci, ch);
		return parse_query_and_fragment(ci, ch);
	}

	/**
	 * With no scheme, the scheme-specific part starts at the iterator's current position.
	 */
	private char parse_relative_ref(CharacterIterator ci) throws ParseException
	{
		char ch = ci.current();
		m_schemeSpecificPartBegin = ci.getIndex();
		ch = parse_relative_part(ci, ch);
		return parse_query_and_fragment(ci, ch);
	}

	/**
	 * <pre>
	 *   scheme          = ALPHA *( ALPHA / DIGIT / "+" / "-" / "." )
	 * </pre>
	 */
	private char parse_scheme(CharacterIterator ci, char ch) throws ParseException
	{
		// The scheme must start with an ASCII letter; the loop stops at the first character that
		// is not a scheme character and leaves it for the caller.
		m_schemeBegin = ci.getIndex();
		if (!CType.isAsciiAlpha(ch))
			throw Util.gNewParseException(ci, "<ALPHA> expected");
		do
			ch = ci.next();
		while (CType.isAsciiAlNum(ch) || ch == '+' || ch == '-' || ch == '.');
		m_schemeEnd = ci.getIndex();
		return ch;
	}

	/**
	 * Scheme positions are stored only once the following ':' is confirmed; otherwise the iterator
	 * is restored and no field is changed.
	 */
	private boolean try_parse_scheme(CharacterIterator ci)
	{
		int index = ci.getIndex();
		if (!CType.isAsciiAlpha(ci.current()))
			return false;
		char ch;
		do
			ch = ci.next();
		while (CType.isAsciiAlNum(ch) || ch == '+' || ch == '-' || ch == '.');
		if (ch != ':') {
			ci.setIndex(index);
			return false;
		}
		m_schemeBegin = index;
		m_schemeEnd = ci.getIndex();
		return true;
	}

	/**
	 * <pre>
	 *   hier-part       = "//" authority path-abempty
	 *                   / path-absolute
	 *                   / path-rootless
	 *                   / path-empty
	 * </pre>
	 */
	private char parse_hier_part(CharacterIterator ci, char ch) throws ParseException
	{
		// A single '/' is only peeked past: the iterator is stepped back so parse_path_absolute
		// sees the slash itself and records it as the path's start.
		if (ch == '/') {
			if (ci.next() == '/') {
				ch = ci.next();
				ch = parse_authority(ci, ch);
				ch = parse_path_abempty(ci, ch);
			}
			else {
				ci.previous();
				ch = parse_path_absolute(ci, ch);
			}
			m_absPath = true;
		}
		else if (is_pchar(ci, ch)) {
			ch = parse_path_rootless(ci, ch);
			m_absPath = false;
		}
		else {
			ch = parse_path_empty(ci, ch);
			m_absPath = false;
		}
		return ch;
	}

	private char parse_relative_part(CharacterIterator ci, char ch) throws ParseException
	{
		if (ch == '/') {
			if (ci.next() == '/') {
				ch = ci.next();
				ch = parse_authority(ci, ch);
				ch = parse_path_abempty(ci, ch);
			}
			else {
				ci.previous();
				ch = parse_path_absolute(ci, ch);
			}
			m_absPath = true;
		}
		else if (is_pchar_nc(ci, ch)) {
			ch = parse_path_noscheme(ci, ch);
			m_absPath = false;
		}
		else {
			ch = parse_path_empty(ci, ch);
			m_absPath = false;
		}
		return ch;
	}

	/**
	 * <pre>
	 *   authority       = [ userinfo "@" ] host [ ":" port ]
	 * </pre>
	 */
	private char parse_authority(CharacterIterator ci, char ch) throws ParseException
	{
		// userinfo is tried first and rewound when no '@' follows, so "host:80" is read as host
		// "host" and port "80".
		m_authorityBegin = ci.getIndex();
		ch = parse_user_info(ci, ch);
		ch = parse_host(ci, ch);
		if (ch == ':')
			ch = parse_port(ci, ci.next());
		m_authorityEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   userinfo        = *( unreserved / pct-encoded / sub-delims / ":" )
	 * </pre>
	 */
	private char parse_user_info(CharacterIterator ci, char ch)
	{
		// Both ':' and the port digits count as userinfo characters, so only a following '@' tells
		// userinfo apart from host and port; without it, setIndex rewinds and returns the original
		// character.
		int index = ci.getIndex();
		while (is_unreserved(ch) || is_pct_encoded(ci, ch) || is_sub_delim(ch) || ch == ':')
			ch = skip(ci, ch);
		if (ch != '@')
			return ci.setIndex(index);
		m_userInfoBegin = index;
		m_userInfoEnd = ci.getIndex();
		return ci.next();
	}

	/**
	 * <pre>
	 *   host            = IP-literal / IPv4address / reg-name
	 * </pre>
	 */
	private char parse_host(CharacterIterator ci, char ch) throws ParseException
	{
		m_hostBegin = ci.getIndex();
		// Only '[' chooses an IP literal; IPv4 addresses are matched by the reg-name rule because
		// digits and dots are unreserved.
		if (ch == '[')
			ch = parse_IP_literal(ci, ch);
		else
			ch = parse_reg_name(ci, ch);
		m_hostEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   port            = *DIGIT
	 * </pre>
	 */
	private char parse_port(CharacterIterator ci, char ch)
	{
		// Zero digits are allowed, so the port can be empty but is still counted as defined.
		m_portBegin = ci.getIndex();
		while (CType.isAsciiDigit(ch))
			ch = ci.next();
		m_portEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   path-abempty    = *( "/" segment )
	 * </pre>
	 */
	private char parse_path_abempty(CharacterIterator ci, char ch)
	{
		m_pathBegin = ci.getIndex();
		while (ch == '/') {
			ch = ci.next();
			ch = parse_segment(ci, ch);
		}
		m_pathEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   path-absolute   = "/" [ segment-nz *( "/" segment ) ]
	 * </pre>
	 */
	private char parse_path_absolute(CharacterIterator ci, char ch)
	{
		assert(ch == '/');
		m_pathBegin = ci.getIndex();
		ch = ci.next();
		if (is_pchar(ci, ch)) {
			ch = parse_segment_nz(ci, ch);
			while (ch == '/') {
				ch = ci.next();
				ch = parse_segment(ci, ch);
			}
		}
		m_pathEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   path-rootless   = segment-nz *( "/" segment )
	 * </pre>
	 */
	private char parse_path_rootless(CharacterIterator ci, char ch)
	{
		m_pathBegin = ci.getIndex();
		for (ch = parse_segment_nz(ci, ch); ch == '/'; )
		{
			ch = ci.next();
			ch = parse_segment(ci, ch);
		}
		m_pathEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   path-noscheme   = segment-nz-nc *( "/" segment )
	 * </pre>
	 */
	private char parse_path_noscheme(CharacterIterator ci, char ch)
	{
		m_pathBegin = ci.getIndex();
		for (ch = parse_segment_nz_nc(ci, ch); ch == '/'; )
		{
			ch = ci.next();
			ch = parse_segment(ci, ch);
		}
		m_pathEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   path-empty      = 0&lt;pchar&gt;
	 * </pre>
	 */
	private char parse_path_empty(CharacterIterator ci, char ch)
	{
		m_pathEnd = m_pathBegin = ci.getIndex();
		return ch;
	}

	private char parse_query_and_fragment(CharacterIterator ci, char ch) throws ParseException
	{
		// The scheme-specific part ends here, after any query and before any '#'.
		if (ch == '?')
			ch = parse_query(ci, ci.next());
		m_schemeSpecificPartEnd = ci.getIndex();
		if (ch == '#')
			ch = parse_fragment(ci, ci.next());
		// Parsing may stop at a character outside the URI alphabet, such as a space or DONE, but a
		// URI character here means the input broke the grammar, as in "a?b#c#d".
		if (is_uri_char(ch))
			throw Util.gNewParseException(ci, "unexpected character at end of URI");
		return ch;
	}

	/**
	 * <pre>
	 *   query           = *( pchar / "/" / "?" )
	 * </pre>
	 */
	private char parse_query(CharacterIterator ci, char ch)
	{
		m_queryBegin = ci.getIndex();
		while (is_pchar(ci, ch) || ch == '/' || ch == '?')
			ch = skip(ci, ch);
		m_queryEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   fragment        = *( pchar / "/" / "?" )
	 * </pre>
	 */
	private char parse_fragment(CharacterIterator ci, char ch)
	{
		m_fragmentBegin = ci.getIndex();
		while (is_pchar(ci, ch) || ch == '/' || ch == '?')
			ch = skip(ci, ch);
		m_fragmentEnd = ci.getIndex();
		return ch;
	}

	/**
	 * <pre>
	 *   IP-literal = "[" ( IPv6address / IPvFuture )  "]"
	 * </pre>
	 */
	private char parse_IP_literal(CharacterIterator ci, char ch) throws ParseException
	{
		assert(ch == '[');
		ch = ci.next();

		// Anything other than 'v' after '[' is handed to the IPv6 skipper; the literal must then
		// be closed by ']'.
		if (ch != 'v')
			ch = Util.gSkipIPv6Address(ci);
		else
			ch = parse_IPvFuture(ci, ch);

		if (ch != ']')
			throw Util.gNewParseException(ci, "']' expected");

		return ci.next();
	}

	/**
	 * <pre>
	 *   IPvFuture  = "v" 1*HEXDIG "." 1*( unreserved / sub-delims / ":" )
	 * </pre>
	 */
	private char parse_IPvFuture(CharacterIterator ci, char ch) throws ParseException
	{
		assert(ch == 'v');
		ch = ci.next();

		if (!CType.isAsciiXDigit(ch))
			throw Util.gNewParseException(ci, "<HEXDIG> expected");
		do
			ch = ci.next();
		while (CType.isAsciiXDigit(ch));

		if (ch != '.')
			throw Util.gNewParseException(ci, "'.' expected");
		ch = ci.next();

		if (!is_unreserved(ch) && !is_sub_delim(ch) && ch != ':')
			throw Util.gNewParseException(ci, "<unreserved>, <sub-delims> or ':' expected");
		do {
			ch = ci.next();
		} while (is_unreserved(ch) || is_sub_delim(ch) || ch == ':');

		return ch;
	}

	/**
	 * <pre>
	 *   reg-name        = *( unreserved / pct-encoded / sub-delims )
	 * </pre>
	 */
	private char parse_reg_name(CharacterIterator ci, char ch)
	{
		while (is_unreserved(ch) || is_pct_encoded(ci, ch) || is_sub_delim(ch))
			ch = skip(ci, ch);
		return ch;
	}

	/**
	 * <pre>
	 *   segment         = *pchar
	 * </pre>
	 */
	private char parse_segment(CharacterIterator ci, char ch)
	{
		while (is_pchar(ci, ch))
			ch = skip(ci, ch);
		return ch;
	}

	/**
	 * <pre>
	 *   segment-nz      = 1*pchar
	 * </pre>
	 */
	private char parse_segment_nz(CharacterIterator ci, char ch)
	{
		assert(is_pchar(ci, ch));
		do
			ch = skip(ci, ch);
		while (is_pchar(ci, ch));
		return ch;
	}

	/**
	 * <pre>
	 *   segment-nz-nc   = 1*( unreserved / pct-encoded / sub-delims / "@" )
	 * </pre>
	 */
	private char parse_segment_nz_nc(CharacterIterator ci, char ch)
	{
		assert(is_pchar_nc(ci, ch));
		do
			ch = skip(ci, ch);
		while (is_pchar_nc(ci, ch));
		return ch;
	}

	private String decode(CharSequence s)
	{
		return decode(m_charset, s);
	}

	private boolean is_pchar(CharacterIterator ci, char ch)
	{
		/*
		 *   pchar         = unreserved / pct-encoded / sub-delims / ":" / "@"
		 *   unreserved    = ALPHA / DIGIT / "-" / "." / "_" / "~"
		 *   pct-encoded   = "%" HEXDIG HEXDIG
		 *   sub-delims    = "!" / "$" / "&" / "'" / "(" / ")"
		 *                 / "*" / "+" / "," / ";" / "="
		 */
		return is_unreserved(ch) || is_pct_encoded(ci, ch) || is_sub_delim(ch) || ch == ':' || ch == '@';
	}

	private boolean is_pchar_nc(CharacterIterator ci, char ch)
	{
		/*
		 *   pchar         = unreserved / pct-encoded / sub-delims / "@"
		 */
		return is_unreserved(ch) || is_pct_encoded(ci, ch) || is_sub_delim(ch) || ch == '@';
	}

	private boolean is_uri_char(char ch)
	{
		return is_unreserved(ch) || is_reserved(ch) || ch == '%';
	}

	private boolean is_unreserved(char ch)
	{
		// In strict mode only ASCII unreserved characters pass; otherwise any defined non-ASCII
		// character that is neither a control nor a separator is accepted, which lets raw
		// non-ASCII text through.
		if (ch <= '\u007f')
			return URIs.isUnreserved(ch);
		return !m_strict && UCD.isDefined(ch) && !UCD.isControl(ch) && !UCD.isSeparator(ch);
	}

	/**
	 * The builder is created only at the first change, so the original sequence is returned when
	 * nothing needs rewriting. Escapes are assumed to be complete, as the parser guarantees.
	 */
	private CharSequence normalizePercentEncoding(CharSequence s, Flags<NormFlag> flags)
	{
		StringBuilder sb = null;
		boolean letterCase = flags.test(NormFlag.Case);
		boolean pctEncoding = flags.test(NormFlag.PercentEncoding);
		if (letterCase || pctEncoding) {
			int i = 0;
			int n = s.length();

			while (i < n) {
				char ch = s.charAt(i++);
				if (ch == '%') {
					char ch1 = s.charAt(i++);
					char ch2 = s.charAt(i++);
					if (pctEncoding) {
						byte b = decode(ch1, ch2);
						// The byte is signed, so b >= 0 keeps only ASCII values; "%41" becomes
						// "A", while an escape of a reserved character stays encoded.
						if (b >= 0 && URIs.isUnreserved((char) b)) {
							if (sb == null) {
								sb = new StringBuilder(s.length() + 16);
								// i has already moved past the three escape characters, so i - 3
								// is where the escape began.
								sb.append(s, 0, i - 3);
							}
							sb.append((char) b);
							continue;
						}
					}
					if (letterCase && (CType.isAsciiLower(ch1) || CType.isAsciiLower(ch2))) {
						if (sb == null) {
							sb = new StringBuilder(s.length() + 16);
							sb.append(s, 0, i - 3);
						}
						sb.append('%').append(CType.asciiToUpper(ch1)).append(CType.asciiToUpper(ch2));
					}
					else if (sb != null) {
						sb.append('%').append(ch1).append(ch2);
					}
				}
				else if (ch > '\u007f' && pctEncoding) {
					int j = 1;
					// A valid surrogate pair is encoded as one code point; a lone surrogate is
					// passed to the encoder on its own.
					if (Character.isHighSurrogate(ch) && i < n && Character.isLowSurrogate(s.charAt(i))) {
						++i;
						j = 2;
					}
					CharBuffer cb = CharBuffer.wrap(s, i - j, i);
					ByteBuffer bb = m_charset.encode(cb);
					if (sb == null) {
						sb = new StringBuilder(s.length() + 16);
						sb.append(s, 0, i - j);
					}
					while (bb.hasRemaining()) {
						byte b = bb.get();
						// Each encoded byte is written as '%' and two uppercase hex digits, high
						// nibble first.
						sb.append('%').append(forHexDigit(b >> 4)).append(forHexDigit(b));
					}
				}
				else if (sb != null) {
					sb.append(ch);
				}
			}
		}
		return sb != null ? sb.toString() : s;
	}

	/**
	 * <pre>	
	 *   reserved = gen-delims / sub-delims
	 *   gen-delims  = ":" / "/" / "?" / "#" / "[" / "]" / "@"
	 *   sub-delims  = "!" / "$" / "&" / "'" / "(" / ")"
     *               / "*" / "+" / "," / ";" / "="
	 * </pre>
	 */
	private static boolean is_reserved(char ch)
	{
		// gen-delims and sub-delims together; is_uri_char uses it to decide whether parsing
		// stopped on a URI character.
		return ":/?#[]@!$&'()*+,;=".indexOf(ch) != -1;
	}

	/**
	 * <pre>	
     *   sub-delims  = "!" / "$" / "&" / "'" / "(" / ")"
     *               / "*" / "+" / "," / ";" / "="
	 * </pre>
	 */
	private static boolean is_sub_delim(char ch)
	{
		return "!$&'()*+,;=".indexOf(ch) != -1;
	}

	/**
	 * Lookahead only: the iterator is restored, so callers still see ch as the current character.
	 */
	private static boolean is_pct_encoded(CharacterIterator ci, char ch)
	{
		/*
		 *   pct-encoded= "%" HEXDIG HEXDIG
		 */
		if (ch != '%')
			return false;
		int index = ci.getIndex();
		boolean ok = CType.isAsciiXDigit(ci.next()) && CType.isAsciiXDigit(ci.next());
		ci.setIndex(index);
		return ok;
	}

	/**
	 * Advances past one character, or past all three characters of an escape, and returns the
	 * character after it.
	 */
	private static char skip(CharacterIterator ci, char ch)
	{
		assert(ci.current() == ch);
		if (ch == '%') {
			ch = ci.next();
			assert(CType.isAsciiXDigit(ch));
			ch = ci.next();
			assert(CType.isAsciiXDigit(ch));
		}
		return ci.next();
	}

	private static byte decode(char ch1, char ch2)
	{
		// The cast keeps the low 8 bits, so escapes of 0x80 and above give negative bytes.
		return (byte) ((toHexDigit(ch1) << 4) | toHexDigit(ch2));
	}

	private static int toHexDigit(char ch)
	{
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		if (ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		if (ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		throw new AssertionError();
	}

	private static char forHexDigit(int b)
	{
		// Only the low nibble counts: 10 gives '0' + 10 + ('A' - '0' - 10), which is 'A'.
		return (char) ('0' + (b & 0xF) + ((b & 0xF) < 10 ? 0 : 'A' - '0' - 10));
	}

	/**
	 * Called with dst ending in "/.." and returns the new length after dropping the segment before
	 * it. A path that is just "/.." is left unchanged.
	 */
	private static int removeDotDot(char[] dst, int de)
	{
		assert(de >= 3 && dst[de - 1] == '.' && dst[de - 2] == '.');

		int i = de - 3;
		assert(dst[i] == '/');
		if (i > 0) {
			int j = i - 1;
			assert(dst[j] != '/');
			while (j > 0 && dst[j - 1] != '/')
				--j;
			// i - j is the length of the preceding segment, so a segment of exactly ".." is kept,
			// since removing it would change the meaning of a relative path.
			if (i - j == 2 && dst[j] == '.' && dst[j + 1] == '.')
				;	// keep: "../.." case
			else if (j > 0)
				de = j - 1;	// drop: "/segment/.."
			else {
				// With no earlier '/', the segment started the path, so "b/.." is reduced to ".".
				dst[j] = '.';	// special case: "segment/.." -> "."
				de = j + 1;
			}
		}

		return de;
	}

	/**
	 * Chooses whether non-ASCII characters may count as unreserved; charset decodes escapes and
	 * encodes non-ASCII characters during normalization.
	 */
	private final boolean m_strict;
	private final Charset m_charset;

	/**
	 * Positions from the iterator, begin inclusive and end exclusive; each pair is set when its
	 * component is parsed.
	 */
	private int m_schemeBegin;
	private int m_schemeEnd;
	private int m_schemeSpecificPartBegin;
	private int m_schemeSpecificPartEnd;
	private int m_authorityBegin;
	private int m_authorityEnd;
	private int m_userInfoBegin;
	private int m_userInfoEnd;
	private int m_hostBegin;
	private int m_hostEnd;
	private int m_portBegin;
	private int m_portEnd;
	private int m_pathBegin;
	private int m_pathEnd;
	private int m_queryBegin;
	private int m_queryEnd;
	private int m_fragmentBegin;
	private int m_fragmentEnd;

	/**
	 * Set by both path parsers; true when the path starts with '/' or follows an authority, and it
	 * drives isOpaque and the path-reference tests.
	 */
	private boolean m_absPath;
}
