package egr.eai.util;

import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.VetoableActionEvent;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.statistics.IStatsEventSink;
import egr.eai.fw.statistics.StatsEvent;
import egr.eai.fw.statistics.StatsException;
import egr.eai.types.ColorSpace;
import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Miscellaneous utility functions.
 */
public final class Funcs {
	
	/**
	 * Maps each application to the distinct error messages already logged for it. A WeakHashMap is
	 * not thread-safe, so all access synchronizes on the map itself. Weak keys let entries go once
	 * an application is no longer reachable.
	 */
	private static final WeakHashMap<IApplication, List<String>> s_appsWithoutFeatureSupport = new WeakHashMap<>();

	
	private Funcs() {
	}
	
	/**
	 * Dynamic cast function that also takes the running session as a parameter.
	 * 
	 * @param clazz
	 *            the class to which to cast
	 * @param session
	 *            the running session
	 * @param object
	 *            the object to be casted
	 * @return the casted object or {@code null} if the cast failed
	 */
	public static <T> T eDynamicCast(Class<T> clazz, ISession session, Object object) {
		try {
			// A null object casts to null without an exception, so it returns null and logs
			// nothing.
			return clazz.cast(object);
		}
		catch (ClassCastException e) {
			log(session).debug(e);
			return null;
		}
	}
	
	/**
	 * Returns a normalized string form of an URI.
	 *
	 * <p>In the returned URI, percent-escape sequences of unreserved characters are decoded, all
	 * other percent-escape sequences are written with uppercase hexadecimal digits (e.g.
	 * {@code %BA} instead of {@code %ba}), and other characters that are neither reserved nor
	 * unreserved are percent-encoded from their UTF-8 bytes.
	 *
	 * <p>This function does not check if the path can be simplified nor does it check the validity
	 * of URI reserved characters.
	 *
	 * @param uri
	 *            the URI string
	 * @return the normalized URI in string form
	 */
	public static String getNormalizedURI(String uri) {
		// Working on UTF-8 bytes makes a non-ASCII character become one escape per byte. For
		// example, "é" (bytes C3 A9) becomes "%C3%A9". A null uri throws here, and an empty one
		// yields "".
		byte[] bytes = uri.getBytes(StandardCharsets.UTF_8);
		int numChars = bytes.length;
		// Every escaped byte becomes three characters, so the builder may still grow beyond this
		// size.
		StringBuilder normalized = new StringBuilder(numChars + 16);
		int sourcePos = 0;
		
		while (sourcePos < numChars) {
			byte b = bytes[sourcePos++];
			// Java bytes are signed. Bytes at or above 0x80, which belong to multi-byte UTF-8
			// sequences, are negative, so b >= 0 limits the match to ASCII.
			if (b >= 0 && ";/?:@&=+$".indexOf(b) != -1) { // URI reserved characters
				normalized.append((char) b);
			}
			else if (!CType.isAsciiAlNum(b) && (b < 0 || "-_.!~*'()".indexOf(b) == -1)) { // unreserved characters
				byte hi, lo;
				// sourcePos already points past the '%', so two more bytes must exist for a
				// complete escape.
				if (b == '%' && (sourcePos + 2) <= numChars &&
						CType.isAsciiXDigit(hi = bytes[sourcePos]) &&
						CType.isAsciiXDigit(lo = bytes[sourcePos + 1])) {
					// Hex pair decoded. For example, "%7e" gives 7 << 4 | 14 = 0x7E, which is '~'
					// and is written unescaped. Decoded values from 0x80 upward are negative as a
					// byte, hence the dch >= 0 test.
					byte dch = (byte) ((CType.isAsciiDigit(hi) ? hi - '0' : CType.asciiToUpper(hi) - 'A' + 10) << 4 |
							(CType.isAsciiDigit(lo) ? lo - '0' : CType.asciiToUpper(lo) - 'A' + 10));
					if (CType.isAsciiAlNum(dch) || (dch >= 0 && "-_.!~*'()".indexOf(dch) != -1)) { // unreserved
						normalized.append((char) dch);
					}
					else {
						// Escapes of reserved or other characters stay escaped and only have their
						// digits uppercased. For example, "%2f" becomes "%2F" rather than '/',
						// which keeps the URI's structure unchanged.
						normalized.append('%').append(CType.asciiToUpper(hi));
						normalized.append(CType.asciiToUpper(lo));
					}
					// Skips the two hex digits already consumed.
					sourcePos += 2;
				}
				else {
					// This also covers a lone '%' without two hex digits after it, which becomes
					// "%25". A space becomes "%20".
					normalized.append('%');
					// Masking with 0xF0 first removes the sign extension, so ih stays within 0..15
					// even for negative bytes.
					int ih = (b & 0xF0) >> 4;
					normalized.append((char) (ih < 10 ? ih + '0' : ih + 'A' - 10));
					int il = b & 0x0F;
					normalized.append((char) (il < 10 ? il + '0' : il + 'A' - 10));
				}
			}
			else {
				normalized.append((char) b);
			}
		}
		
		return normalized.toString();
	}
	
	/**
	 * Checks if the given EAI application property is reported as true by the properties of the
	 * application.
	 * 
	 * <p>If the given application does not support properties, this method will return {@code false}.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the application property
	 * @return <code>true</code> if the application is not {@code null}, has property support and
	 *         reports the property as true; otherwise <code>false</code> (an invalid property value
	 *         is logged as a warning)
	 */
	public static boolean isPropertyTrue(IApplication app, String key) {
		if (app == null) {
			return false;
		}
		// An invalid value is logged and counts as not true. Missing property support yields false
		// without a log entry.
		try {
			return app.getProperties().isPropertyTrue(key);
		}
		catch (PropertyValueException e) {
			log(app).warn(e.getMessage());
			return false;
		}
		catch (OperationNotSupportedException e) {
			return false;
		}
	}
	
	/**
	 * Checks if the given startup property of the running session is {@code "true"}
	 * (case-insensitive).
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param key
	 *            the name of the property
	 * @return <code>true</code> if the session is not {@code null} and the value of the startup
	 *         property is {@code "true"} (ignoring case), otherwise {@code false}
	 */
	public static boolean isPropertyTrue(ISession session, String key) {
		// The "" default makes a null session or a missing property give false. Only "true"
		// matches, ignoring case. Unlike getBooleanProperty, "yes" and "on" do not count, and "
		// true" with a space does not match.
		return getProperty(session, key, "").equalsIgnoreCase("true");
	}
	
	/**
	 * Checks if the given EAI application property is reported as false by the properties of the
	 * application.
	 * 
	 * <p>If the given application does not support properties, this method will return {@code false}.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the application property
	 * @return <code>true</code> if the application is not {@code null}, has property support and
	 *         reports the property as false; otherwise <code>false</code> (an invalid property value
	 *         is logged as a warning)
	 * @see #isPropertyTrue(IApplication, String)
	 */
	public static boolean isPropertyFalse(IApplication app, String key) {
		if (app == null) {
			return false;
		}
		try {
			return app.getProperties().isPropertyFalse(key);
		}
		catch (PropertyValueException e) {
			log(app).warn(e.getMessage());
			return false;
		}
		catch (OperationNotSupportedException e) {
			return false;
		}
	}
	
	/**
	 * Checks if the given startup property of the running session is {@code "false"}
	 * (case-insensitive).
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param key
	 *            the name of the property
	 * @return <code>true</code> if the session is not {@code null} and the value of the startup
	 *         property is {@code "false"} (ignoring case), otherwise {@code false}
	 */
	public static boolean isPropertyFalse(ISession session, String key) {
		// Only "false" matches, ignoring case. A missing value is neither true nor false here.
		// isFeatureEnabled(ISession, String) relies on this, so only an explicit "false" disables
		// a feature.
		return getProperty(session, key, "").equalsIgnoreCase("false");
	}
	
	/**
	 * Gets the {@code String} value of the given EAI application property.
	 * 
	 * <p>If the application is {@code null} or does not support properties, the method returns
	 * immediately without making any effort to find the property.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the application property
	 * @return an optional containing the value of the property; the optional is empty if the
	 *         property is not present, the application is {@code null} or property support is not
	 *         available in the app
	 */
	public static Optional<String> getProperty(IApplication app, String key) {
		if (app == null) {
			return Optional.empty();
		}
		try {
			return app.getProperties().getProperty(key);
		}
		catch (OperationNotSupportedException e) {
			return Optional.empty();
		}
	}
	
	/**
	 * Gets the {@code String} value of the given startup property of the running session.
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param key
	 *            the name of the property
	 * @return an optional containing the value of the startup property; the optional is empty if
	 *         the session is {@code null} or no value is found
	 */
	public static Optional<String> getProperty(ISession session, String key) {
		if (session != null) {
			return session.getStartupProperty(key);
		}
		else {
			return Optional.empty();
		}
	}
	
	/**
	 * Gets the string value of a requested application property, or the given default value if
	 * such a property could not be found.
	 * 
	 * <p>Note: If the application is {@code null}, the default value is returned without making
	 *          any effort to find the real value of the specified property.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the application property
	 * @param defaultValue
	 *            the value to be returned if the given property is not present with the given
	 *            name, or property support is not available in the app
	 * @return the property value or {@code defaultValue}
	 */
	public static String getProperty(IApplication app, String key, String defaultValue) {
		if (app == null) {
			return defaultValue;
		}
		try {
			return app.getProperties().getProperty(key, defaultValue);
		}
		catch (OperationNotSupportedException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Gets the string value of a requested startup property of the running session, or the given
	 * default value if such a property could not be found.
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param key
	 *            the name of the property
	 * @param defaultValue
	 *            the value to be returned if the session is {@code null} or the given property
	 *            is not present
	 * @return the property value or {@code defaultValue}
	 */
	public static String getProperty(ISession session, String key, String defaultValue) {
		return session != null ? session.getStartupProperty(key, defaultValue) : defaultValue;
	}
	
	/**
	 * The convenience version of {@link #getBooleanProperty(IApplication, String, Boolean)},
	 * throwing an exception instead of returning a default value in case the property has no
	 * definition.
	 * 
	 * @param app
	 *            see {@link #getBooleanProperty(IApplication, String, Boolean)}
	 * @param key
	 *            see {@link #getBooleanProperty(IApplication, String, Boolean)}
	 * @return see {@link #getBooleanProperty(IApplication, String, Boolean)}
	 * @throws PropertyValueException
	 *             see {@link #getBooleanProperty(IApplication, String, Boolean)}, or if the
	 *             property is not found
	 */
	public static boolean getBooleanProperty(IApplication app, String key) throws PropertyValueException {
		// The null default is a sentinel that turns a missing property into an exception. An empty
		// or invalid value still throws from the three-argument form.
		final Boolean b = getBooleanProperty(app, key, (Boolean) null);
		if (b == null) {
			throw new PropertyValueException("application property '%s' not found", key);
		}
		return b;
	}
	
	/**
	 * This function looks up a Boolean application property.
	 * 
	 * <p>Note: If the application is {@code null} or does not support properties, the default
	 *          value is returned without making any effort to find the real value.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the property to be looked up
	 * @param defaultValue
	 *            the optional default value to be returned if no such property exists or the
	 *            application has no property support, or {@code null}
	 * @return <ul>
	 *         <li>The Boolean value of the application property if it is present (case is
	 *         ignored in boolean values).
	 *         <li>Otherwise the value of the <tt>defaultValue</tt> parameter.
	 *         </ul>
	 * @throws PropertyValueException
	 *             if the given property exists but its value is empty or neither {@code "true"},
	 *             {@code "false"}, {@code "on"}, {@code "off"}, {@code "yes"} or {@code "no"} (case is
	 *             ignored)
	 */
	public static Boolean getBooleanProperty(IApplication app, String key, Boolean defaultValue)
			throws PropertyValueException {
		// A null default separates a missing property (returns defaultValue) from an empty one
		// (throws below).
		final String value = getProperty(app, key, (String) null);
		if (value == null) {
			return defaultValue;
		}
		// Matching happens after lowercasing, so "Yes" and "TRUE" are accepted. Whitespace is not
		// trimmed, so " on" is rejected.
		switch (Strings.gToLower(value)) {
		case "true":
		case "on":
		case "yes":
			return Boolean.TRUE;
		case "false":
		case "off":
		case "no":
			return Boolean.FALSE;
		case "":
			throw new PropertyValueException("application property '%s' has an empty value", key);
		}
		throw new PropertyValueException("value of application property '%s' is not a valid boolean value", key);
	}
	
	/**
	 * The convenience version of {@link #getIntegerProperty(IApplication, String, int, int, Integer)},
	 * throwing an exception instead of returning a default value in case the property has no
	 * definition.
	 * 
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 */
	public static int getIntegerProperty(IApplication app, String key) throws PropertyValueException {
		// The full int range means no bounds error can occur, only a missing, empty or malformed
		// value.
		return getIntegerProperty(app, key, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * The convenience version of {@link #getIntegerProperty(IApplication, String, int, int, Integer)},
	 * throwing an exception instead of returning a default value in case the property has no
	 * definition.
	 * 
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param min
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param max
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 */
	public static int getIntegerProperty(IApplication app, String key, int min, int max) throws PropertyValueException {
		final Integer i = getIntegerProperty(app, key, min, max, (Integer) null);
		if (i == null) {
			throw new PropertyValueException("application property '%s' not found", key);
		}
		return i;
	}
	
	/**
	 * This is the proxy for the {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * helper method with the parameters {@code min} and {@code max} set to the smallest
	 * resp. largest integral value allowed. This way, there is no definition of range for the value
	 * of the looked up property.
	 * 
	 * <p>Note: If the application is {@code null} or does not support properties, the default value
	 *          is returned without making any effort to find the real value.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the property to be looked up
	 * @param defaultValue
	 *            the optional default value to be returned if no such property exists, or {@code null}
	 * @return <ul>
	 *         <li>The Integer value of the application property as converted by the function
	 *         {@code Integer.decode()} if the property is present.
	 *         <li>Otherwise the value of the <tt>defaultValue</tt> parameter.
	 *         </ul>
	 * @throws PropertyValueException
	 *             if a property has a value which is empty or not a valid integral number
	 */
	public static Integer getIntegerProperty(IApplication app, String key, Integer defaultValue)
			throws PropertyValueException {
		return getIntegerProperty(app, key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
	}
	
	/**
	 * The {@linkplain #getIntegerProperty(IApplication, String, Integer) integer version of the property
	 * look-up operation} that takes the minimum and maximum bounds of the range the returned value of the
	 * property must fall into. An error is reported if a property has a value outside the given range.
	 * 
	 * <p>Note: If the application is {@code null} or does not support properties, the default value
	 *          is returned without making any effort to find the real value.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the property to be looked up
	 * @param min
	 *           the smallest valid value to be assigned to the property
	 * @param max
	 *            the largest valid value to be assigned to the property
	 * @param defaultValue
	 *            a default value if no property value could be found
	 * @return the integral value of the requested property as per {@code Integer.decode()}, otherwise the
	 *         given default value
	 * @throws PropertyValueException
	 *             <ul>
	 *             <li>if a property has a value which is empty or not a valid integral number or <li>if
	 *                 the value of the property falls outside the given bounds (<tt>min</tt> and
	 *                 <tt>max</tt> included).
	 *             </ul>
	 */
	public static Integer getIntegerProperty(IApplication app, String key, int min, int max, Integer defaultValue)
			throws PropertyValueException {
		final String value = getProperty(app, key, (String) null);
		if (value == null) {
			return defaultValue;
		}
		// Tested separately so that an empty value gets its own message instead of the
		// number-format one.
		if (value.isEmpty()) {
			throw new PropertyValueException("application property '%s' has an empty value", key);
		}
		try {
			// Integer.decode accepts a sign plus "0x", "0X" or "#" for hex and a leading 0 for
			// octal. For example, "0x1F" gives 31, "010" gives 8 and "-12" gives -12. Values
			// outside int, such as "2147483648", and values with surrounding spaces fail as
			// malformed rather than out of bounds.
			int result = Integer.decode(value);
			// Both bounds are inclusive. If min > max, every present value is rejected.
			if (result < min || result > max) {
				throw new PropertyValueException("value of application property '%s' not within bounds (%d...%d)", key, min, max);
			}
			return result;
		}
		catch (NumberFormatException e) {
			throw new PropertyValueException(e, "value of application property '%s' is not a valid integral number", key);
		}
	}
	
	/**
	 * Same as {@link #getIntegerProperty(IApplication, String)}, with values of type {@code long}.
	 *
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String)}
	 */
	public static long getLongIntProperty(IApplication app, String key) throws PropertyValueException {
		return getLongIntProperty(app, key, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	
	/**
	 * Same as {@link #getIntegerProperty(IApplication, String, int, int)}, with values of type {@code long}.
	 *
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String, int, int)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String, int, int)}
	 * @param min
	 *            see {@link #getIntegerProperty(IApplication, String, int, int)}
	 * @param max
	 *            see {@link #getIntegerProperty(IApplication, String, int, int)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String, int, int)}
	 */
	public static long getLongIntProperty(IApplication app, String key, long min, long max) throws PropertyValueException {
		final Long i = getLongIntProperty(app, key, min, max, (Long) null);
		if (i == null) {
			throw new PropertyValueException("application property '%s' not found", key);
		}
		return i;
	}
	
	/**
	 * Same as {@link #getIntegerProperty(IApplication, String, Integer)}, with values of type {@code long}.
	 *
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String, Integer)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String, Integer)}
	 * @param defaultValue
	 *            see {@link #getIntegerProperty(IApplication, String, Integer)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String, Integer)}
	 */
	public static Long getLongIntProperty(IApplication app, String key, Long defaultValue) throws PropertyValueException {
		return getLongIntProperty(app, key, Long.MIN_VALUE, Long.MAX_VALUE, defaultValue);
	}
	
	/**
	 * Same as {@link #getIntegerProperty(IApplication, String, int, int, Integer)}, with values of type {@code Long}.
	 *
	 * @param app
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param key
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param min
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param max
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @param defaultValue
	 *            see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @return see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 * @throws PropertyValueException
	 *             see {@link #getIntegerProperty(IApplication, String, int, int, Integer)}
	 */
	public static Long getLongIntProperty(IApplication app, String key, long min, long max, Long defaultValue)
			throws PropertyValueException {
		final String value = getProperty(app, key, (String) null);
		if (value == null) {
			return defaultValue;
		}
		if (value.isEmpty()) {
			throw new PropertyValueException("application property '%s' has an empty value", key);
		}
		try {
			// Long.decode applies the same rules as Integer.decode, with the long range.
			final long result = Long.decode(value);
			if (result < min || result > max) {
				throw new PropertyValueException("value of application property '%s' not within bounds (%d...%d)", key, min, max);
			}
			return result;
		}
		catch (NumberFormatException e) {
			throw new PropertyValueException(e, "value of application property '%s' is not a valid integral number", key);
		}
	}
	
	/**
	 * Gets the {@link Duration duration} value stored under the given property name, or the given
	 * default value if the value has not been set or is an empty string.
	 * 
	 * <p>The application property value should either be a decimal string whose value is parseable
	 * into an integral number of seconds, or an ISO 8601-conformant duration representation starting
	 * with {@code 'P'} or {@code 'p'}. In either case, a value that is zero or negative is not allowed
	 * and will give rise to an exception.
	 * 
	 * <p>Note: If the application is {@code null} or does not support properties, the default value
	 * is returned without making any effort to find the real property value.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the name of the property
	 * @param defaultValue
	 *            a fallback value if no value is assigned to the property
	 * @return the property value as a <code>Duration</code> object, otherwise the given default value
	 * @throws PropertyValueException
	 *             if the fetched property value is either unparseable or it is zero or negative
	 */
	public static Duration getDurationProperty(IApplication app, String key, Duration defaultValue)
			throws PropertyValueException {
		// Missing, empty and blank values all return defaultValue here, whereas the integer
		// lookups throw on an empty value.
		final String strValue = Strings.gTrim(getProperty(app, key, ""));
		return strValue.isEmpty() ? defaultValue : parseDurationProperty(key, strValue);
	}
	
	/**
	 * The session version of
	 * {@link #getDurationProperty(egr.eai.fw.IApplication, java.lang.String, java.time.Duration)},
	 * looking up the startup property of the running session.
	 * 
	 * @param session
	 *            the running session
	 * @param key
	 *            the name of the property
	 * @param defaultValue
	 *            a fallback value if no value is assigned to the property
	 */
	public static Duration getDurationProperty(ISession session, String key, Duration defaultValue)
			throws PropertyValueException {
		// Unlike getProperty(ISession, ...), this calls the session directly, so a null session
		// throws a NullPointerException.
		final String strValue = Strings.gTrim(session.getStartupProperty(key, ""));
		return strValue.isEmpty() ? defaultValue : parseDurationProperty(key, strValue);
	}
	
	/**
	 * Fetches a list of file suffixes from a property and adds them to the given set.
	 * 
	 * <p>The property stores a newline ({@code '\n'})-separated list of lines. Each line holds a
	 * comma-separated list of suffixes, each of which starts with a {@code '.'} (dot) char followed
	 * by at least one alphabetic or numeric character. Whitespace around the suffixes is ignored.
	 * The suffixes are case-folded before being added to the set.
	 * 
	 * <p>If the first char of a line is <em>not</em> a plus sign ({@code '+'}), the set is cleared
	 * prior to adding the suffixes of that line to it. A line that cannot be parsed completely is
	 * logged at the <em>config</em> level.
	 * 
	 * @param app
	 *            the application in question
	 * @param key
	 *            the property name
	 * @param suffixes
	 *            a set to be filled with the list of recognized suffixes; may be null, whereby a new
	 *            set is created ad hoc
	 * @param removeDot
	 *            if {@code true} then the leading {@code '.'} character of a suffix is excluded from
	 *            the corresponding element of the set
	 * @return {@code suffixes} or a new set, possibly with newly added suffix keys, or an <i>empty
	 *         set</i> if the property holds no lines and <tt>suffixes</tt> was {@code null}
	 */
	public static Set<String> getFileSuffixesProperty(IApplication app, String key, Set<String> suffixes, boolean removeDot) {
		String value = getProperty(app, key, "");
		String[] list = Strings.gSplit(value, '\n');
		if (list.length == 0) {
			// When suffixes is null, the result is an immutable empty set, so adding to it throws
			// UnsupportedOperationException.
			return suffixes != null ? suffixes : Collections.emptySet(); // nothing to parse
		}
		// A set passed in by the caller is modified in place and returned.
		suffixes = suffixes != null ? suffixes : new HashSet<>();
		for (String listItem : list) {
			String trimmedItem = Strings.gTrim(listItem);
			CharacterIterator itr = new StringCharacterIterator(trimmedItem);
			char ch;
			// Blank lines are skipped and do not clear the set.
			if ((ch = itr.current()) == CharacterIterator.DONE) {
				continue;
			}
			if (ch != '+') {
				// This also drops suffixes passed in by the caller and those from earlier lines.
				// Line order matters: ".txt\n+.md" gives {.txt, .md}, while ".txt\n.md" gives only
				// {.md}.
				suffixes.clear(); // discard the entire base collection
			}
			else {
				ch = itr.next();
			}
			while (true) {
				if (CType.isAsciiSpace(ch)) {
					ch = itr.next();
					continue;
				}
				if (ch == '.') {
					// start is the index of the dot. The loop below consumes the alphanumeric run
					// after it.
					int start = itr.getIndex();
					while (CType.isAsciiAlNum(ch = itr.next())) {
					}
					int i;
					// A dot plus at least one alphanumeric character is needed. For ".tar", start
					// 0 and i 4 give ".tar", or "tar" with removeDot.
					if ((i = itr.getIndex()) - start >= 2) {
						String item = trimmedItem.substring(removeDot ? start + 1 : start, i);
						suffixes.add(Strings.gCasefold(item)); // suffix item
						while (CType.isAsciiSpace(ch)) {
							ch = itr.next();
						}
						// A comma continues with the next suffix. A trailing comma, as in ".a,",
						// ends the line without a log entry.
						if (ch == ',') {
							ch = itr.next(); continue;
						}
					}
				}
				// Reached when a line stops early, for example ".a, b" or ".tar.gz". Suffixes
				// already added from that line, and any clearing it caused, are kept; only the
				// rest of the line is dropped. A bare "+" ends silently.
				if (ch != CharacterIterator.DONE) {
					log(app).config("invalid %s list: %s", key, listItem);
				}
				break;
			}
		}
		return suffixes;
	}
	
	/**
	 * Checks if a given feature is enabled in the application.
	 * 
	 * <p>Notes:
	 * <ul>
	 * <li>If the given app instance does not support features, this method will return {@code false}.
	 * <li>An error condition reported by the feature set object may cause a message to be written
	 *     into the log.
	 * </ul>
	 * 
	 * @param app
	 *            the application in question, may be {@code null} in which case this method returns
	 *            false
	 * @param name
	 *            the name of a feature, or a combination of features
	 * @return <code>true</code> if the given feature (or combination thereof) is enabled in the
	 *         application, otherwise <code>false</code>
	 */
	public static boolean isFeatureEnabled(IApplication app, String name) {
		if (app == null) {
			return false;
		}
		// Only these two exceptions count as missing feature support. They yield false, and each
		// distinct message is logged once per application. Any other exception propagates.
		try {
			return app.getFeatureSet().isFeatureEnabled(name);
		}
		catch (OperationNotSupportedException | LicenseManagementException e) {
			appFeaturesNotSupported(app, e);
			return false; // the application does not report enabled or disabled state
		}
	}
	
	/**
	 * Cf. {@link #isFeatureEnabled(egr.eai.fw.IApplication, java.lang.String)} with the owning
	 * application of the session.
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param name
	 *            the name of a feature, or a combination of features
	 * @return {@code true} if the session is not {@code null}, the named feature (or combination
	 *         thereof) is enabled in the application (see
	 *         {@link #isFeatureEnabled(egr.eai.fw.IApplication, java.lang.String)}), and the startup
	 *         property of the session with that name is not set to {@code "false"}
	 */
	public static boolean isFeatureEnabled(ISession session, String name) {
		// Short-circuiting makes a null session give false. The startup property can only disable
		// a feature the application enables, never enable one it lacks.
		return session != null &&
			isFeatureEnabled(session.getApplication(), name) &&
			!isPropertyFalse(session, name);
	}
	
	/**
	 * Checks if a given feature is enabled in the application.
	 * 
	 * <p>Note: If the given app instance does not support features, this method will throw
	 *          an exception.
	 * 
	 * @param app
	 *            the application in question, may be {@code null} in which case a
	 *            {@code FeatureNotEnabledException} is thrown
	 * @param name
	 *            the name of a feature, or a combination of features
	 * @throws FeatureNotEnabledException
	 *             if the given feature (or any of the given features) is not enabled
	 *             in the application
	 */
	public static void checkFeatureEnabled(IApplication app, String name) throws FeatureNotEnabledException {
		// A null application, or one without feature support, also ends in
		// FeatureNotEnabledException, because isFeatureEnabled returns false for both.
		if (!isFeatureEnabled(app, name)) {
			throw new FeatureNotEnabledException(name);
		}
	}
	
	/**
	 * Cf. {@link #checkFeatureEnabled(egr.eai.fw.IApplication, java.lang.String)} but this version
	 * uses {@link #isFeatureEnabled(ISession, String)}.
	 * 
	 * @param session
	 *            the running session, may be {@code null}
	 * @param name
	 *            the name of a feature, or a combination of features
	 * @throws FeatureNotEnabledException
	 *             if the given feature is not enabled for the session
	 */
	public static void checkFeatureEnabled(ISession session, String name) throws FeatureNotEnabledException {
		if (!isFeatureEnabled(session, name)) {
			throw new FeatureNotEnabledException(name);
		}
	}
	
	private static void appFeaturesNotSupported(IApplication app, Throwable t) {
		// report each distinct error message only once per application
		synchronized (s_appsWithoutFeatureSupport) {
			// The first failure for an application creates its list. Later failures are compared
			// by message text, and a null message is deduplicated as well.
			List<String> context = s_appsWithoutFeatureSupport.get(app);
			if (context == null) {
				s_appsWithoutFeatureSupport.put(app, context = new ArrayList<>(1));
			}
			else if (context.contains(t.getMessage())) {
				return;
			}
			context.add(t.getMessage());
		}
		// Logging happens after the lock is released, so the logger is never called while the
		// map's monitor is held.
		Funcs.log(app).info(t.getMessage());
	}
	
	/**
	 * Returns the {@link egr.eai.types.ColorSpace color space} setting for the current session.
	 * 
	 * <p>The current implementation takes the first one in the given list whose property is
	 * assigned a value:
	 * <ol>
	 * <li>"egr.eai.gf.color_space" in the session
	 * <li>"egr.eai.gf.color_space" in the app
	 * </ol>
	 * 
	 * <p>If all property look-ups fail or the value is not a valid color space, {@code LinearRGB}
	 * color space is returned as a default value.
	 * 
	 * @param session
	 *            the running session
	 * @param logUnrecognizedValue 
	 *            if <em>true</em> and the value of the color space property does not correspond
	 *            to a recognized color space, then the function will log a diagnostic message at the
	 *            <em>config</em> level of severity
	 */
	public static ColorSpace getColorSpace(ISession session, boolean logUnrecognizedValue) {
		String propName = "egr.eai.gf.color_space";
		Optional<String> clrStr; 
		// The application value is read only when the session value is absent. An invalid session
		// value falls back to LinearRGB, not to the application value. A null session throws here.
		if (!(clrStr = getProperty(session, propName)).isPresent() &&
			!(clrStr = getProperty(session.getApplication(), propName)).isPresent()) {
			return ColorSpace.LinearRGB;
		}
		try {
			// valueOf needs the exact constant name. Case differences, surrounding spaces and an
			// empty value all land in the fallback.
			return ColorSpace.valueOf(clrStr.get());
		}
		catch (IllegalArgumentException e) {
			ColorSpace fallbackClrSpace = ColorSpace.LinearRGB;
			if (logUnrecognizedValue) {
				Funcs.log(session).config("'%s' is not a valid color space, using '%s' instead",
					                      clrStr.get(), fallbackClrSpace);
			}
			return fallbackClrSpace;
		}
	}
	
	/**
	 * Sends a newly created VetoableActionEvent with the received parameter data to the running session
	 * and reports the cancel reason if the action was canceled.
	 * 
	 * <p>A non-empty cancel reason is logged at the info level in a non-interactive session, and
	 * shown in an information message box in an interactive session.
	 * 
	 * @param session
	 *            the nonnull running session of the caller
	 * @param sender
	 *            a reference to the object that initiated the vetoable action; it is not passed
	 *            on to the event
	 * @param action
	 *            the action name
	 * @param valueKey
	 *            the target value characteristic of the action; see the VetoableActionEvent for
	 *            more
	 * @param oldValue
	 *            the current value
	 * @param newValue
	 *            the value the sender would prefer if cancellation didn't kick in
	 * @return {@code true} if the action has been canceled, otherwise {@code false}
	 */
	public static boolean eActionCanceled(ISession session, Object sender, String action, Object valueKey, Object oldValue, Object newValue) {
		// The sender is not placed into the event.
		VetoableActionEvent actionEvt = new VetoableActionEvent(action, valueKey, oldValue, newValue);
		Events.send(session, actionEvt);
		if (!actionEvt.isCanceled()) {
			return false;
		}
		String cancelReason = actionEvt.getCancelReason();
		// A canceled action with an empty reason still returns true, only without any report.
		if (!cancelReason.isEmpty()) {
			ILogger log = log(session);
			if (!session.isInteractiveSession()) {
				log.info("action %s canceled: %s", action, cancelReason);
			}
			else {
				// In interactive sessions the reason goes to a message box with an empty title
				// instead of the log.
				MessageBox.information(log, "", cancelReason);
			}
		}
		return true;
	}
	
	/**
	 * Utility method that executes the given task, trapping all exceptions thrown.
	 * 
	 * <p>The exceptions thrown by the task are logged to a given logger at the debug severity level.
	 * 
	 * @param log
	 *            the logger
	 * @param task
	 *            the task to be executed
	 */
	public static void eCatchAll(ILogger log, Runnable task) {
		try {
			task.run();
		}
		catch (Throwable e) {
			// Errors are swallowed too, and they are visible only at debug level.
			log.debug(e);
		}
	}
	
	/**
	 * Utility method that executes the given task, trapping all exceptions thrown.
	 * 
	 * <p>The exceptions thrown by the task are logged to a given logger at the debug severity level.
	 * 
	 * @param log
	 *            the logger
	 * @param task
	 *            the task to be executed
	 * @param defaultValue
	 *            the value to be returned if an exception is thrown
	 */
	public static <T> T eCatchAll(ILogger log, Supplier<T> task, T defaultValue) {
		try {
			return task.get();
		}
		catch (Throwable e) {
			log.debug(e);
			return defaultValue;
		}
	}
	
	/**
	 * Determines if the given exception is an unchecked exception or an <tt>EAIException</tt> with
	 * logic error bit set.  
	 * 
	 * @param t
	 *            the exception
	 * @return <code>true</code> if the above stated conditions are true, otherwise <code>false</code>
	 */
	public static boolean isRuntimeError(Throwable t) {
		// && binds tighter than ||, so this reads as: not checked, or an EAIException flagged as a
		// logic error.
		return !Util.gIsCheckedException(t) || t instanceof EAIException && ((EAIException) t).isLogicError(); 
	}

	/**
	 * Posts a statistics event.
	 * 
	 * <p>Note: If an error occurs while the given event is being posted, the method
	 *          logs and swallows the corresponding exception.
	 * 
	 * @param session
	 *            the sender session
	 * @param eventSupplier
	 *            the event supplier
	 */
	public static void postStatisticsEvent(ISession session, Supplier<StatsEvent> eventSupplier) {
		try {
			IStatsEventSink statsEventSink = session.tryGetSessionService(IStatsEventSink.class);
			// The supplier runs only when a sink with a consumer exists, so no event is built
			// otherwise.
			if (statsEventSink != null && statsEventSink.isConsumerPresent()) {
				statsEventSink.postEvent(eventSupplier.get());
			}
		}
		catch (StatsException e) {
			// Only StatsException is logged as an error. Anything else, including failures inside
			// the supplier, appears only at debug level.
			log(session).err(e, "failed to post statistics event");
		}
		catch (Throwable e) {
			log(session).debug(e);
		}
	}

	/**
	 * Posts a statistics event.
	 * 
	 * <p>Note: If an error occurs while the given event is being posted, the method
	 *          logs and swallows the corresponding exception.
	 * 
	 * @param app
	 *            the sender app
	 * @param eventSupplier
	 *            the event supplier 
	 */
	public static void postStatisticsEvent(IApplication app, Supplier<StatsEvent> eventSupplier) {
		try {
			IStatsEventSink statsEventSink = app.tryGetAppService(IStatsEventSink.class);
			if (statsEventSink != null && statsEventSink.isConsumerPresent()) {
				statsEventSink.postEvent(eventSupplier.get());
			}
		}
		catch (StatsException e) {
			log(app).err(e, "failed to post statistics event");
		}
		catch (Throwable e) {
			log(app).debug(e);
		}
	}

	/**
	 * Posts a list of statistics events.
	 * 
	 * <p>Note: If an error occurs while the given events are being posted, the method
	 *          logs and swallows the corresponding exception.
	 * 
	 * @param session
	 *            the sender session
	 * @param eventSupplier
	 *            the event supplier 
	 */
	public static void postStatisticsEvents(ISession session, Supplier<List<? extends StatsEvent>> eventSupplier) {
		try {
			IStatsEventSink statsEventSink = session.tryGetSessionService(IStatsEventSink.class);
			if (statsEventSink != null && statsEventSink.isConsumerPresent()) {
				List<? extends StatsEvent> events = eventSupplier.get();
				// An empty list is not posted. A null list throws and ends up in the debug log.
				if (!events.isEmpty()) {
					statsEventSink.postEvents(events);
				}
			}
		}
		catch (StatsException e) {
			log(session).err(e, "failed to post statistics event(s)");
		}
		catch (Throwable e) {
			log(session).debug(e);
		}
	}

	/**
	 * Posts a list of statistics events.
	 * 
	 * <p>Note: If an error occurs while the given events are being posted, the method
	 *          logs and swallows the corresponding exception.
	 * 
	 * @param app
	 *            the sender app
	 * @param eventSupplier
	 *            the event supplier 
	 */
	public static void postStatisticsEvents(IApplication app, Supplier<List<? extends StatsEvent>> eventSupplier) {
		try {
			IStatsEventSink statsEventSink = app.tryGetAppService(IStatsEventSink.class);
			if (statsEventSink != null && statsEventSink.isConsumerPresent()) {
				List<? extends StatsEvent> events = eventSupplier.get();
				if (!events.isEmpty()) {
					statsEventSink.postEvents(events);
				}
			}
		}
		catch (StatsException e) {
			log(app).err(e, "failed to post statistics event(s)");
		}
		catch (Throwable e) {
			log(app).debug(e);
		}
	}

	
	/**
	 * Precondition: strValue is trimmed and non-empty, because charAt(0) is read unchecked.
	 */
	private static Duration parseDurationProperty(String propName, String strValue) throws PropertyValueException {
		Duration result;
		char ch = strValue.charAt(0);
		// A 'P' or 'p' prefix selects ISO 8601 parsing. For example, "PT1M30S" gives 90 seconds.
		// "-PT5S" does not start with 'P', so it takes the seconds path and fails there.
		if (ch == 'P' || ch == 'p') {
			try {
				result = Duration.parse(strValue);
			}
			catch (DateTimeParseException e) {
				throw new PropertyValueException("value '%s' of '%s' is not a valid duration", strValue, propName);
			}
		}
		else {
			// otherwise the value is a number of seconds
			try {
				// Only decimal digits with an optional sign are accepted, so "0x10" and "1.5"
				// fail. "-30" parses and is then rejected by the positivity check.
				result = Duration.ofSeconds(Long.parseLong(strValue));
			}
			catch (NumberFormatException e) {
				throw new PropertyValueException("value '%s' of '%s' is not a valid unsigned decimal integer", strValue, propName);
			}
		}
		// Zero counts as invalid too, so "0" and "PT0S" are rejected along with negative
		// durations.
		if (result.compareTo(Duration.ZERO) <= 0) {
			throw new PropertyValueException("value of '%s' must be positive (i.e. neither negative nor zero)", propName);
		}
		return result;
	}
	
	private static ILogger log(IApplication app) {
		return Logger.get(app, LOG_FACILITY.get());
	}
	
	private static ILogger log(ISession session) {
		return Logger.get(session, LOG_FACILITY.get());
	}
	
}
