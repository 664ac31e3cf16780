/*
 * Holds the settings of one code scheme of a product database, which describe how a configuration
 * is written out as a variant code: output type, separators, visibility, placeholder characters
 * and trimming. The _set methods fill these settings from data, and _setScheme chooses between the
 * two named built-in formats and a user-defined format string. For a user-defined format,
 * parseScheme turns the string into an ordered list of Field objects, each either a delimiter or a
 * property of the given configuration. CacheKey pairs a product database with a scheme id so the
 * pair can be used as a map key.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.PropId;
import egr.eai.product.ocd.CodeSchemeException;
import egr.eai.product.ocd.InvalidDataException;
import egr.eai.util.Logger;

import java.util.ArrayList;
import java.util.Map;

final class CodeScheme implements Cloneable {
	/**
	 * Each constructor sets exactly one of the two members, so a field is either a delimiter or a
	 * property reference; the asserts in the getters catch calls on the wrong kind.
	 */
	static final class Field {
		Field(final String delim) {
			m_delim = delim;
		}
		Field(final Property prop)
		{
			m_prop = prop;
		}

		boolean isDelimiter()
		{
			return m_delim != null;
		}
		boolean isPropertyDef()
		{
			return m_prop != null;
		}
		String getDelimiter()
		{
			assert m_delim != null;
			return m_delim;
		}
		Property getProperty()
		{
			assert m_prop != null;
			return m_prop;
		}
		/**
		 * Lets parseScheme merge consecutive single-character tokens into one delimiter field, so
		 * a scheme "-,/" gives the single delimiter "-/" rather than two fields.
		 */
		private void append(final char ch)
		{
			m_delim = m_delim + ch;
		}

		private String	 m_delim;
		private Property m_prop;
	}


	static final class CacheKey {
		CacheKey(final OCDProductDb prodDb, final String schemeId)
		{
			assert prodDb != null;
			assert schemeId != null;

			m_prodDb = prodDb;
			m_schemeId = schemeId;
		}

		/**
		 * The product database is compared by identity and the scheme id by value.
		 */
		@Override public boolean equals(final Object o)
		{
			if (!(o instanceof CacheKey))
				return false;

			final CacheKey key = (CacheKey) o;
			return m_prodDb == key.m_prodDb && m_schemeId.equals(key.m_schemeId);
		}

		@Override public int hashCode()
		{
			int r = 5;
			r = 89*r + m_prodDb.hashCode();
			r = 89*r + m_schemeId.hashCode();
			return r;
		}

		private final OCDProductDb	m_prodDb;
		private final String 		m_schemeId;
	}


	/**
	 * These defaults match the built-in KeyValueList format, and the id is empty.
	 */
	CodeScheme(final OCDProductDb prodDb)
	{
		assert prodDb != null;
		m_prodDb       = prodDb;
		m_schemeId     = "";	// valid ID starts with a non-blank character
		m_type         = CodeSchemeType.Complete;
		m_scheme       = "";	// invalid scheme
		m_varCodeSep   = " ";
		m_valueSep     = ";";
		m_showHidden   = false;
		m_invisibleChar = '-';
		m_unselectChar  = 'X';
		m_trim          = true;
	}

	/**
	 * The type stays Undefined and the separators stay empty until _setScheme or _setValuesOnly
	 * and the other setters run.
	 */
	CodeScheme(final OCDProductDb prodDb, final String schemeId)
	{
		assert prodDb != null;
		assert schemeId != null;
		m_prodDb       = prodDb;
		m_schemeId     = schemeId;
		m_type         = CodeSchemeType.Undefined;
		m_scheme       = "";
		m_varCodeSep   = "";
		m_valueSep     = "";
		m_showHidden   = false;
		m_invisibleChar = '-';
		m_unselectChar  = 'X';
		m_trim          = false;
	}

	@Override
	public CodeScheme clone()
	{
		try {
			final CodeScheme clone = (CodeScheme) super.clone();
			// The copy keeps every setting, but its id is emptied.
			clone.m_schemeId = "";	// clone has no valid ID
			return clone;
		} catch (CloneNotSupportedException e) {
			log().debug(e);
			return null;
		}
	}

	OCDProductDb getProductDb()
	{
		return m_prodDb;
	}

	String getSchemeId()
	{
		return m_schemeId;
	}

	CodeSchemeType getType()
	{
		return m_type;
	}

	String getScheme()
	{
		return m_scheme;
	}

	String getVarCodeSep()
	{
		return m_varCodeSep;
	}

	String getValueSep()
	{
		return m_valueSep;
	}

	boolean getShowHidden()
	{
		return m_showHidden;
	}

	char getInvisibleChar()
	{
		return m_invisibleChar;
	}

	char getUnselectChar()
	{
		return m_unselectChar;
	}

	boolean getTrim()
	{
		return m_trim;
	}

	/**
	 * Tokens are separated by commas. A one-character token is a delimiter, where '@' takes the
	 * next character of the article id; any longer token must be 'class:name' and name a property
	 * of the configuration. For example, with article id "AB", the scheme "@,-,Cls:Width" gives
	 * the delimiter "A-" followed by the property Cls:Width.
	 */
	ArrayList<Field> parseScheme(final Configuration config) throws CodeSchemeException
	{
		if (m_type != CodeSchemeType.UserDefined) {
			throw new CodeSchemeException(
					"can't parse code scheme of type '%s'.", m_type);
		}
		String s = m_scheme;
		final String articleId = config.getArticleId();
		final int n = s.length();
		int i = 0;
		final int m = articleId.length();
		int j = 0;
		final Map<PropId, Property> props = config.getProperties();

		final ArrayList<Field> ret = new ArrayList<>();
		Field field = null;

		while (i < n)
		{
			int k = s.indexOf(',', i);
			final int l;
			// l is where the next token starts; without another comma the token runs to the end of
			// the string and the loop ends after it.
			if (k >= 0)
				l = k+1;
			else
				l = k = n;

			if (k == i+1)
			{
				// single character
				//
				char c = s.charAt(i);

				// Each '@' uses up one character of the article id, in order; once the id is
				// exhausted, any further '@' tokens are logged and skipped without adding a
				// delimiter.
				if (c == '@')
				{
					// variant code character
					if (j >= m)
					{
						log().info("code scheme of article '%s' contains too many '@'", articleId);
						i = l;
						continue;
					}

					c = articleId.charAt(j++);
				}

				// append delimiter
				//

				if (field != null && field.isDelimiter())
					field.append(c);
				else
					ret.add(field = new Field(String.valueOf(c)));
			}
			else
			{
				int h = s.indexOf(':', i);

				// Rejects a token that has no colon, starts with one, ends right after it, or
				// whose first colon lies past the token's comma; an empty token between two commas
				// also fails here.
				if (h<0 || h==i || h+1>=k)
				{
					final String msg = String.format(
							"error parsing code scheme for article '%s': " +
							"expected colon in token '%s'",
							articleId, s.substring(i, k));

					throw new CodeSchemeException(msg);
				}

				final String propClass = s.substring(i, h);
				final String propName = s.substring(h+1, k);

				// lookup property
				//
				final Property prop = props.get(new PropId(propClass, propName));
				// An unknown property aborts the whole parse instead of being skipped.
				if (prop==null)
				{
					final String msg = String.format(
							"error parsing code scheme for article '%s': unknown property '%s'",
							articleId, new PropId(propClass, propName));

					throw new CodeSchemeException(msg);
				}
				// Because field is now a property field, the next delimiter starts a new Field.
				ret.add(field = new Field(prop));
			}
			i = l;
		}
		return ret;
	}

	void _setScheme(final String scheme) throws InvalidDataException
	{
		// Names are matched ignoring case; the built-in formats reset the value separator and
		// display settings but leave m_scheme and m_varCodeSep as they are.
		if (scheme.equalsIgnoreCase("KeyValueList")) {
			m_type          = CodeSchemeType.Complete;
			m_valueSep      = ";";
			m_showHidden    = false;
			m_invisibleChar = '-';
			m_unselectChar  = 'X';
			m_trim          = true;
		} else if (scheme.equalsIgnoreCase("ValueList")) {
			m_type          = CodeSchemeType.ValuesOnly;
			m_valueSep      = " ";
			m_showHidden    = false;
			m_invisibleChar = '-';
			m_unselectChar  = 'X';
			m_trim          = true;
		} else if (mayBeValidUserDefinedScheme(scheme)) {
			m_type          = CodeSchemeType.UserDefined;
			m_scheme        = scheme;
		} else {
			throw new InvalidDataException(
					"code scheme '%s' of '%s' is invalid",
					m_schemeId, m_prodDb.getPackageId());
		}
	}

	void _setVarCodeSep(final String value)
	{
		assert value != null;
		// An empty separator falls back to a single space.
		m_varCodeSep = value.isEmpty() ? " " : value;
	}

	void _setValueSep(final String value)
	{
		m_valueSep = value;
	}

	void _setVisibility(final String showHidden) throws InvalidDataException
	{
		// Only the strings "0" and "1" are accepted.
		switch (showHidden) {
			case "0":
				m_showHidden = false;
				break;
			case "1":
				m_showHidden = true;
				break;
			default:
				throw new InvalidDataException(
						"invalid visibility flag for code scheme '%s' of '%s'",
						m_schemeId, m_prodDb.getPackageId());
		}
	}

	void _setInvisibleChar(final String value) throws InvalidDataException
	{
		final int n = value.length();

		// An empty value restores the default '-', and more than one character is rejected.
		if (n==0)
			m_invisibleChar = '-';
		else if (n==1)
			m_invisibleChar = value.charAt(0);
		else {
			throw new InvalidDataException(
					"invalid invisible char for code scheme '%s' of '%s'",
					m_schemeId, m_prodDb.getPackageId());
		}
	}

	void _setUnselectChar(final String value) throws InvalidDataException
	{
		final int n = value.length();

		// Same rule as for the invisible char, with default 'X'.
		if (n==0)
			m_unselectChar = 'X';
		else if (n==1)
			m_unselectChar = value.charAt(0);
		else {
			throw new InvalidDataException(
					"invalid unselect char for code scheme '%s' of '%s'",
					m_schemeId, m_prodDb.getPackageId());
		}
	}

	void _setTrim(final boolean trim)
	{
		m_trim = trim;
	}

	// switch to 'ValuesOnly'; a user-defined format is reset first
	//
	void _setValuesOnly()
	{
		// Only a user-defined scheme has its format and separators reset; coming from Complete,
		// the existing value separator, for example ";", stays in place.
		if (m_type == CodeSchemeType.UserDefined) {
			m_scheme       = "";
			m_varCodeSep   = " ";
			m_valueSep     = " ";
			m_showHidden   = false;
		}
		m_type = CodeSchemeType.ValuesOnly;
	}

	private IApplication getApp()
	{
		return m_prodDb.getApp();
	}

	private ILogger log()
	{
		return Logger.get(getApp(), LOG_FACILITY.get());
	}

	/**
	 * Uses the same tokenizing as parseScheme, but only checks that each multi-character token has
	 * a colon with text on both sides within the token; property names are not looked up here.
	 */
	private static boolean mayBeValidUserDefinedScheme(final String scheme)
	{
		final int n = scheme.length();
		int i = 0;

		while (i<n) {
			int k = scheme.indexOf(',', i);	// find ',' delimiter
			final int l;
			if (k>=0)
				l = k+1;
			else
				l = k = n;

			if (k != i+1) {	// not a single character
				final int h = scheme.indexOf(':', i);

				if (h<0 || h==i || h+1>=k)	// expecting a colon
					return false;
			}
			i = l;
		}
		return true;
	}


	private final OCDProductDb	m_prodDb;

	/**
	 * Empty for the default scheme and for clones.
	 */
	private String 		m_schemeId;
	private CodeSchemeType m_type;		// type of the output; 'm_scheme' is parsed only if this is UserDefined
	private String 		m_scheme;		// defines the format when type is UserDefined
	private String 		m_varCodeSep; 	// common variable code separator
	private String 		m_valueSep; 	// common value separator
	private boolean 	m_showHidden;	// 'true' iff all properties should be displayed, false means, only visible properties
	private char   		m_invisibleChar;// is included in the output when a cons property is invisible in every context
	private char   		m_unselectChar;	// 'X' for unknown values
	private boolean 	m_trim;			// trim trailing spaces in every value
}
