/*
 * Lucene factory that wraps each input stream in a CompoundWordTokenFilter built from this
 * factory's hyphenator and optional dictionary.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.dictionary.IDictionary;
import egr.eai.fw.dictionary.IHyphenator;
import egr.generic.NullArgumentException;

import java.util.Collections;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;

final class CompoundWordTokenFilterFactory extends TokenFilterFactory {

    private final IHyphenator m_hyphenator;
    private IDictionary m_dictionary;

    CompoundWordTokenFilterFactory(IHyphenator hyphenator, IDictionary dictionary) {

        super(Collections.<String, String> emptyMap());

        // A null hyphenator is rejected here, but the dictionary may be null, in which case the
        // filter accepts any segment within its length limits.
        if (hyphenator == null) {
            throw new NullArgumentException("hyphenator");
        }

        m_hyphenator = hyphenator;
        m_dictionary = dictionary;
    }

    @Override
    public TokenStream create(TokenStream input) {
        if (m_hyphenator == null) {
            throw new IllegalStateException();
        }
        // Uses the filter's defaults except the minimum subword size, which is raised by two to 4,
        // so segments shorter than four characters are not emitted.
        return new CompoundWordTokenFilter(input, m_hyphenator, m_dictionary,
            CompoundWordTokenFilter.DEFAULT_MIN_WORD_SIZE,
            CompoundWordTokenFilter.DEFAULT_MIN_SUBWORD_SIZE + 2,
            CompoundWordTokenFilter.DEFAULT_MAX_SUBWORD_SIZE,
            false);
    }
}
