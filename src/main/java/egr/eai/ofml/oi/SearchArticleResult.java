/*
 * Immutable entry of an article search result, pairing a required program id and article number
 * with an optional short text.
 */
package egr.eai.ofml.oi;

import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

/**
 * Search result class for article catalog search.
 *
 */
public final class SearchArticleResult {


    private final PackageId m_progId;
    private final String m_articleNumber;
    private final String m_shortText;


    public SearchArticleResult(PackageId progId, String articleNumber, String shortText) {
        if (progId == null) {
            throw new NullArgumentException("progId");
        }
        if (articleNumber == null) {
            throw new NullArgumentException("articleNumber");
        }
        
        m_progId = progId;
        m_articleNumber = articleNumber;
        // shortText is not checked, so getShortText may return null.
        m_shortText = shortText;
    }


    public PackageId getProgramId() {
        return m_progId;
    }

    public String getArticleNumber() {
        return m_articleNumber;
    }

    public String getShortText() {
        return m_shortText;
    }

}
