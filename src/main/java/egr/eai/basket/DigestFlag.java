package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Options taken into consideration when creating an article digest.
 */
public enum DigestFlag implements Flag<DigestFlag>
{
    /** Perform a recursive digest. */
    Recursive,
    /** Exclude calculation data. */
    ExclCalcData,
    /** Include child properties. */
    InclChildProps,
    /** Include additional state codes. */
    InclAddStateCodes,
    /** Include fields. */
    InclFields,
    /** Include additional texts. */
    InclAddTexts,
    /** Include the set article ID. */
    InclSetArticleId,
    /** Exclude the inactive state. */
    ExclInactiveState,
    /** Exclude sub-articles. */
    ExclSubArticles,
    /** Include the sub-article set. */
    InclSubArticleSet,
    /** Exclude the price date. */
    ExclPriceDate,
    /** Use the effective inactive state. */
    EffectiveInactiveState,
    /** Normalize the inactive state. */
    NormalizeInactiveState,
    ;

    /**
     * Bit by ordinal: Recursive=1 up to NormalizeInactiveState=4096. Java masks int shift counts
     * to 5 bits, so a 33rd constant would reuse bit 1; order must stay stable.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<DigestFlag> m_flags = new Flags<DigestFlag>(this);

    @Override
    public int value()
    {
        return m_value;
    }



    @Override
    public Flags<DigestFlag> flags()
    {
        return m_flags;
    }
}
