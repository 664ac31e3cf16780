package egr.eai.ofml.xoi;

import egr.eai.ofml.oi.AddStateCode;
import egr.eai.util.PackageId;
import egr.epr.CRC128;
import egr.epr.Checksum;
import egr.generic.Digest;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.time.LocalDate;
import java.util.List;

/**
 *  An immutable value type describing the configuration context for an article.
 *  An instance of this class represents a snapshot of the article 'ID' attributes.
 *  An instance is called 'cacheable' if its base article specification is not
 *  empty — the 'isCacheable()' method returns 'false' otherwise.
 */
public final class ArticleConfiguration {

    /**
     *  Creates a configuration information object.
     *  @param  progId The package identifier.
     *  @param  baseArtSpec The base article specification. An empty string indicates
     *          that the resulting object will not be cacheable.
     *  @param  ofmlVarCode The current OFML variant code.
     *  @param  addStateCodes A list of currently active additional state codes.
     *  @param  compData Optional information about the structure of a composite
     *          object; 'null' for all other objects.
     *  @param  priceDate Price date; may be 'null'.
     *  @throws NullArgumentException One of the required objects is 'null' or a
     *          null element in the additional state code list.
     */
    public ArticleConfiguration(
        PackageId progId, String baseArtSpec, String ofmlVarCode,
        List<AddStateCode> addStateCodes, CompositeData compData, LocalDate priceDate
    ) {
        // Only compData and priceDate may be null. An empty baseArtSpec is accepted, but the
        // result is then not cacheable.
        if (progId == null)
            throw new NullArgumentException("progId");
        if (baseArtSpec == null)
            throw new NullArgumentException("baseArtSpec");
        if (ofmlVarCode == null)
            throw new NullArgumentException("ofmlVarCode");
        if (addStateCodes == null || addStateCodes.stream().anyMatch(c -> c == null))
            throw new NullArgumentException("addStateCodes");

        m_progId = progId;
        m_baseArtSpec = baseArtSpec;
        m_ofmlVarCode = ofmlVarCode;
        m_addStateCodes = Immutable.copy(addStateCodes);
        m_compData = compData;
        m_priceDate = priceDate;
    }

    private final PackageId m_progId;
    // base article spec.: "" if not_cacheable
    private final String m_baseArtSpec;
    private final String m_ofmlVarCode;
    private final ImmutableList<AddStateCode> m_addStateCodes;
    private final CompositeData m_compData;
    private final LocalDate m_priceDate;
    /**
     * Holds the hash once computed; 0 means not yet computed. A configuration whose hash really is
     * 0 recomputes it on every call.
     */
    private int m_hashCode;
    /**
     * Null until the first getDigest call, then kept.
     */
    private Digest m_digest;

    @Override
    public boolean equals(Object other) {
        // Equality ignores the price date and compares composite data by type only. Two
        // configurations that differ just in those compare equal, and hashCode uses the same
        // fields.
        if (!(other instanceof ArticleConfiguration arg))
            return false;
        return  m_progId.equals(arg.m_progId) &&
                m_baseArtSpec.equals(arg.m_baseArtSpec) &&
                m_ofmlVarCode.equals(arg.m_ofmlVarCode) &&
                m_addStateCodes.equals(arg.m_addStateCodes) &&
                equals(m_compData, arg.m_compData)
            ;
    }

    @Override
    public int hashCode() {
        int t = m_hashCode;
        // The fields are final and an int write is atomic, so concurrent first calls at worst each
        // compute the value.
        if (t == 0) {
            // The multiply-add chain may overflow; it wraps silently, which does no harm to a
            // hash.
            final int p = 37;

            t = 7;
            t = p * t + m_progId.hashCode();
            t = p * t + m_baseArtSpec.hashCode();
            t = p * t + m_ofmlVarCode.hashCode();
            t = p * t + m_addStateCodes.hashCode();
            t = p * t + hashCode(m_compData);

            m_hashCode = t;
        }
        return t;
    }

    public PackageId getProgId()            { return m_progId; }
    public String getBaseArticleSpec()      { return m_baseArtSpec; }
    public String getOFMLVariantCode()      { return m_ofmlVarCode; }
    public List<AddStateCode> getAddStateCodes() { return m_addStateCodes; }
    public CompositeData getCompositeData() { return m_compData; }
    public LocalDate getPriceDate()         { return m_priceDate; }

    /**
     *  Returns a value that indicates whether this object contains enough
     *  information for cacheing purposes. If returns 'false', the object
     *  does not qualify as a key for caching.
     */
    public boolean isCacheable() {
        // Only an empty base article spec makes the configuration non-cacheable; whitespace counts
        // as content.
        return !m_baseArtSpec.isEmpty();
    }

    /**
     *  Returns a digest suitable for caching this object. The digest is
     *  computed once and then kept. The year of the price date is expected
     *  to lie between 1 and 9999.
     *  @return a digest suitable for caching this object.
     *  @pre    isCacheable().
     */
    public Digest getDigest() {
        // Callers must check isCacheable first; with assertions disabled, a non-cacheable object
        // still gets a digest.
        assert isCacheable();

        Digest t = m_digest;
        if (t == null) {
            // The field order below is fixed, and changing it or what a field contributes changes
            // every digest. A null composite feeds -1, which no ordinal can equal. A null price
            // date feeds a fixed marker instead of a packed date.
            Checksum c = new CRC128();

            //  PackageId m_progId
            c.updateUTF16(m_progId.toString());

            //  String m_baseArtSpec
            //  String m_ofmlVarCode
            c.updateUTF16(m_baseArtSpec);
            c.updateUTF16(m_ofmlVarCode);

            //  List<AddStateCode> m_addStateCodes
            c.updateInt32(m_addStateCodes.size());
            // Each code contributes its domain and then its code, in list order, so reordering the
            // list changes the digest.
            for (var i: m_addStateCodes) {
                c.updateUTF16(i.getDomain());
                c.updateUTF16(i.getCode());
            }

            //  CompositeData m_compData
            c.updateInt32((m_compData == null) ? -1  : m_compData.getType().ordinal());

            //  LocalDate m_priceDate
            if (m_priceDate == null)
                c.update(128);
            else {
                // The date is packed as year*512 + month*32 + day. Month 1..12 fits in 4 bits and
                // day 1..31 in 5, so the fields never overlap. Example: year 9999, month 12, day
                // 31 gives 5119488 + 384 + 31 = 5119903, well inside an int.
                int year = m_priceDate.getYear();
                assert year > 0 && year <= 9999;

                // year, then month in 4 bits, then day in 5 bits
                year = (year << 4) | m_priceDate.getMonthValue();
                year = (year << 5) | m_priceDate.getDayOfMonth();
                c.updateInt32(year);
            }

            // Concurrent first calls may each build a digest; whichever is written last is kept.
            m_digest = t = new Digest(c);
        }
        return t;
    }

    /**
     * Two values are equal when both are null or both have the same type; sub-article lists and
     * meta type ids are ignored.
     */
    private static boolean equals(CompositeData x, CompositeData y) {
        if (x != null && y != null)
            return x.getType() == y.getType();
        return x == y;
    }

    /**
     * Agrees with equals: hashes only the type, and gives 0 for null.
     */
    private static int hashCode(CompositeData x) {
        return (x != null) ? x.getType().hashCode() : 0;
    }

}
