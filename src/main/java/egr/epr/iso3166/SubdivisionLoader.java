package egr.epr.iso3166;

import egr.epr.LanguageTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Loads a subdivision database from a resource stream.
 * 
 * <p>
 * Each line of a resource describes one subdivision entry. Fields are
 * separated by {@code ';'}; leading and trailing
 * {@linkplain Character#isWhitespace(char) white-space} is removed from each
 * field.
 * </p>
 * 
 * <p>
 * Fields occur in the following order:
 * </p>
 * <ol>
 * <li><b>Category</b>: the string value of the subdivision category</li>
 * <li><b>ISO 3166-2 code</b>: the code specifying the subdivision</li>
 * <li><b>Formal subdivision name</b></li>
 * <li><b>Local variants (optional)</b>: zero or more fields, which are joined
 * with {@code "; "}</li>
 * <li><b>Language</b>: a two-letter lower-case language code, or {@code '-'}
 * if the language is undetermined</li>
 * <li><b>Romanization system (optional)</b></li>
 * <li><b>Parent subdivision code (optional)</b>: an <em>ISO&nbsp;3166-2</em>
 * subdivision code identifying the subdivision's parent subdivision</li>
 * </ol>
 */
final class SubdivisionLoader {

	/** Name of the resource currently being processed */
	private String m_resourceName;

	/** Line number currently being processed */
	private int m_lineNumber;

	/** Fields of the line currently being processed */
	private final ArrayList<String> m_fields = new ArrayList<>();

	/** "Subdivision code:language" -> romanization system name mapping */
	private final HashMap<String, String> m_romanizationSystems = new HashMap<>();

	/** Romanization system -> preference mapping (higher values are preferred) */
	private static final Map<String, Integer> s_romanizationSystemPreferences = getRomanizationSystemPreferences();

	/** Country code -> subdivisions of that country */
	private static final ConcurrentMap<String, Map<String, Subdivision>> s_byCountry = new ConcurrentHashMap<>();

	/** Subdivision code -> subdivision mapping (arbitrary subdivisions) */
	private static final ConcurrentMap<String, Optional<Subdivision>> s_byCode = new ConcurrentHashMap<>();

	/** (Country code, language) -> subdivision name mapping */
	private static final ConcurrentMap<NameKey, Map<String, String>> s_names = new ConcurrentHashMap<>();

	/**
	 * Obtains all subdivisions of a country. The subdivisions are returned in a
	 * map, mapping the subdivision code to the subdivision.
	 * 
	 * @param countryCode the country's code
	 * @return the subdivisions; an empty map if no data is available for the
	 *         country code
	 */
	static Map<String, Subdivision> getDataForCountry( final String countryCode ) {

		// Unlocked fast path. Concurrent callers may both load the same resource; putIfAbsent
		// keeps the first result.
		Map<String, Subdivision> subdivisions = s_byCountry.get( countryCode );

		if ( subdivisions == null ) {

			/*
			 * Load country data from the resource
			 */
			
			var resourceName = "subdivisions/" + countryCode + ".csv";

			// The name is relative to this class's package; for example, "DE" reads
			// "subdivisions/DE.csv" next to this class.
			try ( var stream = SubdivisionLoader.class.getResourceAsStream( resourceName ) ) {

				/*
				 * Handle absence of a resource file
				 */
				
				if ( stream == null ) {
					// Absence is not cached, so every call for a country without data repeats the
					// resource lookup.
					return Collections.emptyMap();
				}

				/*
				 * Load data and cache the result
				 */
				
				var loader = new SubdivisionLoader();
				// A fresh loader per load, because a loader holds per-parse state and is not
				// shared between threads.
				subdivisions = loader.load( stream, resourceName );
				// If another thread stored a map first, that map is used, so all callers see the
				// same instance.
				var prev = s_byCountry.putIfAbsent( countryCode, subdivisions );
				if ( prev != null ) {
					subdivisions = prev;
				}
			}
			catch ( IOException e ) {
				// A format or read error in a bundled resource is raised as an unchecked
				// AssertionError, so callers need not handle IOException.
				throw new AssertionError( e );
			}
		}

		return subdivisions;
	}

	/**
	 * Obtains the subdivision with the specified <em>ISO&nbsp;3166-2</em>
	 * subdivision code.
	 * 
	 * @param subdivisionCode the subdivision code
	 * @return the subdivision, or {@code null} if the subdivision code is
	 *         not recognized (may be cached)
	 */
	static Subdivision getData( final String subdivisionCode ) {

		// The first two characters are taken below as the country code.
		assert Subdivision.isValidSubdivisionCode( subdivisionCode );

		/*
		 * Build cache entry (or fetch cached entry)
		 */

		Optional<Subdivision> subdivision = s_byCode.get( subdivisionCode );

		// Null means the code has not been looked up yet. Optional.empty records that a code is
		// known to be absent.
		if ( subdivision == null ) {

			final var countryCode = subdivisionCode.substring( 0, 2 );
			final var subdivisions = getDataForCountry( countryCode );
			// An unknown code is cached as empty, so the negative result is remembered.
			subdivision = Optional.ofNullable( subdivisions.get( subdivisionCode ) );

			var prev = s_byCode.putIfAbsent( subdivisionCode, subdivision );
			if ( prev != null ) {
				subdivision = prev;
			}
		}

		/*
		 * Return subdivision; may be null
		 */

		return subdivision.orElse( null );
	}

	/**
	 * Obtains the subdivision names written in the specified language for the
	 * country with the given <em>ISO&nbsp;3166-1</em> country code.
	 * 
	 * @param countryCode the country code
	 * @param language    the language tag
	 * @return the subdivision names written in the specified language for the
	 *         country with the given <em>ISO&nbsp;3166-1</em> country code;
	 *         empty if subdivision names are unavailable for the combination of
	 *         country code and language tag (may be cached)
	 */
	static Map<String, String> getNames( final String countryCode, final LanguageTag language ) {

		/*
		 * Build cache entry (or fetch cached entry)
		 */

		final var key = new NameKey( countryCode, language );
		Map<String, String> names = s_names.get( key );

		if ( names == null ) {
			// Unlike getDataForCountry, an empty map for missing data is cached here as well.
			names = loadNames( countryCode, language );
			var prev = s_names.putIfAbsent( key, names );
			if ( prev != null ) {
				names = prev;
			}
		}

		/*
		 * Return the subdivision name map
		 */

		return names;
	}

	/**
	 * Loads subdivision data from the specified data stream, which is assumed to
	 * be coded in UTF-8. The stream is not closed by this method.
	 * 
	 * @param stream       the stream to load subdivision data from
	 * @param resourceName the resource's name, used to identify the resource if
	 *                     an error occurs
	 * @return an unmodifiable map from <em>ISO&nbsp;3166-2</em> subdivision codes
	 *         to the subdivisions
	 * @throws FormatException an error occurred while parsing the contents of a
	 *                         subdivision data stream
	 * @throws IOException     an I/O error occurred
	 */
	Map<String, Subdivision> load( final InputStream stream, final String resourceName )
	throws IOException {

		/*
		 * Initialize state of the parsing loop
		 */

		m_resourceName = resourceName;
		// The reset allows a loader to be reused: line numbers restart and romanization systems
		// from an earlier resource are dropped.
		m_lineNumber = 0;
		m_romanizationSystems.clear();
		// The TreeMap keeps the returned subdivisions sorted by code.
		final var subdivisions = new TreeMap<String, Subdivision>();
		// The reader is never closed, so the caller's stream stays open; the caller closes it.
		final var reader = new BufferedReader( new InputStreamReader( stream, StandardCharsets.UTF_8 ) );

		/*
		 * Process lines of the input stream
		 */

		String line;

		while ( (line = reader.readLine()) != null ) {

			m_lineNumber += 1;
			final var fields = splitLineIntoFields( line );
			int fieldIdx = 0;
			final int fieldCnt = fields.size();

			/*
			 * Subdivision category
			 */

			if ( fieldCnt < 4 ) {
				// Category, code, name and language are the minimum; an empty line splits into a
				// single empty field and fails here.
				throw newFormatException( "expected at least four fields" );
			}

			final Subdivision.Category category;

			try {
				category = Subdivision.Category.fromString( fields.get( fieldIdx++ ) );
			}
			catch ( IllegalArgumentException e ) {
				throw newFormatException( e.getMessage() );
			}

			/*
			 * Subdivision code
			 */

			final var code = fields.get( fieldIdx++ );

			if ( !Subdivision.isValidSubdivisionCode( code ) ) {
				throw newFormatException( "invalid subdivision code: %s", code );
			}

			/*
			 * Formal subdivision name
			 */

			final var name = fields.get( fieldIdx++ );
			if ( name.isEmpty() ) {
				throw newFormatException( "empty subdivision name" );
			}

			/*
			 * Local variants and language
			 */

			var localVariant = "";
			LanguageTag language = null;

			// Fields after the name are scanned up to the first language field; every field before
			// it is a local variant.
			while ( fieldIdx < fieldCnt ) {

				/*
				 * Obtain and check next field
				 */

				final var field = fields.get( fieldIdx++ );
				final var len = field.length();

				/*
				 * Stop reading when the "undetermined language" value is found
				 */

				if ( len == 1 && field.equals( "-" ) ) {
					// "-" both sets an undetermined language and ends the local variants.
					language = LanguageTag.UNDETERMINED;
					break;
				}

				/*
				 * Anything that is not a two-letter lower-case language code is
				 * added to the local variants.
				 */

				if ( len != 2 || !Subdivision.isValidLanguageCode( field ) ) {
					// A two-letter lowercase field is always taken as the language, so no local
					// variant can consist of two lowercase letters. Several variant fields are
					// joined; for example, "A" and "B" give "A; B".
					localVariant = localVariant.isEmpty() ? field : localVariant + "; " + field;
				}

				/*
				 * Otherwise, convert it to a language and terminate the loop
				 */

				else {
					try {
						// LanguageTag may still reject a code of the right shape; that becomes a
						// format error.
						language = LanguageTag.getInstance( field );
					}
					catch ( IllegalArgumentException e ) {
						throw newFormatException( "invalid language code: %s", field );
					}

					break;
				}
			}

			/*
			 * Terminate if no language was found
			 */

			if ( language == null ) {
				// Reached when the fields run out without a language field.
				throw newFormatException( "language code/column not found" );
			}

			/*
			 * Romanization system (optional; any field that is not a
			 * subdivision code)
			 */

			var romanizationSystem = "";

			if ( fieldIdx < fieldCnt ) {
				var next = fields.get( fieldIdx );
				// A field shaped like a subdivision code is left for the parent check and is never
				// taken as a romanization system.
				if ( !Subdivision.isValidSubdivisionCode( next ) ) {
					romanizationSystem = next;
					fieldIdx += 1;
				}
			}

			/*
			 * Parent subdivision code (optional)
			 */

			String parentSubdivision;

			if ( fieldIdx == fieldCnt ) {
				// No parent field gives "", which Subdivision treats as "no parent".
				parentSubdivision = "";
			}
			else {
				parentSubdivision = fields.get( fieldIdx++ );
				if ( !Subdivision.isValidSubdivisionCode( parentSubdivision ) ) {
					throw newFormatException( "invalid parent subdivision code: %s", parentSubdivision );
				}
			}

			/*
			 * Check for superfluous fields
			 */

			if ( fieldIdx != fieldCnt ) {
				throw newFormatException( "too many fields" );
			}

			/*
			 * Store the subdivision. There may be multiple entries of the same
			 * subdivision, one for each language. We store a single entry
			 * with all names and language tags.
			 */

			final var subdivision = new Subdivision(
				category,
				code,
				name,
				localVariant,
				language,
				parentSubdivision
			);

			// Only the first line for a code is stored directly; later lines with the same code
			// are merged into it.
			var prevSubdivision = subdivisions.putIfAbsent( code, subdivision );

			if ( prevSubdivision == null ) {
				// The key is the code plus ':' plus the language, so resolveConflict can find the
				// system behind the stored name for that language.
				m_romanizationSystems.put( code + ':' + language, romanizationSystem );
			}
			else {
				// Null means the stored entry wins, and the new line's name and system are
				// discarded.
				var newSubdivision = resolveConflict( prevSubdivision, subdivision, romanizationSystem );
				if ( newSubdivision != null ) {
					subdivisions.put( code, newSubdivision );
					// A romanization system is recorded only when its line's name is kept.
					m_romanizationSystems.put( code + ':' + language, romanizationSystem );
				}
			}
		}

		return Collections.unmodifiableMap( subdivisions );
	}

	/**
	 * Splits the specified line into fields. Fields are separated by
	 * {@code ';'}; leading and trailing
	 * {@linkplain Character#isWhitespace(char) whitespace} is removed from each
	 * field.
	 * 
	 * @param line the line to split
	 * @return the found fields
	 */
	private List<String> splitLineIntoFields( final String line ) {

		// One list is reused across lines, so each call overwrites the previous result; load
		// finishes with the fields before reading the next line.
		final var fields = m_fields;
		fields.clear();

		final var it = new StringCharacterIterator( line );
		// For an empty line, current() is DONE, which yields one empty field.
		char ch = it.current();

		while ( true ) {

			/*
			 * Skip whitespace to get to the beginning of the next field
			 */

			while ( Character.isWhitespace( ch ) ) {
				ch = it.next();
			}

			var start = it.getIndex();
			// Starting term at start makes an empty or all-whitespace field come out as "".
			var term = start;

			/*
			 * Move to end of the field, which is the first field separator or
			 * the end of the string; remember the end of the last
			 * non-whitespace character
			 */

			while ( ch != ';' && ch != CharacterIterator.DONE ) {
				final boolean isWhitespace = Character.isWhitespace( ch );
				ch = it.next();
				if ( !isWhitespace ) {
					// term ends up just past the last non-whitespace character, which trims
					// trailing whitespace.
					term = it.getIndex();
				}
			}

			/*
			 * Store field
			 */

			fields.add( line.substring( start, term ) );

			/*
			 * Terminate at the string's end
			 */

			if ( ch == CharacterIterator.DONE ) {
				// A trailing ';' adds a final empty field; for example, "a;b;" gives "a", "b" and
				// "".
				break;
			}

			/*
			 * Skip the field separator
			 */

			ch = it.next();
		}

		/*
		 * Return found fields
		 */

		return fields;
	}

	/**
	 * Merges an old and a new subdivision entry; called if a subdivision
	 * occurred multiple times in the input data.
	 * 
	 * <p>
	 * If both entries have the same language, the entry with the more
	 * preferred romanization system is retained. If either romanization system
	 * is empty or unknown, or both are equally preferred, a format exception
	 * is thrown.</p>
	 * 
	 * @param subdivision1       the subdivision entry previously stored
	 * @param subdivision2       the new subdivision entry
	 * @param romanizationSystem the new subdivision entry's romanization system
	 * @return the merged subdivision entry, or {@code null} if the old entry
	 *         is retained
	 * @throws FormatException the entries cannot be merged
	 */
	private Subdivision resolveConflict(
		final Subdivision subdivision1,
		final Subdivision subdivision2,
		final String romanizationSystem
	)
	throws FormatException {

		/*
		 * Category and parent subdivision must match
		 */

		if ( !subdivision1.getCategory().equals( subdivision2.getCategory() ) ) {
			// Lines with the same code must agree on category and parent; only names and languages
			// may differ.
			throw newFormatException( "category mismatch" );
		}

		if ( !subdivision1.getParentSubdivision().equals( subdivision2.getParentSubdivision() ) ) {
			throw newFormatException( "parent subdivision mismatch" );
		}

		assert subdivision1.getCode().equals( subdivision2.getCode() );
		final var code = subdivision2.getCode();
		// A single-entry subdivision has exactly one language.
		final var language = subdivision2.getLanguages().get( 0 );
		final var languages = new ArrayList<LanguageTag>( subdivision1.getLanguages() );
		// len is the language count before merging. Names and local variants hold either one
		// shared entry or len entries.
		int len = languages.size();
		var names = subdivision1.getNames();
		var localVariants = subdivision1.getLocalVariants();

		/*
		 * If the language is already recorded, decide by romanization system
		 */

		int idx = languages.indexOf( language );

		if ( idx >= 0 ) {

			// Recorded in load when the existing name for this language was kept.
			final var prevRomanizationSystem = m_romanizationSystems.get( code + ':' + language );

			// A duplicate language cannot be ordered unless both lines name a romanization system.
			if ( prevRomanizationSystem.isEmpty() || romanizationSystem.isEmpty() ) {
				throw newFormatException(
					"multiple language records for '%s ('%s' vs. '%s'",
					language,
					prevRomanizationSystem,
					romanizationSystem
				);
			}

			var prevPriority = s_romanizationSystemPreferences.get( prevRomanizationSystem );
			var curPriority = s_romanizationSystemPreferences.get( romanizationSystem );

			// Unknown systems, or systems with equal preference, cannot be ordered either.
			if ( prevPriority == null || curPriority == null || prevPriority.equals( curPriority ) ) {
				throw newFormatException(
					"multiple language records for '%s ('%s' vs. '%s'",
					language,
					prevRomanizationSystem,
					romanizationSystem
				);
			}

			/*
			 * Retain old entry if its romanization system is more preferable
			 */

			if ( prevPriority.compareTo( curPriority ) > 0 ) {
				// The higher value wins; for example, "UN X/6 2012" (2012) beats "BGN/PCGN 1979"
				// (1979).
				return null;
			}

			/*
			 * Otherwise, remove the name(s) stored for the given language
			 */

			names = removeName( names, idx, len );
			localVariants = removeName( localVariants, idx, len );
			languages.remove( idx );
			// len now matches the shortened language list.
			len -= 1;
		}

		/*
		 * Add the new language to the language list, create combined name
		 * lists, and return newly created subdivision entry
		 */

		names = addName( names, subdivision2.getNames(), len );
		localVariants = addName( localVariants, subdivision2.getLocalVariants(), len );
		// The language is appended at the same position len as its name.
		languages.add( language );
		final var category = subdivision2.getCategory();
		final var parentSubdivision = subdivision2.getParentSubdivision();

		return new Subdivision( category, code, names, localVariants, languages, parentSubdivision );
	}

	/**
	 * Removes the name at the specified language index from a name list.
	 * Lists with a single entry shared by all languages are kept unless they
	 * belong to the only language.
	 * 
	 * @param names  a name list
	 * @param index  the index of the language in the current language list
	 * @param length the length of the current language list
	 * @return the name list without the name entry specified by
	 *         {@code index}
	 */
	private List<String> removeName( final List<String> names, final int index, final int length ) {

		switch ( names.size() ) {

		case 0:
			return names;

		case 1:

			// A single name shared by several languages is kept, because the other languages still
			// use it.
			if ( length == 1 ) {
				assert index == 0;
				return Collections.emptyList();
			}

			return names;
		}

		// Otherwise there is one entry per language.
		assert names.size() == length;

		final var newNames = new ArrayList<>( names );
		newNames.remove( index );

		return newNames;
	}

	/**
	 * Appends the name of a new entry to a name list.
	 * 
	 * @param names    a name list
	 * @param newNames the new entry's name list (at most one item)
	 * @param length   the length of the current language list
	 * @return the combined name list
	 */
	private List<String> addName(
		final List<String> names,
		final List<String> newNames,
		final int length
	) {

		// newNames comes from a single-entry Subdivision: exactly one name, or zero or one local
		// variant.
		assert newNames.size() <= 1;

		/*
		 * Identical lists need no merging
		 */

		if ( names.equals( newNames ) ) {
			// The same name for another language stays a single shared entry. Two empty
			// local-variant lists also stay empty.
			return names;
		}

		/*
		 * Create new name list and pad it with the first entry, if possible
		 */

		final var mergedNames = new ArrayList<>( names );
		// A shared entry is expanded to one per existing language before the new entry is
		// appended; for example, ["X"] with 2 languages plus "Y" gives ["X", "X", "Y"].
		var paddingLen = length - mergedNames.size();

		if ( paddingLen > 0 ) {
			assert mergedNames.size() <= 1;
			// An empty list pads with "", so languages without a local variant get empty entries.
			mergedNames.addAll( Collections.nCopies( paddingLen, mergedNames.isEmpty() ? "" : mergedNames.get( 0 ) ) );
		}

		/*
		 * Add the new entry
		 */

		mergedNames.add( newNames.isEmpty() ? "" : newNames.get( 0 ) );

		return mergedNames;
	}

	/**
	 * Creates an exception to signal a format error while reading a subdivision
	 * data stream.
	 * 
	 * @param format the error message format string, as documented for
	 *               {@link String#format(String, Object...)}
	 * @param args   arguments referenced by the format specifiers in the format
	 *               string
	 * @see String#format(String, Object...)
	 */
	private FormatException newFormatException( final String format, final Object... args ) {

		final var sb = new StringBuilder();
		// The prefix names the resource and line, for example "subdivisions/DE.csv[12]: ".
		sb.append( m_resourceName ).append( "[" ).append( m_lineNumber ).append( "]: " );

		if ( args.length == 0 ) {
			// Without arguments the text is used literally, so a '%' in it is not interpreted.
			sb.append( format );
		}
		else {
			try {
				// Locale.ROOT keeps the message independent of the default locale.
				sb.append( String.format( Locale.ROOT, format, args ) );
			}
			catch ( IllegalFormatException e ) {
				// A malformed format string still produces an exception, carrying the raw text.
				sb.append( format ).append( " (" ).append( e.getMessage() ).append( ")" );
			}
		}

		return new FormatException( sb.toString() );
	}

	/**
	 * Builds the romanization system preferences.
	 * 
	 * @return romanization system -> preference mapping (higher values are
	 *         preferred)
	 */
	private static Map<String, Integer> getRomanizationSystemPreferences() {

		final var map = new HashMap<String, Integer>();
		// Keys must match the romanization field exactly. Values mostly equal the year in the
		// name, so newer systems win.
		map.put( "GOST 1983 = UN V/18 1987", 1987 );
		map.put( "BGN/PCGN 1947", 1947 );
		map.put( "UN X/6 2012", 2012 );
		map.put( "BGN/PCGN 1979", 1979 );
		map.put( "National draft 1997", 1997 );
		map.put( "BGN/PCGN 1972", 1972 );
		// 9999 ranks conventional names above every dated system.
		map.put( "conventional names", 9999 );
		map.put( "BGN/PCGN 1956", 1956 );
		map.put( "McCune-Reischauer 1939", 1939 );
		map.put( "KPS 11080:2002", 2002 );

		return Collections.unmodifiableMap( map );
	}

	/**
	 * Loads the subdivision names written in the specified language for the
	 * country with the given <em>ISO&nbsp;3166-1</em> country code.
	 * 
	 * @param countryCode the country code
	 * @param language    the language tag
	 * @return the subdivision names written in the specified language for the
	 *         country with the given <em>ISO&nbsp;3166-1</em> country code;
	 *         empty if subdivision names are unavailable for the combination of
	 *         country code and language tag
	 */
	private static Map<String, String> loadNames( final String countryCode, final LanguageTag language ) {

		// The language's string form becomes a path segment, as in "subdivisions/DE/" + language +
		// ".txt".
		var resourceName = "subdivisions/" + countryCode + "/" + language + ".txt";

		try ( var stream = SubdivisionLoader.class.getResourceAsStream( resourceName ) ) {

			if ( stream == null ) {
				return Collections.emptyMap();
			}

			final var names = new HashMap<String, String>();
			final var utf8 = StandardCharsets.UTF_8;
			final var reader = new BufferedReader( new InputStreamReader( stream, utf8 ) );
			String line;

			while ( (line = reader.readLine()) != null ) {

				/*
				 * Each line holds a subdivision code and a name, separated by
				 * a space
				 */

				final var idx = line.indexOf( ' ' );
				// The line is split at the first space only, so a name may itself contain spaces.
				final var subdivisionCode = line.substring( 0, idx );
				final var name = line.substring( idx + 1 );

				// If a code repeats, the last line's name wins.
				names.put( subdivisionCode, name );
			}

			return Collections.unmodifiableMap( names );
		}
		catch ( IOException e ) {
			// Treated the same way as load errors in getDataForCountry.
			throw new AssertionError( e );
		}
	}

	/**
	 * Cache key for subdivision names: a country code and a language.
	 */
	private static final class NameKey {

		/** Country code */
		final String country;

		/** Language tag */
		final LanguageTag language;

		/** Hash code (cached) */
		private final int hashCode;

		/**
		 * Creates a new key.
		 * 
		 * @param country  the country code
		 * @param language the language tag
		 */
		NameKey( String country, LanguageTag language ) {
			this.country = country;
			this.language = language;
			// Precomputed because the fields are final, and the key is hashed on every cache
			// lookup.
			this.hashCode = (93 + country.hashCode()) * 31 + language.hashCode();
		}

		@Override
		public boolean equals( final Object other ) {

			// Also returns false for null.
			if ( !(other instanceof NameKey) ) {
				return false;
			}

			final var otherKey = (NameKey) other;

			return country.equals( otherKey.country ) && language.equals( otherKey.language );
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}
}
