package egr.eai.ofml.xoi;

import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MetaType;
import egr.generic.NullArgumentException;

/**
 * A sub article container.
 */
public final class SubArticleData
{

    /**
     * Constructs a new sub article container.
     *
     * @param subArtId Sub-article ID.
     * @param subArtName Sub-article object name.
     * @param artCfg Sub-article configuration.
     * @param isSubPos Whether the sub-article is also a sub-position.
     *
     * @throws NullArgumentException if any object parameter is {@code null}.
     */
    public SubArticleData(
            String subArtId,
            ObjectPath subArtName,
            ArticleConfiguration artCfg,
            boolean isSubPos)
    {
        // All three object parameters must be non-null; isSubPos is primitive and needs no check.
        if( subArtId == null )
        {
            throw new NullArgumentException("subArtId");
        }

        if( subArtName == null )
        {
            throw new NullArgumentException("subArtName");
        }

        if( artCfg == null )
        {
            throw new NullArgumentException("artCfg");
        }

        m_subArtId = subArtId;
        m_subArtName = subArtName;
        m_artCfg = artCfg;
        m_isSubPos = isSubPos;
    }

    /**
     * Gets sub-article ID.
     *
     * @return Sub-article ID.
     */
    public String getSubArticleId()
    {
        return m_subArtId;
    }

    /**
     * Gets sub-article object name.
     *
     * @return Sub-article object name.
     */
    public ObjectPath getSubArticleName()
    {
        return m_subArtName;
    }

    /**
     * Gets sub-article configuration instance.
     *
     * @return Sub-article configuration instance.
     */
    public ArticleConfiguration getArticleConfiguration()
    {
        return m_artCfg;
    }

    /**
     * Gets sub-article position state.
     *
     * @return {@code true} if this sub-article is also a sub-position;
     * {@code false} otherwise.
     */
    public boolean isSubPosition()
    {
        return m_isSubPos;
    }

    /**
     * Gets the article interface class matching the composite data type,
     * or {@link Article} if there is no composite data.
     *
     * @return Article interface class.
     */
    public Class<? extends Article> getArticleInterfaceClass()
    {
        // Composite data is read from the configuration on every call rather than cached in this
        // object.
        CompositeData compositeData = m_artCfg.getCompositeData();
        // No composite data means a plain article, so the base Article interface is returned.
        if( compositeData == null )
        {
            return Article.class;
        }
        else
        {
            // Each composite type maps to the interface of the same name. A null type throws
            // NullPointerException at this switch.
            switch( compositeData.getType() )
            {
                case CompositeArticle: return CompositeArticle.class;
                case MetaType: return MetaType.class;
                // Any type without a case here fails with AssertionError, so a new composite type
                // needs its own case.
                default:
                {
                    // Unknown composite type.
                    throw new AssertionError(compositeData.getType());
                }
            }
        }
    }

    private final String m_subArtId;
    private final ObjectPath m_subArtName;
    private final ArticleConfiguration m_artCfg;
    private final boolean m_isSubPos;

}
