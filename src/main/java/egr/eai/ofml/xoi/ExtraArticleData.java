package egr.eai.ofml.xoi;

import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticlePackagingInfo;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;
import java.util.Objects;

/**
 *  Contains the information that is specific to articles.
 */
public final class ExtraArticleData {

    /**
     *  Creates an extra information object.
     *  @param  type Order item type, Article or Group.
     *  @param  xcodes Normalized article code composition.
     *  @param  xinfo Extra article information.
     *  @param  packInfo Optional packaging information.
     *  @param  artClsfns List of article classifications.
     *  @param  gldfInfo Optional GLDF information.
     *  @throws NullArgumentException A required argument is 'null' or the
     *          classification list contains a 'null' element.
     *  @throws IllegalArgumentException 'type' is neither Article nor Group.
     */
    public ExtraArticleData(
        OrderItemType type,
        ExtraArticleCodes xcodes,
        ExtraArticleInfo xinfo,
        ArticlePackagingInfo packInfo,
        List<ArticleClassification> artClsfns,
        GLDFInfo gldfInfo
    ) {
        // Null checks come first, so a null type raises NullArgumentException rather than
        // IllegalArgumentException. packInfo and gldfInfo may be null. The classification list may
        // be empty but must not hold null.
        if (type == null)
            throw new NullArgumentException("type");
        if (xcodes == null)
            throw new NullArgumentException("xcodes");
        if (xinfo == null)
            throw new NullArgumentException("xinfo");
        if (artClsfns == null || artClsfns.stream().anyMatch(Objects::isNull))
            throw new NullArgumentException("artClsfns");
        // Every other OrderItemType is rejected, so getType() always returns Article or Group.
        if (type != OrderItemType.Article && type != OrderItemType.Group)
            throw new IllegalArgumentException("type: neither Article nor Group");

        m_type = type;
        m_xcodes = xcodes;
        m_xinfo = xinfo;
        m_packInfo = packInfo;
        m_articleClassifications = Immutable.copy(artClsfns);
        m_gldfInfo = gldfInfo;
    }

    private final OrderItemType m_type;
    private final ExtraArticleCodes m_xcodes;
    private final ExtraArticleInfo m_xinfo;
    private final ArticlePackagingInfo m_packInfo;
    private final ImmutableList<ArticleClassification> m_articleClassifications;
    private final GLDFInfo m_gldfInfo;

    public OrderItemType getType() {
        return m_type;
    }

    public ExtraArticleCodes getExtraCodes()       { return m_xcodes; }
    public ExtraArticleInfo getExtraInfo()      { return m_xinfo; }
    public ArticlePackagingInfo getPackagingInfo() { return m_packInfo; }
    public List<ArticleClassification> getArticleClassifications() { return m_articleClassifications; }
    public GLDFInfo getGLDFInfo() {
        return m_gldfInfo;
    }
}
