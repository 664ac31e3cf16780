package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.dictionary.IDictionary;
import egr.eai.fw.dictionary.IDictionaryManager;
import egr.eai.fw.dictionary.IHyphenator;
import egr.eai.impl.product.catalog.CatalogManager;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilter;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianStemFilter;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.br.BrazilianStemFilter;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cjk.CJKBigramFilter;
import org.apache.lucene.analysis.cjk.CJKWidthFilter;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanLightStemFilter;
import org.apache.lucene.analysis.de.GermanNormalizationFilter;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fa.PersianNormalizationFilter;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.ga.IrishAnalyzer;
import org.apache.lucene.analysis.ga.IrishLowerCaseFilter;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.gl.GalicianStemFilter;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hi.HindiNormalizationFilter;
import org.apache.lucene.analysis.hi.HindiStemFilter;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianStemFilter;
import org.apache.lucene.analysis.in.IndicNormalizationFilter;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.miscellaneous.StemmerOverrideFilter;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.th.ThaiTokenizer;
import org.apache.lucene.analysis.tr.ApostropheFilter;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilter;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.util.CharsRefBuilder;
import org.apache.lucene.util.IOUtils;
import org.tartarus.snowball.ext.ArmenianStemmer;
import org.tartarus.snowball.ext.BasqueStemmer;
import org.tartarus.snowball.ext.CatalanStemmer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.IrishStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

@SuppressWarnings({ "nls" })
final class CatalogDataAnalyzer extends Analyzer
{
	// =========================================================================
	// Constants
	// =========================================================================
	/** No token filter factory instance. */
	private static final TokenFilterFactory NO_TOKEN_FILTER_FACTORY =
		new NoTokenFilterFactory();
	
	/** The character separating the field name and BCP47. */
	static final char LANGUAGE_TAG_SEPARATOR = '@';

	// =========================================================================
	// Members
	// =========================================================================
	/** The dictionary manager to be used in the analyzing process (optional). */
	private final IDictionaryManager m_dictMng;
	
	/** The compound word token filter factories provided for various language
	 *  tags. */
	private final ConcurrentHashMap<LanguageTag, TokenFilterFactory>
		m_compWordTokenFilterFactories;
	
	/** The hyphenation dictionary loader lock object. */
	private final Object m_hyphDictLoaderLock = new Object();
	
	/** The disables stop filter set provided for various language tags. */
	private final Set<LanguageTag> m_disabledStopFilterLanguageSet;
	
	/** The maximum number of characters in token (default: 255). */
	private int m_maxTokenLength = 255;

	// =========================================================================
	// Static Members
	// =========================================================================
	/** The analyzer instances created on 'CatalogManager's. */
	private static final WeakHashMap<CatalogManager, CatalogDataAnalyzer>
		s_instances = new WeakHashMap<>();

	/** The default article set of Catalan language. */
	private static final CharArraySet CA_DEFAULT_ARTICLES = CharArraySet.
		unmodifiableSet(new CharArraySet(Arrays.asList("d", "l", "m", "n", "s",
			"t"), true));

	/** The default hyphenation set of Irish language. */
	private static final CharArraySet GA_HYPHENATIONS = CharArraySet.
		unmodifiableSet(new CharArraySet(Arrays.asList("h", "n", "t"), true));

	/** The default article set of Irish language. */
	private static final CharArraySet GA_DEFAULT_ARTICLES = CharArraySet.
		unmodifiableSet(new CharArraySet(Arrays.asList("d", "m", "b"), true));

	/** The defalt article set of Italian language. */
	private static final CharArraySet IT_DEFAULT_ARTICLES = CharArraySet.
		unmodifiableSet(new CharArraySet(Arrays.asList("c", "l", "all", "dall",
			"dell", "nell", "sull", "coll", "pell", "gl", "agl","dagl", "degl",
			"negl", "sugl", "un", "m", "t", "s", "v", "d"), true));

	/** The default stem overrides set of Dutch language. */
	private static final CharArrayMap<String> NL_DEFAULT_STEM_DICT =
		new CharArrayMap<>(4, false);

	/* Static initializer. */
	static
	{
		// These entries are fixed stems that bypass the Dutch Snowball stemmer. Keys are matched
		// case-sensitively against tokens that are already lowercased, so they must be lowercase.
		NL_DEFAULT_STEM_DICT.put("fiets", "fiets");
		NL_DEFAULT_STEM_DICT.put("bromfiets", "bromfiets");
		NL_DEFAULT_STEM_DICT.put("ei", "eier");
		NL_DEFAULT_STEM_DICT.put("kind", "kinder");
	}

	/** The default stem override filter of Dutch language. */
	private static final StemmerOverrideFilter.StemmerOverrideMap
		s_nl_stemdict;

	/* Static initializer. */
	static
	{
		// Passing false makes the override lookup case-sensitive, matching the case-sensitive map
		// above.
		final StemmerOverrideFilter.Builder builder =
			new StemmerOverrideFilter.Builder(false);
		final CharArrayMap<String>.EntryIterator it = NL_DEFAULT_STEM_DICT.
			entrySet().iterator();
		// One buffer is reused for every key, refilled on each pass of the loop.
		final CharsRefBuilder spare = new CharsRefBuilder();
		
		while (it.hasNext())
		{
			final char[] affix = it.nextKey();
			
			spare.copyChars(affix, 0, affix.length);
			builder.add(spare.get(), it.currentValue());
		}// while (it.hasNext())
		
		try
		{
			// Building can throw IOException. It is wrapped so that a failure aborts class
			// initialization instead of leaving the override map unset.
			s_nl_stemdict = builder.build();
		}
		catch (IOException exc)
		{
			throw new RuntimeException("can not build stem dict", exc);
		}// try
	}

	// =========================================================================
	// Constructor
	// =========================================================================
	/** Private constructor built.
	 * 
	 *  @param  app		The relevant application.
	 */
	private CatalogDataAnalyzer(IApplication app)
	{
		// With per-field reuse, Lucene caches one component chain per field name for each thread.
		// Each language variant of a field therefore gets its own chain, and createComponents runs
		// only once for a given name. Settings read during creation, such as m_maxTokenLength, are
		// fixed into that chain when it is built.
		super(Analyzer.PER_FIELD_REUSE_STRATEGY);

		m_dictMng = fetchDictionaryManager(app);
		m_compWordTokenFilterFactories =
			new ConcurrentHashMap<>();
		m_disabledStopFilterLanguageSet = getDisabledStopFilterLanguageSet(app);
	}// <init>

	// =========================================================================
	// Factory Methods
	// =========================================================================
	/** Returns the analyser instance created for specified catalog manager.
	 * 
	 *  @param	mng		The catalog manager.
	 *  @return			The analyser instance. 
	 */
	static CatalogDataAnalyzer getInstance(CatalogManager mng)
	{
		synchronized (s_instances)
		{
			// One analyzer is kept per catalog manager. WeakHashMap is not thread-safe, hence the
			// lock around computeIfAbsent. The weak keys let an entry go once its manager is no
			// longer reachable, and the analyzer holds only the application, not the manager.
			return s_instances.computeIfAbsent(mng, k ->
				new CatalogDataAnalyzer(k.getApplication()));
		}// synchronized (s_instances)
	}// getInstance()

	// =========================================================================
	// Methods
	// =========================================================================
	@SuppressWarnings("static-method")
	public int getPositionIncrementGap(String fieldName)
	{
		// This gap is added between the values of a multi-valued field. Phrase and span queries
		// with a slop below 1000 therefore cannot match across two values.
		return 1000;
	}// getPositionIncrementGap()
	
	/** Sets the maximum token length to be supplied by standard tokenizer.
	 *   
	 *  @param	len		The new maximum token length.
	 */
	void setMaxTokenLength(int len)
	{
		// The new length affects only fallback chains built after this call, because chains
		// already cached per field keep the length they were built with.
		m_maxTokenLength = len;
	}// setMaxTokenLength()
	
	/** Returns the maximum number of characters to be allowed for tokens. */
	int getMaxTokenLength()
	{
		return m_maxTokenLength;
	}// getMaxTokenLength()
	
	// Builds the chain for a field named either "ban" or "_text@", "_keyword@" or "_folder@"
	// followed by a language tag, for example "_keyword@en-US". Any other name throws
	// IllegalArgumentException.
	@Override
	protected TokenStreamComponents createComponents(String fieldName)
	{
		// separate field by name and BCP47 tag
		LanguageTag tag;
		String fn;

		{
			final int sep = fieldName.indexOf(LANGUAGE_TAG_SEPARATOR);

			if (sep == -1)
			{
				tag = null;
				fn = fieldName;
			}// if (sep == -1)
			else
			{
				tag = LanguageTag.getInstance(fieldName.substring(sep + 1));
				// The prefix keeps the '@' separator, which is why the cases below are written
				// "_text@", "_keyword@" and "_folder@". For example "_text@de-CH" gives fn
				// "_text@" and the tag "de-CH", while "ban" has no '@' and keeps its whole name.
				// Only the first '@' splits the name, so everything after it goes to
				// LanguageTag.getInstance.
				fn = fieldName.substring(0, sep + 1);
			}// else
		}

		// createComponents
		switch (fn)
		{
			case "ban":
				if (tag != null)
					throw new IllegalArgumentException("field '" + fn +
						"' must not have a language suffix");

				return createArticleNumberComponents();

			case "_text@":
			case "_keyword@":
			case "_folder@":
				if (tag == null)
					throw new IllegalArgumentException("field '" + fn +
						"' must have a lanugage suffix");

				// Only the language subtag picks the chain. The full tag is passed on so that
				// stop-filter disabling and dictionary lookup can use the region as well.
				switch (tag.getLanguageSubtag())
				{
					case "ar": return createArabicAnalysisComponents(tag);
					case "bg": return createBulgarianAnalysisComponents(tag);
					case "ca": return createCatalanAnalysisComponents(tag);
					// "cs" and "cz" are both routed to Czech.
					case "cs":
					case "cz": return createCzechAnalysisComponents(tag);
					case "da": return createDanishAnalysisComponents(tag);
					case "de": return createGermanAnalysisComponents(tag);
					case "el": return createGreekAnalysisComponents(tag);
					case "en": return createEnglishAnalysisComponents(tag);
					case "es": return createSpanishAnalysisComponents(tag);
					case "eu": return createBasqueAnalysisComponents(tag);
					case "fa": return createPersianAnalysisComponents(tag);
					case "fi": return createFinnishAnalysisComponents(tag);
					case "fr": return createFrenchAnalysisComponents(tag);
					case "ga": return createIrishAnalysisComponents(tag);
					case "gl": return createGalicianAnalysisComponents(tag);
					case "hi": return createHindiAnalysisComponents(tag);
					case "hu": return createHungarianAnalysisComponents(tag);
					case "hy": return createArmenianAnalysisComponents(tag);
					case "id": return createIndonesianAnalysisComponents(tag);
					case "it": return createItalianAnalysisComponents(tag);
					// Japanese, Korean and Chinese share the CJK chain.
					case "ja": return createCJKAnalysisComponents(tag);
					case "ko": return createCJKAnalysisComponents(tag);
					case "lv": return createLatvianAnalysisComponents(tag);
					case "nl": return createDutchAnalysisComponents(tag);
					case "no": return createNorwegianAnalysisComponents(tag);
					case "pt":
						// Only a region subtag of exactly "BR" selects the Brazilian stemmer.
						// Every other Portuguese tag uses the Portuguese light stemmer.
						return tag.getRegionSubtag().equals("BR") ?
							createBrazilianAnalysisComponents(tag) :
							createPortugueseAnalysisComponents(tag);

					case "ro": return createRomanianAnalysisComponents(tag);
					case "ru": return createRussianAnalysisComponents(tag);
					case "sv": return createSwedishAnalysisComponents(tag);
					case "th": return createThaiAnalysisComponents(tag);
					case "tr": return createTurkishAnalysisComponents(tag);
					case "zh": return createCJKAnalysisComponents(tag);
				}// switch (tag.getLanguageSubtag())
				
				// Languages not listed above fall back to plain tokenizing and lowercasing, with
				// no stop words and no stemming.
				return createStandardComponents();

			default:
				throw new IllegalArgumentException("unexpected field name '" +
					fn + "'");
		}// switch (fn)
	}// createComponents()

	/** Creates and returns the article number analysis components. */
	static TokenStreamComponents createArticleNumberComponents()
	{
		// The whole value becomes a single token that is only lowercased. Article numbers are
		// therefore never split, and they match regardless of case.
		final KeywordTokenizer tokenizer = new KeywordTokenizer();
		final TokenStream tokenStream = new LowerCaseFilter(tokenizer);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createArticleNumberComponents()
	
	/** Creates and returns the standard analysis components. */
	private TokenStreamComponents createStandardComponents()
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		
		// Only this fallback chain applies m_maxTokenLength. The language-specific chains build
		// their StandardTokenizer with the library default.
		tokenizer.setMaxTokenLength(m_maxTokenLength);
		
		final TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createStandardComponents()
	
	/** Returns the arabic analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createArabicAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				ArabicAnalyzer.getDefaultStopSet());

		// In this chain the stop filter sees the text before Arabic normalization.
		tokenStream = new ArabicNormalizationFilter(tokenStream);
		tokenStream = new ArabicStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createArabicAnalysisComponents()

	/** Returns the bulgarian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createBulgarianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				BulgarianAnalyzer.getDefaultStopSet());

		tokenStream = new BulgarianStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createBulgarianAnalysisComponents()

	/** Returns the brazilian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createBrazilianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				BrazilianAnalyzer.getDefaultStopSet());
		
		tokenStream = new BrazilianStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createBrazilianAnalysisComponents()

	/** Returns the catalan analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createCatalanAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// The article set ignores case, so elisions are stripped correctly even though lowercasing
		// follows.
		TokenStream tokenStream =
			new ElisionFilter(tokenizer, CA_DEFAULT_ARTICLES);

		tokenStream = new LowerCaseFilter(tokenStream);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				CatalanAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new CatalanStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createCatalanAnalysisComponents()

	/** Returns the cjk analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createCJKAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Full-width and half-width forms are folded before lowercasing and bigramming, so both
		// widths yield the same tokens.
		TokenStream tokenStream = new CJKWidthFilter(tokenizer);
		
		tokenStream = new LowerCaseFilter(tokenStream);
		// Stop words here are matched against the bigram and unigram output, because the filter
		// comes after CJKBigramFilter.
		tokenStream = new CJKBigramFilter(tokenStream);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				CJKAnalyzer.getDefaultStopSet());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createCJKAnalysisComponents()

	/** Returns the czech analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createCzechAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				CzechAnalyzer.getDefaultStopSet());
		
		tokenStream = new CzechStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createCzechAnalysisComponents()

	/** Returns the danish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createDanishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				DanishAnalyzer.getDefaultStopSet());
		
		tokenStream = new SnowballFilter(tokenStream, new DanishStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createDanishAnalysisComponents()

	/** Returns the german analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createGermanAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Compound decomposition runs on the tokens in their original case, before lowercasing.
		// Moving it after LowerCaseFilter would change what the hyphenator and dictionary receive.
		// When no dictionary manager, hyphenator or dictionary is available, this step passes
		// tokens through unchanged.
		TokenStream tokenStream = newCompoundWordTokenFilter(tokenizer, tag);
		
		tokenStream = new LowerCaseFilter(tokenStream);

		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				GermanStopWordSetHolder.get());
		
		tokenStream = new GermanNormalizationFilter(tokenStream);
		tokenStream = new GermanLightStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createGermanAnalysisComponents()

	/** Returns the greek analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createGreekAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// GreekLowerCaseFilter takes the place of LowerCaseFilter for Greek text.
		TokenStream tokenStream = new GreekLowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				GreekAnalyzer.getDefaultStopSet());

		tokenStream = new GreekStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createGreekAnalysisComponents()

	/** Returns the english analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createEnglishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Possessive endings are removed before lowercasing and stemming.
		TokenStream tokenStream =
			new EnglishPossessiveFilter(tokenizer);

		tokenStream = new LowerCaseFilter(tokenStream);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				EnglishStopWordSetHolder.get());

		tokenStream = new PorterStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createEnglishAnalysisComponents()

	/** Returns the spanish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createSpanishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				SpanishAnalyzer.getDefaultStopSet());
		
		tokenStream = new SpanishLightStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createSpanishAnalysisComponents()

	/** Returns the basque analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createBasqueAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				BasqueAnalyzer.getDefaultStopSet());
	
		tokenStream = new SnowballFilter(tokenStream, new BasqueStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createBasqueAnalysisComponents()

	/** Returns the persian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createPersianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		// Normalization runs before the stop filter, so stop words are matched against normalized
		// forms. This chain has no stemming step.
		tokenStream = new ArabicNormalizationFilter(tokenStream);
		tokenStream = new PersianNormalizationFilter(tokenStream);

		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				PersianAnalyzer.getDefaultStopSet());
	
		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createPersianAnalysisComponents()

	/** Returns the finnish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createFinnishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				FinnishAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new FinnishStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createFinnishAnalysisComponents()

	/** Returns the french analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createFrenchAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Elision runs before lowercasing; the default French article set ignores case.
		TokenStream tokenStream = 
			new ElisionFilter(tokenizer, FrenchAnalyzer.DEFAULT_ARTICLES);
		
		tokenStream = new LowerCaseFilter(tokenStream);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				FrenchAnalyzer.getDefaultStopSet());

		tokenStream = new FrenchLightStemFilter(tokenStream);
		
		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createFrenchAnalysisComponents()

	/** Returns the irish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createIrishAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Standalone "h", "n" and "t" tokens are dropped first, matched ignoring case, before
		// elision and lowercasing.
		TokenStream tokenStream = new
			StopFilter(tokenizer, GA_HYPHENATIONS);

		tokenStream = new ElisionFilter(tokenStream, GA_DEFAULT_ARTICLES);
		// This is the Irish-specific lowercasing in place of LowerCaseFilter.
		tokenStream = new IrishLowerCaseFilter(tokenStream);

		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				IrishAnalyzer.getDefaultStopSet());
		
		tokenStream = new SnowballFilter(tokenStream, new IrishStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createIrishAnalysisComponents()

	/** Returns the galician analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createGalicianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				GalicianAnalyzer.getDefaultStopSet());

		tokenStream = new GalicianStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createGalicianAnalysisComponents()

	/** Returns the hindi analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createHindiAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		// Indic and then Hindi normalization run before both the stop filter and the stemmer.
		tokenStream = new IndicNormalizationFilter(tokenStream);
		tokenStream = new HindiNormalizationFilter(tokenStream);

		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				HindiAnalyzer.getDefaultStopSet());
		
		tokenStream = new HindiStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createHindiAnalysisComponents()

	/** Returns the hungarian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createHungarianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream, 
				HungarianAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new HungarianStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createHungarianAnalysisComponents()

	/** Returns the armenian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createArmenianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				ArmenianAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new ArmenianStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createArmenianAnalysisComponents()

	/** Returns the indonesian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createIndonesianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				IndonesianAnalyzer.getDefaultStopSet());
		
		tokenStream = new IndonesianStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createIndonesianAnalysisComponents()

	/** Returns the italian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createItalianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// The Italian article set above ignores case, so elision works before lowercasing.
		TokenStream tokenStream =
			new ElisionFilter(tokenizer, IT_DEFAULT_ARTICLES);

		tokenStream = new LowerCaseFilter(tokenStream);

		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				ItalianAnalyzer.getDefaultStopSet());

		tokenStream = new ItalianLightStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createItalianAnalysisComponents()

	/** Returns the latvian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createLatvianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				LatvianAnalyzer.getDefaultStopSet());

		tokenStream = new LatvianStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createLatvianAnalysisComponents()

	/** Returns the dutch analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createDutchAnalysisComponents(LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				DutchAnalyzer.getDefaultStopSet());

		// StemmerOverrideFilter marks the words it replaces as keywords, so the Snowball stemmer
		// that follows leaves them alone. It must stay before the stemmer. Matching is
		// case-sensitive, so it also relies on the lowercasing done above.
		tokenStream = new StemmerOverrideFilter(tokenStream, s_nl_stemdict);
		tokenStream = new SnowballFilter(tokenStream, new DutchStemmer());
		
		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createDutchAnalysisComponents()

	/** Returns the norwegian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createNorwegianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				NorwegianAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new NorwegianStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createNorwegianAnalysisComponents()

	/** Returns the portuguese analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createPortugueseAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				PortugueseAnalyzer.getDefaultStopSet());

		tokenStream = new PortugueseLightStemFilter(tokenStream);

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createPortugueseAnalysisComponents()

	/** Returns the romanian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createRomanianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				RomanianAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new RomanianStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createRomanianAnalysisComponents()

	/** Returns the russian analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createRussianAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				RussianAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new RussianStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createRussianAnalysisComponents()

	/** Returns the swedish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createSwedishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				SwedishAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new SwedishStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createSwedishAnalysisComponents()

	/** Returns the thai analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createThaiAnalysisComponents(LanguageTag tag)
	{
		// ThaiTokenizer replaces StandardTokenizer. This chain has no stemming step.
		final ThaiTokenizer tokenizer = new ThaiTokenizer();
		TokenStream tokenStream = new LowerCaseFilter(tokenizer);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				ThaiAnalyzer.getDefaultStopSet());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createThaiAnalysisComponents()

	/** Returns the turkish analysis components.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private TokenStreamComponents createTurkishAnalysisComponents(
		LanguageTag tag)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Apostrophe handling runs before the Turkish-specific lowercasing and stemming.
		TokenStream tokenStream = new ApostropheFilter(tokenizer);
		
		// TurkishLowerCaseFilter takes the place of LowerCaseFilter for Turkish text.
		tokenStream = new TurkishLowerCaseFilter(tokenStream);
		
		if (stopFilterEnabled(tag))
			tokenStream = new StopFilter(tokenStream,
				TurkishAnalyzer.getDefaultStopSet());

		tokenStream = new SnowballFilter(tokenStream, new TurkishStemmer());

		return new TokenStreamComponents(tokenizer, tokenStream);
	}// createTurkishAnalysisComponents()

	/** Returns {@code true} when stop filter is enabled for specified language
	 *  tag.
	 * 
	 *  @param	tag		The relevant language tag.
	 */
	private boolean stopFilterEnabled(LanguageTag tag)
	{
		// Walks from the tag through getParent() until null. A tag listed in the property
		// therefore also disables the stop filter for every tag whose parent chain reaches it. The
		// tag must be non-null, since the loop dereferences it before any check.
		final Set<LanguageTag> set = m_disabledStopFilterLanguageSet;
		
		do
		{
			if (set.contains(tag))
				return false;
		} while ((tag = tag.getParent()) != null);
		
		// No tag along the parent chain is in the disabled set.
		return true;
	}// stopFilterEnabled()

	/** Returns a new compound word token filter which decomposes compound words
	 *  using a hyphenator.
	 * 
	 *  @param	input		The input token stream.
	 *  @param	inputTag	The language tag of input.
	 */
	private TokenStream newCompoundWordTokenFilter(TokenStream input,
		LanguageTag inputTag)
	{
		// This is a lock-free fast path; the lock is taken only on a miss. The tag must not be
		// null, because a ConcurrentHashMap rejects null keys.
		TokenFilterFactory factory =
			m_compWordTokenFilterFactories.get(inputTag);
		
		// On a miss, the locked path either creates the factory or returns one that another thread
		// created.
		if (factory == null)
			factory = getCompoundWordFilterFactory(inputTag);

		return factory.create(input);
	}// newCompoundWordTokenFilter()

	/** Returns the compound word token filter factory which decomposes compound
	 *  words using a hyphenator.
	 * 
	 *  @param	inputTag	The language tag of input.
	 */
	private TokenFilterFactory getCompoundWordFilterFactory(LanguageTag inputTag)
	{
		// The map alone would let two threads that both miss at the first lookup load the same
		// hyphenation dictionary twice. The lock makes loading happen once per tag, and the second
		// get inside the lock returns what another thread stored meanwhile.
		synchronized (m_hyphDictLoaderLock)
		{
			TokenFilterFactory factory =
				m_compWordTokenFilterFactories.get(inputTag);

			if (factory == null)
			{
				// The pass-through factory is cached as well, so a tag whose hyphenator or
				// dictionary is missing is not looked up again for the life of this analyzer.
				factory = newCompoundWordFilterFactory(inputTag);
				m_compWordTokenFilterFactories.put(inputTag, factory);
			}// if (factory == null)
			
			return factory;
		}// synchronized (m_hyphDictLoaderLock)
	}// getCompoundWordFilterFactory()

	/** Returns a new compound word token filter factory which decomposes
	 *  compound words using a hyphenator.
	 * 
	 *  @param	inputTag	The language tag of input.
	 */
	private TokenFilterFactory newCompoundWordFilterFactory(LanguageTag inputTag)
	{
		// Any missing piece yields the pass-through factory, so the German chain then runs without
		// compound decomposition.
		if (m_dictMng == null)
			return NO_TOKEN_FILTER_FACTORY;

		final IHyphenator hyphenator = m_dictMng.getHyphenator(inputTag);

		if (hyphenator == null)
			return NO_TOKEN_FILTER_FACTORY;
		
		final IDictionary dict = m_dictMng.getDictionary(inputTag);
		
		if (dict == null)
			return NO_TOKEN_FILTER_FACTORY;
		
		return new CompoundWordTokenFilterFactory(hyphenator, dict);
	}// newCompoundWordFilterFactory()

	// =========================================================================
	// Static Methods
	// =========================================================================
	/** Returns the application wide dictionary manager for specified interface
	 *  application.
	 * 
	 *  @param	app		the relevant interface application. 
	 */
	private static IDictionaryManager fetchDictionaryManager(IApplication app)
	{
		try
		{
			// An application without a dictionary manager service yields null, which turns
			// compound decomposition off for every tag.
			return app.getAppService(IDictionaryManager.class);
		}// try
		catch (ServiceNotSupportedException e)
		{
			return null;
		}// catch (ServiceNotSupportedException e)
	}// fetchDictionaryManager()

	/** Returns the set of language tags for which the stop filter is disabled
	 *  by the application property of specified application.
	 * 
	 *  @param	app		The relevant application.
	 */
	private static Set<LanguageTag> getDisabledStopFilterLanguageSet(
		IApplication app)
	{
		final String propKey =
			"egr.eai.product.catalog.search.disable_stop_filter";
		
		// The property is a comma-separated list of language tags. A blank or absent value gives
		// an empty set, so stop filters stay enabled everywhere.
		String propVal =
			Strings.gTrim(Funcs.getProperty(app, propKey, ""));
		
		if (propVal.isEmpty())
			return Collections.emptySet();
		
		final Set<LanguageTag> set = new HashSet<>();
		
		// Each entry is trimmed on its own. Entries that LanguageTag rejects are logged and
		// skipped, so one bad entry does not disable the rest.
		for (String x: Strings.gSplit(propVal, ','))
		{
			x = Strings.gTrim(x);
			
			try
			{
				set.add(LanguageTag.getInstance(x));
			}// try
			catch (IllegalArgumentException e)
			{
				((ILogger) Logger.get(app, LOG_FACILITY.get())).config(
					"application property %s: '%s' is not a valid language " +
					"tag (ignored)", propKey, x);
			}// catch (IllegalArgumentException e)
		}// for (x: Strings.gSplit(propVal, ','))
		
		return set;
	}// getDisabledStopFilterLanguageSet()
	
	/** Returns an {@code InputStream} for reading resources. */
	private static InputStream getResourceAsStream(String name)
		throws IOException
	{	
		// The name is resolved relative to this class's package. A missing resource raises an
		// IOException instead of handing back a null stream.
		return IOUtils.requireResourceNonNull(CatalogDataAnalyzer.class.
			getResourceAsStream(name), name);
	}// getResourceAsStream()
	
	// =========================================================================
	// Nested Classes
	// =========================================================================
	/** The token filter factory which provides a filter no action.
	 *
	 */
	private static final class NoTokenFilterFactory extends TokenFilterFactory
	{
		/** Constructor. */
		NoTokenFilterFactory()
		{
			// This factory takes no arguments.
			super(Collections.emptyMap());
		}// <init>()

		@Override
		public TokenStream create(TokenStream input)
		{
			// Returns the input unchanged, so adding this factory to a chain leaves the tokens as
			// they are.
			return input;
		}// create()
	}// NoTokenFilterFactory
	
	/** The holder class of English stop word set. */
	private static abstract class EnglishStopWordSetHolder
	{
		/** The default English stop word set. */
		private static final CharArraySet s_stopWordSet;

		/* Static initializer. */
		static
		{
			// The holder class is loaded only on the first call to get(), so the English stop list
			// is read only when a chain actually needs it. JVM class initialization makes that
			// load happen once, even when several threads call get() at the same time.
			try (final InputStream in = getResourceAsStream("stopwords_en.txt"))
			{
				// getWordSet reads a plain list of one word per line.
				s_stopWordSet = WordlistLoader.getWordSet(IOUtils.getDecodingReader(
					in, StandardCharsets.UTF_8));
			} catch (IOException exc)
			{
				// Failing here fails initialization of the holder class, and the first chain that
				// uses it fails with it.
				throw new RuntimeException("Unable to load default stopword set");
			}// try
		}

		/** Returns the default English stop word set. */
		static CharArraySet get()
		{
			return s_stopWordSet;
		}// get()
	}// EnglishStopWordSetHolder

	/** The holder class of German stop word set. */
	private static abstract class GermanStopWordSetHolder
	{
		/** The default German stop word set. */
		private static final CharArraySet s_stopWordSet;

		/* Static initializer. */
		static
		{
			try (final InputStream in = getResourceAsStream("stopwords_de.txt"))
			{
				// getSnowballWordSet reads the Snowball list format, which allows '|' comments and
				// several words per line.
				s_stopWordSet = WordlistLoader.getSnowballWordSet(IOUtils.getDecodingReader(
					in, StandardCharsets.UTF_8));
			} catch (IOException exc)
			{
				throw new RuntimeException("Unable to load default stopword set");
			}// try
		}
		
		/** Returns the default German stop word set. */
		static CharArraySet get()
		{
			return s_stopWordSet;
		}// get()
	}// GermanStopWordSetHolder
}
//	End of class
