package egr.eai.impl.dsr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.ContextSensitiveDecoder;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.ConfigFile;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Contains information about a manufacturer.
 */
final class ManufacturerData extends ConfigFile {

	private final IApplication m_app;
	private String m_manuId;
	private final Charset m_encoding;
	// Translatable values by property ID; entries of a property with numeric
	// suffixes are merged into a single map.
	private final HashMap<String, TranslationMap> m_values = new HashMap<>();
	private TranslationMap m_manufacturerName = TranslationMap.EMPTY;
	private TranslationMap m_distributorName = TranslationMap.EMPTY;
	private TranslationMap m_copyright = TranslationMap.EMPTY;
	// Series names by series ID, possibly translated.
	private final HashMap<String, TranslationMap> m_seriesNames = new HashMap<>();
	// Non-translatable values
	private String m_concernId = "";
	private String m_supplierId = "";
	private String m_pPrRegionId = "";
	private String m_country = "";
	private URI m_externalCatalogURL;
	// Temporary storage for maps of properties which may occur multiple times
	private TreeMap<Key, TranslationMap> m_tmpValues;
	// Temporary text decoder
	private ContextSensitiveDecoder m_textDecoder;

	private static final HashMap<String, String> s_countryCodes = getCountryCodeMap();

	/**
	 * @param app  an {@link IApplication} instance
	 * @param manuId  the manufacturer's official ID
	 * @param encoding  the character encoding (if non-{@code null}, an encoding
	 *   entry in the file must match it)
	 */
	private ManufacturerData(IApplication app, String manuId, Charset encoding) {
		assert app != null;
		assert manuId != null;
		m_app = app;
		m_manuId = manuId;
		m_encoding = encoding;
	}

	/**
	 * Loads a manufacturer data file.
	 * @param app  an {@link IApplication} instance
	 * @param manuId  the manufacturer's official ID
	 * @param path  path to the manufacturer data file
	 * @return the loaded manufacturer data
	 * @throws IOException on I/O error
	 * @throws FormatException on file data error
	 */
	static ManufacturerData load(IApplication app, String manuId,
			Path path) throws IOException, FormatException {
		// The first pass runs without an encoding; an "encoding" entry aborts it with
		// ExplicitEncodingException. The second pass has the encoding set, so that entry is only
		// compared and the file is read at most twice.
		try {
			return load(app, manuId, path, null);
		} catch(ExplicitEncodingException ex) {
			// reload using the encoding declared in the file
			return load(app, manuId, path, ex.getRequiredEncoding());
		}
	}

	/**
	 * Loads the manufacturer data from a stream.
	 * @param uri  the URI of the data
	 * @param stream  the stream to read from
	 * @throws IOException on I/O error
	 * @throws FormatException on file data error
	 */
	public void load(URI uri, InputStream stream) throws IOException, FormatException {
		ContextSensitiveDecoder decoder = ContextSensitiveDecoder.newInstance(m_encoding);
		m_textDecoder = decoder;
		load(uri, new LineNumberReader(new InputStreamReader(stream, decoder.getEncoding())));
	}

	/**
	 * Returns the manufacturer's (DSR) identifier.
	 * @return the manufacturer's (DSR) identifier
	 */
	String getManufacturerId() {
		return m_manuId;
	}

	/**
	 * Returns the manufacturer's concern identifier.
	 * @return the manufacturer's concern identifier or an empty string
	 */
	String getConcernId() {
		return m_concernId;
	}

	/**
	 * Returns the manufacturer's supplier identifier.
	 * @return the manufacturer's supplier identifier or an empty string
	 */
	String getSupplierId() {
		return m_supplierId;
	}

	/**
	 * Returns a locale-dependent manufacturer name.
	 * @return a locale-dependent manufacturer name; may be empty
	 */
	TranslationMap getManufacturerName() {
		return m_manufacturerName.asImmutableMap();
	}

	/**
	 * Returns a locale-dependent distributor name.
	 * @return a locale-dependent distributor name; may be empty
	 */
	TranslationMap getDistributorName() {
		return m_distributorName.asImmutableMap();
	}

	/**
	 * Returns a locale-dependent copyright note.
	 * @return a locale-dependent copyright note; may be empty
	 */
	TranslationMap getCopyright() {
		return m_copyright.asImmutableMap();
	}

	/**
	 * Returns the manufacturers price profile region identifier.
	 * @return the manufacturers price profile region identifier or an empty string
	 */
	String getPriceProfileRegionId() {
		return m_pPrRegionId;
	}

	/**
	 * Returns an external catalog URL.
	 * @return an external catalog URL or {@code null}
	 */
	URI getExternalCatalogURL() {
		return m_externalCatalogURL;
	}

	/**
	 * Returns the country the manufacturer comes from.
	 * @return the country the manufacturer comes from or an empty string; if possible
	 *   mapped to an ISO 3166-1 value; e.g. {@code "CH"}, {@code "DE"}
	 */
	String getCountry() {
		return m_country;

	}

	/**
	 * Returns a collection of IDs for which locale-dependent series names have been
	 * set.
	 * @return a collection of IDs for which locale-dependent series names have been
	 *   set
	 */
	Set<String> getKnownSeriesIds() {
		// A live view of the series map; it changes with later loads.
		return m_seriesNames.keySet();
	}

	/**
	 * Returns a locale-dependent series name.
	 * @param seriesId  the series ID
	 * @param langs  a valid language list
	 * @return the locale-dependent series name or an empty string
	 */
	String getSeriesName(String seriesId, LanguageList langs) {
		assert IDCheck.isValidSeriesId(seriesId);
		TranslationMap map = m_seriesNames.get(seriesId);
		return map != null ? map.lookup(langs, "") : "";
	}

	/**
	 * Returns a translation map for the locale-dependent series name, which may
	 * be {@link TranslationMap#EMPTY}.
	 * @param seriesId  the series ID
	 * @return a translation map for the locale-dependent series name, which may
	 *   be {@link TranslationMap#EMPTY}
	 */
	TranslationMap getSeriesName(String seriesId) {
		assert IDCheck.isValidSeriesId(seriesId);
		TranslationMap map = m_seriesNames.get(seriesId);
		return map != null ? map.asImmutableMap() : TranslationMap.EMPTY;
	}

	/**
	 * Returns a translated manufacturer property value.
	 * @param propId  the property ID (e.g. {@code "manufacturer_name"}); must be lower-case
	 * @param langs  a valid language list
	 * @return the locale-dependent property value or {@code null}
	 */
	String getValue(String propId, LanguageList langs) {
		TranslationMap values = m_values.get(propId);
		// Null both when the property is missing and when no translation matches langs.
		return values != null ? values.lookup(langs, null) : null;
	}

	/**
	 * Returns a translation map for a translated manufacturer property.
	 * @param propId  the property ID (e.g. {@code "manufacturer_name"}); must be lower-case
	 * @return a translation map for the property; can be empty (but not {@code null})
	 */
	TranslationMap getTranslatedValue(String propId) {
		TranslationMap values = m_values.get(propId);
		return values != null ? values.asImmutableMap() : TranslationMap.EMPTY;
	}

	/*
	 * invoked by super class before loading the file
	 */
	@Override
	protected void loadImpl(LineNumberReader file) throws IOException, FormatException {
		// Numbered entries are collected per load and merged only in finishedLoading.
		m_tmpValues = new TreeMap<>();
		// the text decoder may already have been set up when loading from a stream
		if (m_textDecoder == null) {
			m_textDecoder = ContextSensitiveDecoder.newInstance(m_encoding);
		}
		super.loadImpl(file);
	}

	/*
	 * invoked by super class when the file has been loaded
	 */
	@Override
	protected void finishedLoading(boolean ok) {
		TreeMap<Key, TranslationMap> untranslatedValues = m_tmpValues;
		// Temporary state is cleared even when loading failed, so a later load starts fresh.
		m_tmpValues = null;
		m_textDecoder = null;
		if (ok) {
			String propId = null;
			TranslationMap translations = null;
			// Relies on Key ordering: the TreeMap yields all entries of one base name together, in
			// ascending suffix order, so each group starts with its first map and the rest follow.
			for (Map.Entry<Key, TranslationMap> entry : untranslatedValues.entrySet()) {
				if (propId != null && propId.equals(entry.getKey().key)) {
					// further entry of the same property with another numeric suffix;
					// its translations are appended line by line
					for (Map.Entry<LanguageTag, String> translationEntry: entry.getValue().entrySet()) {
						assert translations != null;
						translations.merge(translationEntry.getKey(), translationEntry.getValue(),
								(oldValue, newValue) -> oldValue + "\n" + newValue);
					}
				} else {
					// new property
					propId = entry.getKey().key;
					translations = entry.getValue();
					m_values.put(propId, translations);
				}
			}
			// Wrapped only after all merging is done, since merge writes into the first map of
			// each group.
			m_values.entrySet().forEach(entry -> entry.setValue(entry.getValue().asImmutableMap()));
			m_seriesNames.entrySet().forEach(entry -> entry.setValue(entry.getValue().asImmutableMap()));
			// These read the merged maps, so they must run after the loop.
			m_manufacturerName = m_values.getOrDefault("manufacturer_name", TranslationMap.EMPTY);
			m_distributorName = m_values.getOrDefault("distributor_name", TranslationMap.EMPTY);
			m_copyright = m_values.getOrDefault("copyright", TranslationMap.EMPTY);
		}
	}

	/*
	 * Creates a section of the appropriate type.
	 */
	@Override
	protected Section newSection(String type) throws FormatException {
		// Every section name other than "general" is handled as a language section.
		if (type.equals("general")) {
			return new GeneralSection(type);
		} else {
			return new LangSection(type);
		}
	}

	/*
	 * Entry handler for the general section.
	 */
	protected void newEntry(String key, String rawData) throws FormatException {
		// Entries of the general section carry no language, so they are decoded and stored as
		// undetermined.
		String value = m_textDecoder.decode(rawData, LanguageTag.UNDETERMINED);
		switch(key) {
		case "encoding":
			try {
				Charset enc = Charset.forName(value);
				// Without a fixed encoding the rest of the file may have been decoded wrongly, so
				// loading restarts instead of going on.
				if (m_encoding == null) {
					throw new ExplicitEncodingException(enc);
				}
				if (!enc.equals(m_encoding)) {
					value = String.format("conflicting encodings '%s' and '%s' (%s)",
							m_encoding.name(), enc.name(), value);
					throw new FormatException(fmtErrMsg(value));
				}
			} catch(IllegalCharsetNameException|UnsupportedCharsetException ex) {
				value = "invalid or unknown encoding name: " + value;
				throw new FormatException(fmtErrMsg(value), ex);
			}
			break;
		/*
		 * Manufacturer IDs
		 */
		case "manufacturer_id":
			// An ID given by the caller always wins; a differing file entry is only logged.
			if (m_manuId.isEmpty()) {
				m_manuId = value;
			} else if (!m_manuId.equals(value)) {
				log().info(fmtErrMsg("manufacturer ID mismatch"));
			}
			break;
		case "concern_id":
			m_concernId = value;
			break;
		case "supplier_id":
			m_supplierId = value;
			break;
		/*
		 * Price profile region ID
		 */
		case "ppr_region_id":
			m_pPrRegionId = value;
			break;
		/*
		 * Manufacturer origin
		 *
		 * Besides two-letter codes, ISO 3 codes and country names
		 * are accepted and mapped.
		 */
		case "address.country":
			// Two ASCII letters are taken as a code and upper-cased. Anything else goes through
			// the lower-cased lookup map, and an unknown value leaves the previous country in
			// place.
			if (value.isEmpty()) {
				m_country = "";
			} else if (value.length() == 2 && CType.isAsciiAlpha(value.charAt(0))
					&& CType.isAsciiAlpha(value.charAt(1))) {
				m_country = Strings.gToUpper(value);
			} else {
				String code = s_countryCodes.get(Strings.gToLower(value));
				if (code != null) {
					m_country = code;
				} else {
					String msg = String.format("unknown country: %s", value);
					log().info(fmtErrMsg(msg));
				}
			}
			// The raw value is also kept as a translatable property, whether or not it could be
			// mapped.
			getTmpValueSet(makeKey(key)).put(LanguageTag.UNDETERMINED, value);
			break;
		/*
		 * URLs to external catalogs
		 */
		case "external_catalog.url":
			// An empty or rejected URL leaves any earlier value unchanged.
			if (!value.isEmpty()) {
				URI url = validateExternalCatalogURL(value);
				if (url != null) {
					m_externalCatalogURL = url;
				} else {
					log().info(fmtErrMsg("invalid external catalog URL"));
				}
			}
			break;
		/*
		 * General translatable variables
		 */
		default:
			if (!handleSeriesNameEntry(LanguageTag.UNDETERMINED, key, value)) {
				getTmpValueSet(makeKey(key)).put(LanguageTag.UNDETERMINED, value);
			}
		}
	}

	private ILogger log() {
		// Looked up on each call rather than stored in a field.
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	/**
	 * Checks whether passed key has a {@code series_name.} prefix and
	 * handles it accordingly to extract a series name.
	 * @param language  the language the series is translated to
	 * @param key  the key
	 * @param value  the series name
	 * @return {@code true} if {@code key} had the {@code series_name.} prefix
	 * @throws FormatException on data error
	 */
	private boolean handleSeriesNameEntry(LanguageTag language, String key, String value)
			throws FormatException {
		String seriesId;
		if (key.startsWith("series_name.")) {
			seriesId = key.substring("series_name.".length());
			if (!IDCheck.isValidSeriesId(seriesId)) {
				log().warn(fmtErrMsg("key contains invalid series ID"));
			} else {
				m_seriesNames.computeIfAbsent(seriesId, id -> new TranslationMap())
				             .put(language, value);
			}
			// True even for an invalid series ID, so the entry is dropped rather than kept as a
			// general value.
			return true;
		}
		return false;
	}

	/**
	 * Returns a value set.
	 * @param key  the value's key
	 * @return the translation map for the key
	 */
	private TranslationMap getTmpValueSet(Key key) {
		return m_tmpValues.computeIfAbsent(key, k -> new TranslationMap());
	}

	/**
	 * See {@link #load(IApplication, String, Path)}.
	 */
	private static ManufacturerData load(IApplication app, String manuId, Path path,
			Charset encoding) throws IOException, FormatException {
		ManufacturerData mnfd = new ManufacturerData(app, manuId, encoding);
		mnfd.load(path);
		return mnfd;
	}

	/**
	 * Creates a {@link Key} instance for some value. Numeric suffixes are
	 * stripped off.
	 * @param key  the key
	 * @return the created {@link Key} instance
	 */
	private static Key makeKey(String key) {
		// Strips a trailing ".<digits>" suffix: "text.2" gives ("text", 2), "text" and "text2"
		// give suffix 0 with the name unchanged, and "text." gives ("text", 0).
		int base = 0;
		int i = key.length();
		int last = i;
		while(i > 0 && CType.isAsciiDigit(key.charAt(i-1))) {
			--i;
		}
		// suffix found?
		if (i > 0 && key.charAt(i-1) == '.') {
			for(int cur = i; cur < last; ++cur) {
				base = 10*base + (key.charAt(cur) - '0');
			}
			key = key.substring(0, i-1);
		}
		return new Key(key, base);
	}

	/*
	 * Builds the country code map.
	 */
	private static HashMap<String, String> getCountryCodeMap() {
		final HashMap<String, String> map = new HashMap<>();
		for(Locale locale: Locale.getAvailableLocales()) {
			final String code = locale.getCountry();
			try {
				// Some locales have no three-letter country code and throw here; such locales
				// still add their display names below.
				map.put(Strings.gToLower(locale.getISO3Country()), code);
			} catch(MissingResourceException e0) {}
			// Display names depend on the default locale when the class is initialised.
			map.put(Strings.gToLower(locale.getDisplayCountry()), code);
			map.put(Strings.gToLower(locale.getDisplayCountry(locale)), code);
		}
		// Locales without a country yield empty keys, which must not match an empty input.
		map.remove("");
		// some additional ones
		map.put("a", "AT");
		map.put("b", "BE");
		map.put("d", "DE");
		map.put("e", "ES");
		map.put("f", "FR");
		map.put("h", "HU");
		map.put("i", "IT");
		map.put("j", "JP");
		map.put("l", "LU");
		map.put("n", "NO");
		map.put("p", "PT");
		map.put("s", "SE");
		map.put("v", "VA");
		return map;
	}

	/*
	 * Sanity check for the external catalog URL.
	 */
	private static URI validateExternalCatalogURL(String urlString) {
		URI url;
		try {
			url = new URI(urlString);
			// Only absolute, hierarchical http or https URIs with a host pass; opaque ones such as
			// "mailto:x" and syntax errors give null.
			if (url.isAbsolute() && !url.isOpaque()) {
				final String scheme = Strings.gToLower(url.getScheme());
				return scheme.equals("http") || scheme.equals("https")
						? (Strings.gIsNullOrEmpty(url.getHost())? null: url) : null;
			}
		} catch(URISyntaxException e) {}
		return null;
	}

	/**
	 * Key for some translatable value, made up of the base name and its
	 * numeric suffix (0 if there is none).
	 */
	private static final class Key implements Comparable<Key> {
		final String key;
		final int line;

		Key(String key, int line) {
			assert key != null;
			this.key = key;
			this.line = line;
		}

		@Override
		public boolean equals(Object o) {
			// Consistent with compareTo, so HashMap and TreeMap use treat keys alike.
			return o instanceof Key ? key.equals(((Key)o).key) && line == ((Key)o).line: false;
		}

		@Override
		public int hashCode() {
			int hash = 5;
			hash = 59 * hash + key.hashCode();
			hash = 59 * hash + line;
			return hash;
		}

		@Override
		public int compareTo(Key o) {
			int res = key.compareTo(o.key);
			// Orders by name first, then by suffix, which groups the numbered lines of a property
			// for finishedLoading.
			return res != 0 ? res : line - o.line;
		}
	}

	/**
	 * The general entry section.
	 */
	private final class GeneralSection extends Section {
		GeneralSection(String type) {
			super(type);
		}
		@Override
		protected void newEntry(String key, String value) throws FormatException {
			ManufacturerData.this.newEntry(key, value);
		}
	}

	/**
	 * All language sections except of the {@code general} one.
	 */
	private final class LangSection extends AbstractLanguageSection {
		LangSection(String type) throws FormatException {
			super(type);
		}

		@Override
		protected void newEntry(String key, String rawData, LanguageTag lang)
				throws FormatException {
			// Decoded with the section's language as context, unlike the general section.
			String value = m_textDecoder.decode(rawData, lang);
			if (!handleSeriesNameEntry(lang, key, value)) {
				getTmpValueSet(makeKey(key)).put(lang, value);
			}
		}
	}
}
