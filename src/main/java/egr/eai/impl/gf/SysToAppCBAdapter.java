package egr.eai.impl.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.SystemCBFlag;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.IGFContext;
import egr.eai.gf.ISystemCallback;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.util.Logger;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An internal wrapper for system callbacks.
 * <p>
 * An instance of this class wraps an {@link egr.eai.ofml.app.IApplicationCallback} and makes it callable as a system callback.
 */
final class SysToAppCBAdapter implements ISystemCallback {

	private final ISession m_session;
	private final GFManager m_gfMng;
	private final IApplicationCallback m_appCB;

	/**
	 * Single-entry cache shared by all instances. It is replaced as one pair, so key and value
	 * always belong together.
	 */
	private static Pair<String,String> s_lastSubSysMapping = new Pair<>("", "");

	/**
	 * Creates a system callback object wrapping an {@link egr.eai.ofml.app.IApplicationCallback}.
	 *
	 * @param session the current session
	 * @param gfMng the {@code GFManager} owning this callback
	 * @param appCB the {@code IApplicationCallback} object
	 */
	SysToAppCBAdapter(ISession session, GFManager gfMng, IApplicationCallback appCB) {
		assert session != null;
		assert gfMng != null;
		assert appCB != null;
		m_session = session;
		m_gfMng = gfMng;
		m_appCB = appCB;
	}


	// ---- system callback implementation -------------------------------------------------------

	@Override
	public String systemCB(IGFContext context, Flags<SystemCBFlag> flags, String args) throws ArgumentException {

		// An internal callback runs only when the caller sets the Internal flag. Otherwise the
		// call is skipped and "" is returned.
		if (m_appCB.isInternal() && (!flags.isSet(SystemCBFlag.Internal))) {
			// Call of an internal callback without the internal flag: log and suppress call.
			log().info("invocation of internal system callback %s:%s.%s() inhibited",
					context.getContextId(), m_appCB.getSubsystem(), m_appCB.getFunction());
			return "";
		}

		List<Class<?>> argTypes = m_appCB.getArgumentTypes();
		int argCount = argTypes.size();

		List<Object> argList = null;
		if (flags.isSet(SystemCBFlag.FmtEval)) {
			// Ensure that the given argument list string is enclosed in square brackets.
			String argTxt = Strings.gTrim(args);
			int len = argTxt.length();
			// The text is trimmed before the check, so surrounding whitespace is accepted. Only
			// the outer brackets are removed, and the rest is parsed below.
			if ((len == 0) || (argTxt.charAt(0) != '[') || (argTxt.charAt(len-1) != ']')) {
				throw new IllegalArgumentException("args: formatted argument list not enclosed in square brackets");
			}
			args = argTxt.substring(1,len-1);

		} else if (argCount == 1) {
			// A single String parameter receives the raw, untrimmed text without parsing. For any
			// other single type, argList stays null and the text is parsed.
			if (argTypes.get(0) == String.class) {
				argList = Collections.singletonList((Object)args);
			}

		} else if (argCount > 1) {
			// Trim 'args' and remove optional enclosing '[ ]' resp. '@[ ]'
			String argText = Strings.gTrim(args);
			args = argText;
			if (looksLikeCobraSequence(argText)) {
				int i = 0;
				int e = argText.length();
				char c;
				while (CType.isAsciiSpace(c = argText.charAt(i++)));
				if (c == '@') {
					++i;
				}
				while (CType.isAsciiSpace(argText.charAt(--e)));
				args = argText.substring(i,e);
			}
		}

		if (argList == null) {
			// Note that the arguments marked as optional are represented by "null" in the returned argument list.
			try {
				IOFMLParseContext parseCtxt = IOFMLParseContext.newInstance(context, args);
				argList = CobraFormat.parse(argTypes, parseCtxt);
			} catch (ParseException e) {
				throw new ArgumentException("args", e, "failed to parse system callback argument list");
			}

			int len = argList.size();
			// Extra values are cut off with an info log. Fewer values than the minimum fail. Any
			// other shortfall is padded with nulls, which are replaced by defaults below.
			if (len > argCount) {
				log().info("invocation of system callback %s:%s.%s() has excess arguments: %s",
						context.getContextId(), m_appCB.getSubsystem(), m_appCB.getFunction(), args);
				argList = argList.subList(0, argCount);

			} else if (len < argCount) {
				if (len < m_appCB.getMinimumArgumentCount()) {
					// Report missing mandatory argument
					throw new ArgumentException("args",
							"system callback %s:%s.%s() expectes at least %d arguments, but got only %d: %s",
							context.getContextId(), m_appCB.getSubsystem(), m_appCB.getFunction(),
							m_appCB.getMinimumArgumentCount(), len, args);
				} else {
					// ensure a modifiable list before appending the missing entries
					if (!(argList instanceof ArrayList)) {
						argList = new ArrayList<>(argList);
					}
					argList.addAll(Collections.nCopies(argCount - len, null));
				}
			}

			// Replace 'null' entries by default values
			for (int i = 0; i < argCount; ++i) {
				if (argList.get(i) == null) {
					argList.set(i,CobraFormat.getDefaultValue(argTypes.get(i)));
				}
			}
		}

		Object result = m_appCB.invoke(context.getOFMLContext(), argList);
		Charset encoding = context.getFApi().getEncoding();

		// The result is formatted in the same style as the arguments: full format for FmtEval,
		// simple format otherwise.
		if (flags.isSet(SystemCBFlag.FmtEval)) {
			return CobraFormat.format(encoding, result);
		} else {
			return CobraFormat.formatSimpleCallbackResult(encoding, result);
		}
	}


	// ---- member access ------------------------------------------------------------------------

	String getSubsystem() {
		String appSubsys = m_appCB.getSubsystem();
		Pair<String,String> lastMapping = s_lastSubSysMapping;
		if (appSubsys.equals(lastMapping.getFirst())) {
			// Reuse last mapping
			return lastMapping.getSecond();
		}

		// Translate the '.' delimited app subsystem ID into a '::' delimited FAPI subsystem ID
		StringBuilder subsys = new StringBuilder("::");
		for (int i = 0, len = appSubsys.length(); i < len; ++i) {
			char c = appSubsys.charAt(i);
			if (c == '.') {
				c = ':';
				subsys.append(':');
			}
			subsys.append(c);
		}

		// cache mapping
		String systemSubsys = subsys.toString();
		s_lastSubSysMapping = new Pair<>(appSubsys, systemSubsys);
		return systemSubsys;
	}

	String getFunction() {
		return m_appCB.getFunction();
	}


	// ---- helpers ... --------------------------------------------------------------------------

	/* gets the current log instance */
	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	/**
	 * Performs a basic check whether the given sequence of characters may
	 * represent a COBRA value sequence in square brackets.
	 * <p>
	 * Enclosed string constants are skipped.
	 * Note that the given COBRA value sequence is not fully checked, the check is only about
	 * the nesting depth of enclosing parentheses and a trailing closing parenthesis.
	 *
	 * @param text a valid character sequence
	 * @return {@code true} if the character sequence starts with {@code '['}, {@code '@['} or {@code '@('}
	 *  and ends with the corresponding closing character.
	 */
	private static boolean looksLikeCobraSequence(String text) {

		// <check from backwards to speed-up processing>
		int len = text.length();
		if (len == 0) {
			return false;
		}

		// The last character is checked first so that most non-sequences are rejected without
		// scanning.
		char c = text.charAt(len-1);
		if ((c != ']') && (c != ')')) {
			return false;
		}
		// </check>

		// <check using character iterator as numerous cases must be handled>
		CharacterIterator iter = new StringCharacterIterator(text);
		char first = iter.first();
		if (first != '[') {
			if (first != '@') {
				return false;	// doesn't start with '[', '@'
			}
			first = iter.next();
			if ((first != '[') && (first != '(')) {
				return false;	// doesn't start with '@[', '@('
			}
		}
		// Example: "@(" must end with ')' and "[" must end with ']'.
		if (((first == '[') ? ']' : ')') != c) {
			return false;	// trailing character doesn't close the sequence
		}

		int depth = 1;	// nesting depth of enclosing parentheses
		boolean inQuotes = false;
		// Brackets inside string constants are ignored. A backslash skips the next character only
		// inside quotes.
		while ((c = iter.next()) != CharacterIterator.DONE) {
			if ((c == '[') || (c == '(')) {
				if (!inQuotes) {
					++depth;
				}
			} else if ((c == ']') || (c == ')')) {
				if (!inQuotes && (--depth == 0)) {
					break;
				}
			} else if (c == '"') {
				inQuotes = !inQuotes;	// start/end of string constant
			} else if ((c == '\\') && inQuotes) {
				iter.next();	// skip escaped character
			}
		}
		// The depth must reach zero exactly at the last character. For example, "[a][b]" closes at
		// index 2 and is rejected.
		return (depth == 0) && (iter.getIndex() == len-1);
		// </check>
	}
}
