/*
 * Holds a composite object's kind, an optional immutable list of sub-article records and a meta
 * type id. The constructor rejects a null type, a null id or a null list element, but accepts a
 * null list, which hasSubArticleData then reports as false.
 */
package egr.eai.ofml.xoi;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 *  Contains data about the parts of a composite object.
 */
public final class CompositeData {

    public CompositeData(CompositeType type, List<SubArticleData> subArtList, String mtid)
    {
        if (type == null)
            throw new NullArgumentException("type");
        if (subArtList != null && subArtList.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("subArtList");
        if (mtid == null)
            throw new NullArgumentException("mtid");

        m_type = type;
        // A null list stays null rather than becoming empty, so "no sub-article data" stays
        // distinct from an empty list.
        m_subArtList = (subArtList != null) ? Immutable.copy(subArtList) : null;
        m_mtid = mtid;
    }

    private final CompositeType m_type;
    private final ImmutableList<SubArticleData> m_subArtList;
    private final String m_mtid;

    public CompositeType getType() {
        return m_type;
    }

    public boolean hasSubArticleData() {
        return m_subArtList != null;
    }

    public List<SubArticleData> getSubArticleData() {
        assert hasSubArticleData();
        return m_subArtList;
    }

    /**
     * Linear search that returns the first entry whose id equals subArtId, or null if none match;
     * like getSubArticleData, it expects hasSubArticleData() to be true, since the list is
     * iterated directly.
     */
    public SubArticleData findSubArticle(String subArtId) {
        for (SubArticleData i: m_subArtList) {
            if (i.getSubArticleId().equals(subArtId))
                return i;
        }
        return null;
    }

    public String getMetaTypeId() {
        return m_mtid;
    }
}
