package egr.epr.iso3166;

import egr.epr.LanguageTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An entry in the <em>ISO&nbsp;3166-2</em> database of major administrative
 * subdivisions. Instances of {@code Subdivision} provide all information
 * available in the database for such a subdivision.
 *
 * <p>
 * Some subdivisions are listed in the database multiple times, once for each
 * language in which the name of the subdivision is recorded. Such entries are
 * combined into a single {@code Subdivision} holding all names recorded for
 * the subdivision, together with the corresponding languages.
 * </p>
 */
public class Subdivision {

	/**
	 * A broad classification of the types of subdivisions recognized by
	 * <em>ISO&nbsp;3166-2</em>.
	 */
	public enum Category {

		ADMINISTRATION( "administration" ),
		ADMINISTRATIVE_ATOLL( "administrative atoll" ),
		ADMINISTRATIVE_PRECINCT( "administrative precinct" ),
		ADMINISTRATIVE_REGION( "administrative region" ),
		ADMINISTRATIVE_TERRITORY( "administrative territory" ),
		ARCTIC_REGION( "arctic region" ),
		AREA( "area" ),
		AUTONOMOUS_CITY( "autonomous city" ),
		AUTONOMOUS_CITY_IN_NORTH_AFRICA( "autonomous city in North Africa" ),
		AUTONOMOUS_COMMUNITY( "autonomous community" ),
		AUTONOMOUS_DISTRICT( "autonomous district" ),
		AUTONOMOUS_MUNICIPALITY( "autonomous municipality" ),
		AUTONOMOUS_PROVINCE( "autonomous province" ),
		AUTONOMOUS_REGION( "autonomous region" ),
		AUTONOMOUS_REPUBLIC( "autonomous republic" ),
		AUTONOMOUS_SECTOR( "autonomous sector" ),
		AUTONOMOUS_TERRITORIAL_UNIT( "autonomous territorial unit" ),
		CANTON( "canton" ),
		CAPITAL( "capital" ),
		CAPITAL_CITY( "capital city" ),
		CAPITAL_DISTRICT( "capital district" ),
		CAPITAL_TERRITORY( "capital territory" ),
		CHAIN_OF_ISLANDS( "chain (of islands)" ),
		CITY( "city" ),
		CITY_CORPORATION( "city corporation" ),
		CITY_MUNICIPALITY( "city municipality" ),
		CITY_WITH_COUNTY_RIGHTS( "city with county rights" ),
		COLLECTIVITY( "collectivity" ),
		COMMUNE( "commune" ),
		COUNCIL_AREA( "council area" ),
		COUNTRY( "country" ),
		COUNTY( "county" ),
		DEPARTMENT( "department" ),
		DEPENDENCY( "dependency" ),
		DEVELOPMENT_REGION( "development region" ),
		DISTRICT( "district" ),
		DISTRICT_MUNICIPALITY( "district municipality" ),
		DISTRICT_WITH_SPECIAL_STATUS( "district with special status" ),
		DISTRICTS_UNDER_REPUBLIC_ADMINISTRATION( "districts under republic administration" ),
		DIVISION( "division" ),
		ECONOMIC_PREFECTURE( "economic prefecture" ),
		EMIRATE( "emirate" ),
		ENTITY( "entity" ),
		FEDERAL_CAPITAL_TERRITORY( "federal capital territory" ),
		FEDERAL_DEPENDENCY( "federal dependency" ),
		FEDERAL_DISTRICT( "federal district" ),
		FEDERAL_TERRITORY( "federal territory" ),
		FREE_COMMUNAL_CONSORTIA( "free communal consortia" ),
		GEOGRAPHICAL_ENTITY( "geographical entity" ),
		GEOGRAPHICAL_REGION( "geographical region" ),
		GEOGRAPHICAL_UNIT( "geographical unit" ),
		GOVERNORATE( "governorate" ),
		GROUP_OF_ISLANDS( "group of islands (20 inhabited islands)" ),
		INDIGENOUS_REGION( "indigenous region" ),
		ISLAND( "island" ),
		ISLAND_COUNCIL( "island council" ),
		ISLANDS_GROUPS_OF_ISLANDS( "islands, groups of islands" ),
		LAND( "Land" ),
		LOCAL_COUNCIL( "local council" ),
		LONDON_BOROUGH( "London borough" ),
		METROPOLITAN_ADMINISTRATION( "metropolitan administration" ),
		METROPOLITAN_CITY( "metropolitan city" ),
		METROPOLITAN_DEPARTMENT( "metropolitan department" ),
		METROPOLITAN_DISTRICT( "metropolitan district" ),
		METROPOLITAN_REGION( "metropolitan region" ),
		MUNICIPALITY( "municipality" ),
		NATION( "nation" ),
		OBLAST( "oblast" ),
		OUTLYING_AREA( "outlying area" ),
		OVERSEAS_DEPARTMENT( "overseas department" ),
		OVERSEAS_REGION( "overseas region" ),
		OVERSEAS_TERRITORIAL_COLLECTIVITY( "overseas territorial collectivity" ),
		PAKISTAN_ADMINISTERED_AREA( "Pakistan administered area" ),
		PARISH( "parish" ),
		POPULARATE( "popularate" ),
		PREFECTURE( "prefecture" ),
		PROVINCE( "province" ),
		QUARTER( "quarter" ),
		RAYON( "rayon" ),
		REGION( "region" ),
		REGIONAL_STATE( "regional state" ),
		REPUBLIC( "republic" ),
		REPUBLICAN_CITY( "republican city" ),
		SELF_GOVERNED_PART( "self-governed part" ),
		SPECIAL_ADMINISTRATIVE_CITY( "special administrative city" ),
		SPECIAL_ADMINISTRATIVE_REGION( "special administrative region" ),
		SPECIAL_CITY( "special city" ),
		SPECIAL_ISLAND_AUTHORITY( "special island authority" ),
		SPECIAL_MUNICIPALITY( "special municipality" ),
		SPECIAL_REGION( "special region" ),
		SPECIAL_SELF_GOVERNING_CITY( "special self-governing city" ),
		SPECIAL_SELF_GOVERNING_PROVINCE( "special self-governing province" ),
		STATE( "state" ),
		TERRITORIAL_UNIT( "territorial unit" ),
		TERRITORY( "territory" ),
		TOWN( "town" ),
		TOWN_COUNCIL( "town council" ),
		TWO_TIER_COUNTY( "two-tier county" ),
		UNION_TERRITORY( "union territory" ),
		UNITARY_AUTHORITY( "unitary authority" ),
		URBAN_COMMUNITY( "urban community" ),
		VOIVODSHIP( "voivodship" ),
		WARD( "ward" ),
		ZONE( "zone" );

		/** String value */
		private final String m_str;

		/** String -> subdivision category mapping */
		private static final HashMap<String, Category> s_byStr;

		static {

			/*
			 * Build mapping
			 */

			var valueAray = Category.values();
			var byStr = new HashMap<String, Category>( valueAray.length );

			for ( var cat : valueAray ) {
				// Keys are the display strings returned by toString, so fromString matches exactly
				// and is case-sensitive.
				byStr.put( cat.toString(), cat );
			}

			/*
			 * Add non-standard spelling "Union territory"
			 */

			byStr.put( "Union territory", UNION_TERRITORY );
			// Adds a second key for the capitalized spelling, mapped to the same constant;
			// toString still returns the lowercase form.
			s_byStr = byStr;
		}

		private Category( String str ) {
			m_str = str;
		}

		@Override
		public String toString() {
			return m_str;
		}

		/**
		 * Obtains the subdivision category specified by the given string.
		 *
		 * @param str the string to parse
		 *
		 * @return the specified subdivision category
		 *
		 * @throws IllegalArgumentException if {@code str} does not specify
		 *                                  a known subdivision category
		 */
		static Category fromString( String str ) throws IllegalArgumentException {

			// An unknown string, or one cased differently from a key, yields null here and is
			// rejected below. A null string also yields null.
			var cat = s_byStr.get( str );

			if ( cat == null ) {
				throw new IllegalArgumentException( "unknown subdivision category '" + str + "'" );
			}

			return cat;
		}
	}

	/** Category */
	private final Category m_category;

	/** Subdivision code */
	private final String m_code;

	/** Names */
	private final List<String> m_names;

	/** Local-variant names */
	private final List<String> m_localVariants;

	/** Languages */
	private final List<LanguageTag> m_languages;

	/** Parent subdivision code */
	private final String m_parentSubdivision;

	/**
	 * Creates a new {@code Subdivision} from a single database entry.
	 */
	Subdivision(
		Category category,
		String code,
		String name,
		String localVariant,
		LanguageTag language,
		String parentSubdivision
	) {

		/*
		 * Check arguments
		 */

		assert category != null;
		assert isValidSubdivisionCode( code );
		assert !name.isEmpty();
		assert isValidLanguage( language );
		// An empty string means "no parent"; null is never allowed.
		assert parentSubdivision != null && (parentSubdivision.isEmpty() || isValidSubdivisionCode( parentSubdivision ));

		/*
		 * Store subdivision information
		 */

		m_category = category;
		m_code = code;
		// A single entry holds exactly one name and one language, in immutable one-element lists.
		m_names = Collections.singletonList( name );
		// An empty local variant is stored as an empty list, not as a list holding "".
		m_localVariants = localVariant.isEmpty() ? Collections.emptyList() : Collections.singletonList( localVariant );
		m_languages = Collections.singletonList( language );
		m_parentSubdivision = parentSubdivision;
	}

	/**
	 * Creates a new {@code Subdivision} combining several database entries.
	 */
	Subdivision(
		Category category,
		String code,
		List<String> names,
		List<String> localVariants,
		List<LanguageTag> languages,
		String parentSubdivision
	) {

		/*
		 * Check arguments
		 */

		assert category != null;
		assert isValidSubdivisionCode( code );
		assert isValidLanguageList( languages );
		// Either one name shared by all languages, or one name per language.
		assert isValidNameList( names, languages ) && !names.isEmpty();
		assert isValidLocalVariantList( localVariants, languages );
		assert parentSubdivision != null && (parentSubdivision.isEmpty() || isValidSubdivisionCode( parentSubdivision ));

		/*
		 * Store subdivision information
		 */

		m_category = category;
		m_code = code;
		// Copies the lists, so later changes to the caller's lists do not affect this instance.
		m_names = Collections.unmodifiableList( new ArrayList<>( names ) );

		// Empty local variants collapse to the shared empty list, as in the single-entry
		// constructor.
		m_localVariants = localVariants.isEmpty()
		? Collections.emptyList()
		: Collections.unmodifiableList( new ArrayList<>( localVariants ) );

		m_languages = Collections.unmodifiableList( new ArrayList<>( languages ) );
		m_parentSubdivision = parentSubdivision;
	}

	/**
	 * Obtains this subdivision's category.
	 *
	 * @return the category
	 */
	public Category getCategory() {
		return m_category;
	}

	/**
	 * Obtains this subdivision's code: the code of the related country,
	 * followed by a hyphen, followed by a 1-to-3 character uppercase
	 * alphanumeric identifier.
	 *
	 * @return the code
	 */
	public String getCode() {
		return m_code;
	}

	/**
	 * Obtains a list of formal names for this subdivision. If the list
	 * contains more than one item, it holds one name per entry of
	 * {@link #getLanguages()}. The returned list is immutable.
	 *
	 * @return the list
	 */
	public List<String> getNames() {
		return m_names;
	}

	/**
	 * Obtains a list of local variants of this subdivision's formal name. The
	 * list may be empty; if it contains more than one item, it holds one
	 * (possibly empty) entry per entry of {@link #getLanguages()}. The
	 * returned list is immutable.
	 *
	 * @return the list
	 */
	public List<String> getLocalVariants() {
		return m_localVariants;
	}

	/**
	 * Obtains a list of languages for which this subdivision has a formal name.
	 * The returned list is immutable.
	 *
	 * @return the list
	 */
	public List<LanguageTag> getLanguages() {
		return m_languages;
	}

	/**
	 * Obtains the code of the parent subdivision.
	 *
	 * @return the parent subdivision code: either an empty string if the
	 *         subdivision has no parent, or a valid subdivision code
	 */
	public String getParentSubdivision() {
		return m_parentSubdivision;
	}

	/**
	 * Checks whether the argument is a valid country code.
	 */
	static boolean isValidCountryCode( final String code ) {
		// For example, "DE" passes, while "de" and "D1" fail. The length check runs first, so
		// charAt never goes out of range.
		return code.length() == 2
		&& isAsciiUpper( code.charAt( 0 ) ) && isAsciiUpper( code.charAt( 1 ) );
	}

	/**
	 * Checks whether the specified code is a valid subdivision code: two
	 * uppercase ASCII letters, a hyphen and a 1 to 3 character uppercase
	 * alphanumeric identifier.
	 *
	 * @param code the code
	 *
	 * @return {@code true} if the code is valid, {@code false} otherwise
	 */
	static boolean isValidSubdivisionCode( final String code ) {

		/*
		 * Check code length
		 */

		final int len = code.length();
		// "XX-" plus 1 to 3 identifier characters gives 4 to 6 characters; for example, "FR-75"
		// has length 5.
		if ( len < 4 || len > 6 ) {
			return false;
		}

		/*
		 * Check country code
		 */

		if ( !isAsciiUpper( code.charAt( 0 ) ) || !isAsciiUpper( code.charAt( 1 ) ) ) {
			return false;
		}

		/*
		 * Check separator
		 */

		if ( code.charAt( 2 ) != '-' ) {
			return false;
		}

		/*
		 * Check alphanumeric identifier
		 */

		for ( int i = 3; i < len; i++ ) {
			final char ch = code.charAt( i );
			if ( !isAsciiUpperOrDigit( ch ) ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether the argument is a valid sub-country region code.
	 */
	static boolean isValidRegionCode( final String code ) {

		final int len = code.length();
		// The same identifier rule as the part after the hyphen in a subdivision code.
		if ( len < 1 || len > 3 ) {
			return false;
		}

		for ( int i = 0; i < len; i++ ) {
			final char ch = code.charAt( i );
			if ( !isAsciiUpperOrDigit( ch ) ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether the argument is an upper-case letter or a digit.
	 */
	static boolean isAsciiUpperOrDigit( final char ch ) {
		return isAsciiUpper( ch ) || isAsciiDigit( ch );
	}

	/**
	 * Checks whether the argument is a valid language code candidate.
	 */
	static boolean isValidLanguageCode( final String code ) {
		// Only lowercase a-z, for example "en". The loader relies on this to tell a language field
		// from a local-variant field.
		return code.length() == 2
		&& isAsciiLower( code.charAt( 0 ) ) && isAsciiLower( code.charAt( 1 ) );
	}

	/**
	 * Checks whether the argument is an upper-case letter.
	 */
	static boolean isAsciiUpper( final char ch ) {
		// ASCII range only: capitals outside A-Z are rejected, unlike with Character.isUpperCase.
		return ch >= 'A' && ch <= 'Z';
	}

	/**
	 * Checks whether the argument is a lower-case letter.
	 */
	static boolean isAsciiLower( final char ch ) {
		return ch >= 'a' && ch <= 'z';
	}

	/**
	 * Checks whether the argument is a digit.
	 */
	static boolean isAsciiDigit( final char ch ) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Checks whether the argument is a non-empty list of valid language tags.
	 */
	private static boolean isValidLanguageList( final List<LanguageTag> languages ) {

		// Every subdivision has at least one language.
		if ( languages.isEmpty() ) {
			return false;
		}

		return languages.stream().allMatch( ( language ) -> isValidLanguage( language ) );
	}

	/**
	 * Checks whether the argument is a valid language tag for a subdivision.
	 */
	private static boolean isValidLanguage( final LanguageTag language ) {

		/*
		 * UNDETERMINED is a valid language
		 */

		if ( language == LanguageTag.UNDETERMINED ) {
			// UNDETERMINED is compared by identity.
			return true;
		}

		/*
		 * Otherwise, only base languages (no further subtags)...
		 */

		if ( language.getParent() != LanguageTag.UNDETERMINED ) {
			return false;
		}

		/*
		 * ...with a two-letter language subtag are accepted
		 */

		if ( language.getLanguageSubtag().length() != 2 ) {
			return false;
		}

		/*
		 * OK
		 */

		return true;
	}

	/**
	 * Checks whether the argument contains valid formal subdivision names.
	 */
	private static boolean isValidNameList(
		final List<String> names,
		final List<LanguageTag> languages
	) {

		/*
		 * Check names
		 */

		for ( var name : names ) {
			// The null check comes first, so isEmpty is never called on null.
			if ( name == null || name.isEmpty() ) {
				return false;
			}
		}

		/*
		 * Check that names and languages are in lockstep
		 */

		final int len = names.size();

		// One name is shared by all languages. More than one name must match the language count;
		// for example, 2 names with 3 languages fails.
		if ( len > 1 && len != languages.size() ) {
			return false;
		}

		/*
		 * OK
		 */

		return true;
	}

	/**
	 * Checks whether the argument contains valid local-variant names.
	 */
	private static boolean isValidLocalVariantList(
		final List<String> localVariants,
		final List<LanguageTag> languages
	) {

		/*
		 * Check local names
		 */

		for ( var localVariant : localVariants ) {
			// Entries may be empty strings, which pad languages that have no local variant, but
			// never null.
			if ( localVariant == null ) {
				return false;
			}
		}

		/*
		 * Check that local names and languages are in lockstep
		 */

		final int len = localVariants.size();

		// The same lockstep rule as for names. An empty list is also valid.
		if ( len > 1 && len != languages.size() ) {
			return false;
		}

		/*
		 * OK
		 */

		return true;
	}
}
