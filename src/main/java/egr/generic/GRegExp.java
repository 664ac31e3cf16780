/*
 * Translates a POSIX extended regular expression into java.util.regex syntax and compiles it once,
 * so match only runs a find over the text. The constructor calls translate, which copies the
 * pattern char by char, rewrites backslash escapes and hands each bracket expression to bracket.
 * bracket returns the index of its closing ']' so that translate resumes after it. Errors found
 * during translation are thrown as ParseException with an index into the original pattern; those
 * from Pattern.compile are converted with a clamped index.
 */
package egr.generic;

import java.text.ParseException;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A POSIX extended regular expression (IEEE Std 1003.1, chapter 9.4), compiled into a
 * {@link Pattern}. As POSIX {@code regexec} does, {@link #match} looks for the expression anywhere
 * in the text; {@code ^} and {@code $} anchor it.<br>
 * <br>
 * The translation keeps what means something else in Java literal: a backslash before a letter or
 * digit stands for that character, and inside a bracket expression '\', '[' and '&' are ordinary
 * characters; character classes such as {@code [:alpha:]} become their Java counterparts.
 */
public final class GRegExp {

	/** Compile options; combine with {@link Flags}. */
	public enum Option implements Flag<Option> {
		/** Letters match regardless of case (Unicode case folding). */
		IgnoreCase;

		/**
		 * Each constant takes its bit from its declaration position, so the bits stay distinct as
		 * constants are added; m_flags is a Flags set built from this option alone.
		 */
		private final int m_value = 1 << ordinal();
		private final Flags<Option> m_flags = new Flags<>(this);

		@Override
		public int value() {
			return m_value;
		}

		@Override
		public Flags<Option> flags() {
			return m_flags;
		}
	}

	/**
	 * Maps each POSIX class name to the body of a Java bracket class, without brackets, so it can
	 * be spliced into the bracket being built; digit and xdigit cover ASCII ranges only.
	 */
	private static final Map<String, String> CLASSES = Map.ofEntries(
			Map.entry("alpha", "\\p{IsAlphabetic}"), Map.entry("digit", "0-9"),
			Map.entry("alnum", "\\p{IsAlphabetic}\\p{IsDigit}"), Map.entry("upper", "\\p{IsUppercase}"),
			Map.entry("lower", "\\p{IsLowercase}"), Map.entry("space", "\\p{IsWhite_Space}"),
			Map.entry("blank", "\\p{Blank}"), Map.entry("punct", "\\p{Punct}"), Map.entry("print", "\\p{Print}"),
			Map.entry("graph", "\\p{Graph}"), Map.entry("cntrl", "\\p{Cntrl}"), Map.entry("xdigit", "0-9A-Fa-f"));

	private final Pattern m_pattern;

	/**
	 * @throws ParseException if the pattern is no valid extended regular expression
	 */
	public GRegExp(String pattern, Flags<Option> options) throws ParseException {
		// DOTALL lets '.' match line terminators too; UNICODE_CASE makes case-insensitive matching
		// fold beyond ASCII.
		int flags = Pattern.DOTALL;
		if (options.isSet(Option.IgnoreCase)) {
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		String translated = translate(pattern);
		try {
			m_pattern = Pattern.compile(translated, flags);
		} catch (PatternSyntaxException e) {
			// The index of a PatternSyntaxException counts in the translated pattern and can be
			// -1, so it is clamped into the original pattern's bounds and only roughly locates the
			// error there.
			ParseException pe = new ParseException(e.getDescription(),
					Math.max(0, Math.min(e.getIndex(), pattern.length())));
			pe.initCause(e);
			throw pe;
		}
	}

	/**
	 * @return whether the expression matches somewhere in the text
	 */
	public boolean match(CharSequence text) {
		// Uses find rather than matches, so an unanchored expression matches any substring.
		return m_pattern.matcher(text).find();
	}

	private static String translate(String p) throws ParseException {
		StringBuilder sb = new StringBuilder(p.length() + 8);
		for (int i = 0, n = p.length(); i < n; i++) {
			char c = p.charAt(i);
			if (c == '\\') {
				// The error index is that of the backslash itself.
				if (++i == n) {
					throw new ParseException("trailing backslash", i - 1);
				}
				char e = p.charAt(i);
				// A letter or digit after a backslash is kept as the bare char, so \d means the
				// letter d rather than Java's digit class. Any other escaped char keeps its
				// backslash, which keeps a metachar literal.
				if (Character.isLetterOrDigit(e)) {
					sb.append(e);
				} else {
					sb.append('\\').append(e);
				}
			} else if (c == '[') {
				i = bracket(p, i, sb);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Translates the bracket expression starting at {@code p[start]}.
	 *
	 * @return the index of its closing ']'
	 */
	private static int bracket(String p, int start, StringBuilder sb) throws ParseException {
		int i = start + 1;
		int n = p.length();
		sb.append('[');
		// A leading '^' negates, and the char after it still counts as first, so "[^]a]" excludes
		// ']' and 'a'.
		if (i < n && p.charAt(i) == '^') {
			sb.append('^');
			i++;
		}
		for (boolean first = true; ; first = false, i++) {
			if (i >= n) {
				throw new ParseException("unterminated bracket expression", start);
			}
			char c = p.charAt(i);
			// A ']' right after '[' or '[^' is a literal member, not the end: "[]a]" becomes
			// "[\]a]".
			if (c == ']' && !first) {
				sb.append(']');
				return i;
			}
			// [:name:], [.c.] and [=c=] end at the matching ":]", ".]" or "=]". A collating symbol
			// or equivalence class of one char is taken as that literal char, and a longer one is
			// rejected.
			if (c == '[' && i + 1 < n && ":.=".indexOf(p.charAt(i + 1)) >= 0) {
				char kind = p.charAt(i + 1);
				int end = p.indexOf(kind + "]", i + 2);
				if (end < 0) {
					throw new ParseException("unterminated [" + kind, i);
				}
				String name = p.substring(i + 2, end);
				if (kind == ':') {
					String cls = CLASSES.get(name);
					if (cls == null) {
						throw new ParseException("unknown character class '" + name + "'", i);
					}
					sb.append(cls);
				} else if (name.length() == 1) {
					escapeInBracket(name.charAt(0), sb);
				} else {
					throw new ParseException("unsupported collating element '" + name + "'", i);
				}
				// end points at the closing kind char, so end + 1 is the ']' and the loop's i++
				// moves past it.
				i = end + 1;
			} else if (c == '-') {
				// Passed through unescaped so that ranges such as a-z keep working.
				sb.append('-');
			} else {
				escapeInBracket(c, sb);
			}
		}
	}

	private static void escapeInBracket(char c, StringBuilder sb) {
		// In a Java class these chars would escape, open a nested class, form an && intersection,
		// negate or make a range, so each is escaped to stay literal.
		if ("\\[]&^-".indexOf(c) >= 0) {
			sb.append('\\');
		}
		sb.append(c);
	}
}
