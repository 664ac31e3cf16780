package egr.eai.ofml.xoi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 *  Represents properties of an article that influence the process of order creation.
 *  Each constant has a single bit value derived from its ordinal.
 */
public enum ExtraArticleFlag implements Flag<ExtraArticleFlag> {

    /**
     *  Marks a sales-only article.
     */
    SalesOnlyArticle,

    /**
     *  Marks an article for which a discount may be granted.
     */
    Discountable,

    /**
     *  Marks a pseudo article.
     */
    PseudoArticle,

    /**
     *  Marks an article that is not to be offered.
     */
    NonOfferArticle,

    /**
     *  Marks an article that can be offered but not ordered.
     */
    NonOrderArticle;

    /**
     * The bit values are SalesOnlyArticle 1, Discountable 2, PseudoArticle 4, NonOfferArticle 8
     * and NonOrderArticle 16. Inserting or reordering constants shifts these values, while
     * appending keeps them. A 33rd constant would wrap to 1 and clash with the first.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<ExtraArticleFlag> m_flags = new Flags<>(this);

    @Override
    public int value() {
        return m_value;
    }

    @Override
    public Flags<ExtraArticleFlag> flags() {
        return m_flags;
    }

};
