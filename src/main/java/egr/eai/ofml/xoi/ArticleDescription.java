package egr.eai.ofml.xoi;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 *  Holds the short and long texts of an article description.
 */
public final class ArticleDescription {

    /**
     *  Creates a complete article description.
     *  @param  shortText A list of short description strings.
     *  @param  longText A list of long description strings.
     *  @param  mode Determines which strings to use.
     *  @throws NullArgumentException One of the arguments is 'null' or a list
     *          contains a 'null' element.
     */
    public ArticleDescription(List<String> shortText, List<String> longText, ArticleDescriptionMode mode) {
        // No list element may be null; empty lists are accepted.
        if (shortText == null || shortText.stream().anyMatch(s -> s == null))
            throw new NullArgumentException("shortText");
        if (longText == null || longText.stream().anyMatch(s -> s == null))
            throw new NullArgumentException("longText");
        if (mode == null)
            throw new NullArgumentException("mode");

        m_shortText = Immutable.copy(shortText);
        m_longText = Immutable.copy(longText);
        m_mode = mode;
    }

    private final ImmutableList<String> m_shortText;
    private final ImmutableList<String> m_longText;
    private final ArticleDescriptionMode m_mode;

    public List<String> getShortText()      { return m_shortText; }
    public List<String> getLongText()       { return m_longText; }
    public ArticleDescriptionMode getMode() { return m_mode; }

    /**
     * Skips the argument checks; used only for EMTPY, with empty texts and the default mode, which
     * is Long.
     */
    private ArticleDescription() {
        m_shortText = Immutable.emptyList();
        m_longText = Immutable.emptyList();
        m_mode = ArticleDescriptionMode.DEFAULT;
    }

    /**
     * Shared instance; ArticleDisplayData.EMPTY refers to it.
     */
    public static final ArticleDescription EMTPY = new ArticleDescription();

}
