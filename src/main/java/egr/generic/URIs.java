/*
 * Tests chars against RFC 3986 character classes and uses those tests to percent-encode a path.
 * getRawPath copies the path lazily and encodes each rejected code point as its UTF-8 bytes.
 */
package egr.generic;

import java.nio.charset.StandardCharsets;

/**
 * Character classes and encodings of URIs after RFC 3986.
 */
public final class URIs {
	private URIs() {}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * {@code unreserved = ALPHA / DIGIT / "-" / "." / "_" / "~"} (RFC 3986 section 2.3).
	 */
	public static boolean isUnreserved(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
				|| ch == '-' || ch == '.' || ch == '_' || ch == '~';
	}

	/**
	 * {@code sub-delims = "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "="}.
	 */
	public static boolean isSubDelim(char ch) {
		return "!$&'()*+,;=".indexOf(ch) >= 0;
	}

	/**
	 * Turns a decoded path into the raw path of a URI: every character that a path may not hold
	 * as such ({@code pchar} and '/', RFC 3986 section 3.3) is percent-encoded as UTF-8, '%'
	 * included. Without {@code strict}, characters beyond ASCII that are defined, no controls and
	 * no separators stay as they are, as in an IRI (RFC 3987).
	 *
	 * @param path the decoded path, e.g. {@code "/a b/ü"}
	 * @param strict whether all characters beyond ASCII are encoded
	 * @return the raw path, e.g. {@code "/a%20b/%C3%BC"} (strict) or {@code "/a%20b/ü"}
	 */
	public static String getRawPath(String path, boolean strict) {
		// The builder is made only at the first char that needs encoding, so a path that needs
		// none comes back as the same String.
		StringBuilder sb = null;
		for (int i = 0, n = path.length(), cp; i < n; i += Character.charCount(cp)) {
			cp = path.codePointAt(i);
			// For ASCII, pchar's unreserved chars, sub-delims, ':' and '@' are kept, plus '/' as
			// the segment separator; '%' is not among them, so it becomes %25. A supplementary
			// code point starts with a surrogate char, so it is encoded even without strict.
			boolean keep = cp < 0x80
					? isUnreserved((char) cp) || isSubDelim((char) cp) || cp == ':' || cp == '@' || cp == '/'
					: !strict && Character.isDefined(cp) && !Character.isISOControl(cp)
							&& !Character.isSpaceChar(cp) && !Character.isSurrogate(path.charAt(i));
			if (keep) {
				if (sb != null) {
					sb.appendCodePoint(cp);
				}
				continue;
			}
			if (sb == null) {
				// Copies the kept prefix up to i in one step.
				sb = new StringBuilder(n + 16).append(path, 0, i);
			}
			for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
				// Masking after the shift drops the sign extension of bytes above 0x7F: byte 0xC3
				// gives nibbles C and 3, so 'ü' (bytes C3 BC) becomes %C3%BC.
				sb.append('%').append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
			}
		}
		return sb != null ? sb.toString() : path;
	}
}
