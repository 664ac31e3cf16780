package egr.eai.ofml.xoi;

import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 *  Comprises the data of an article to be displayed.
 */
public final class ArticleDisplayData {

    /**
     *  Creates an aggregate that comprises the display data.
     *  @param  label Article label
     *  @param  descr Article description.
     *  @param  featureText Displayable feature text for the current configuration.
     *  @param  allFeatures All features of the article.
     *  @param  featuresDescr Feature descriptions.
     *  @throws NullArgumentException One of the arguments is 'null' or a list
     *          contains a 'null' element.
     */
    public ArticleDisplayData(
        String label,
        ArticleDescription descr,
        List<ArticleFeatureLine> featureText,
        List<ArticleFeature> allFeatures,
        List<ArticleFeatureDescr> featuresDescr
    ) {
        // All five arguments are required, and no list element may be null. An empty label and
        // empty lists are accepted.
        if (label == null)
            throw new NullArgumentException("label");
        if (descr == null)
            throw new NullArgumentException("descr");
        if (featureText == null || featureText.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("featureText");
        if (allFeatures == null || allFeatures.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("allFeatures");
        if (featuresDescr == null || featuresDescr.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("featuresDescr");

        m_label = label;
        m_descr = descr;
        m_featureText = Immutable.copy(featureText);
        m_allFeatures = Immutable.copy(allFeatures);
        m_featuresDescr = Immutable.copy(featuresDescr);
    }

    private final String m_label;
    private final ArticleDescription m_descr;
    private final ImmutableList<ArticleFeatureLine> m_featureText;
    private final ImmutableList<ArticleFeature> m_allFeatures;
    private final ImmutableList<ArticleFeatureDescr> m_featuresDescr;

    public String getLabel()                        { return m_label; }
    public ArticleDescription getDescription()      { return m_descr; }
    /**
     * The three text accessors delegate to the description, so they return the same values as the
     * corresponding getters of getDescription().
     */
    public List<String> getShortText()              { return m_descr.getShortText(); }
    public List<String> getLongText()               { return m_descr.getLongText(); }
    public ArticleDescriptionMode getDescriptionMode() { return m_descr.getMode(); }
    public List<ArticleFeatureLine> getFeatureText() { return m_featureText; }
    public List<ArticleFeature> getAllFeatures()     { return m_allFeatures; }
    public List<ArticleFeatureDescr> getFeaturesDescr() { return m_featuresDescr; }

    /**
     * Skips the argument checks; used only for EMPTY, with an empty label, the empty description
     * and empty lists.
     */
    private ArticleDisplayData() {
        m_label = "";
        m_descr = ArticleDescription.EMTPY;
        m_featureText = Immutable.emptyList();
        m_allFeatures = Immutable.emptyList();
        m_featuresDescr = Immutable.emptyList();
    }

    /**
     * Shared empty instance; its getters return empty values, never null.
     */
    public static final ArticleDisplayData EMPTY = new ArticleDisplayData();

}
