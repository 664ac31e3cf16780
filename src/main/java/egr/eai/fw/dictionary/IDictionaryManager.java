package egr.eai.fw.dictionary;

import egr.eai.fw.IService;
import egr.epr.LanguageTag;

/**
 * This interface declares the framework dictionary manager for languages features.
 *
 * The dictionary manager manages data for several languages.
 */
public interface IDictionaryManager extends IService
{
	/**
	 * Get the {@link IHyphenator} instance to hyphenate words of a language.
	 *
	 * If the dictionary data for the language is not available, {@code null} is returned.
	 *
	 * @param languageTag	language tag
	 *
	 * @return	{@link IHyphenator} instance or {@code null}
	 */
	IHyphenator getHyphenator(LanguageTag languageTag)
	;

	/**
	 * Get the {@link IDictionary} instance holding all words of a language.
	 *
	 * If the dictionary data for the language is not available, {@code null} is returned.
	 *
	 * @param languageTag	language tag
	 *
	 * @return	{@link IDictionary} instance or {@code null}
	 */
	IDictionary getDictionary(LanguageTag languageTag)
	;
}
