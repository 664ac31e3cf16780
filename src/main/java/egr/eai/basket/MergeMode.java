package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

/** The ways in which basket items are merged. */
@XmlType(name="MergeMode")
public enum MergeMode {
    /** Items are not merged. */
    None,
    /** Items referencing articles are merged. */
    Articles,
    /** Assemblies are merged too, with the set of sub-articles included in the digest. */
    Composites,
    /** As for {@link #Composites}, but with sub-articles not excluded from the digest. */
    CompositesStrict,
    /** Only sub-articles are merged. */
    SubArticles,
    //----------------------------------------------------------------------------------------------
    /** Compact merging; main and planning items are not merged. */
    Compact,
    /** Items are merged as for {@link #Articles} merging, in compact form. */
    ArticlesCompact;
    //----------------------------------------------------------------------------------------------

    /** Constant consisting of the flags to be set in addition to {@link
     *  IBasketArticleItem#MERGE_DIGEST_FLAGS} for digest evaluation in merge mode. The flags include
     *  {@link IBasketArticleItem#MERGE_DIGEST_FLAGS}. */
    private static final Flags<DigestFlag> MERGE_DIGEST_FLAGS =
        IBasketArticleItem.MERGE_DIGEST_FLAGS.set(
            DigestFlag.ExclPriceDate,
            DigestFlag.NormalizeInactiveState
        );

    /** Returns true for the compact merge modes.
     *  @return true if {@link #ArticlesCompact} or {@link #Compact}, false otherwise. */
    public boolean isCompact () {
        return (this == Compact ||
                this == ArticlesCompact);
    }   // isCompact

    /** Determines whether a basket article item is selected for merging in this merge mode, except
     *  for considerations of interchangeability.
     *  @param bskArt The item in question.
     *  @return true if the item in question is eligible for merging, false otherwise. */
    public boolean mayBeMerged (IBasketArticleItem bskArt) {
        // Sub-article items are decided first: every mode except None merges them, including
        // SubArticles and Compact, which never merge main or planning items.
        if (bskArt.isSubArticleItem()) {
            // sub-articles merged if not None
            return (this != None);
        }
        // main/planning item
        switch (this) {
            // Main and planning items are never merged in None, SubArticles or Compact; the
            // remaining modes go on to the item-type check below.
            case None:
            case SubArticles:
            case Compact:
                return false;
            case Articles:
            case Composites:
            case CompositesStrict:
            case ArticlesCompact:
                break;
        }
        // Only these item types are eligible; any other type is never merged, whatever the mode.
        switch (bskArt.getItemType()) {
            case BasketPartialPlanning:
            case BasketAggregate:
            case BasketArticle:         return true;
            case UserArticle:           return true;
            case OCDArticle:            return true;
            default:                    return false;
        }
    }   // mayBeMerged

    /** Returns true for merge modes which benefit from the caching of digests.
     *  @return true if {@link #Composites}, {@link #CompositesStrict}, or {@link #ArticlesCompact},
     *  false otherwise. */
    public boolean mayBenefitFromDigestCache () {
        switch (this) {
            case Composites:
            case CompositesStrict:
            case ArticlesCompact:
                return true;
            //
            case None:
            case Articles:
            case SubArticles:
            case Compact:
                return false;
        }
        // Reached only if a constant is added to the enum without being listed in this switch.
        throw new AssertionError();
    }   // mayBenefitFromDigestCache

    /** Returns the set of digest flags to be used where merge mode is in effect.
     *  @param viewCfg The current view's configuration.
     *  @return A flags value denoting which info goes into digests. */
    public Flags<DigestFlag> getMergeDigestFlags (IBasketViewConfig viewCfg) {
        // The base set already includes ExclPriceDate and NormalizeInactiveState as well as
        // IBasketArticleItem.MERGE_DIGEST_FLAGS.
        Flags<DigestFlag> flags = MERGE_DIGEST_FLAGS.set(DigestFlag.ExclPriceDate);
        // The switch below relies on ExclSubArticles being set here, because CompositesStrict
        // works by clearing it.
        assert (flags.test(DigestFlag.ExclSubArticles));
        assert (!flags.test(DigestFlag.Recursive, DigestFlag.InclSubArticleSet));
        // With the BreakUp view the set-article ID is left out of the digest and the effective
        // inactive state goes in instead, whatever the merge mode.
        if (viewCfg.getSetArticleMode() == SetArticleMode.BreakUp) {
            flags = flags.
                reset(DigestFlag.InclSetArticleId).
                set(DigestFlag.EffectiveInactiveState);
        }
        // This step is independent of the BreakUp step above, so both can apply together.
        if (this == None) {
            // clear Normalize flag
            flags = flags.reset(DigestFlag.NormalizeInactiveState);
        }
        switch (this) {
            case None:
            case Articles:
            case SubArticles:
            case Compact:
                break;
            case Composites:
            case ArticlesCompact:
                // Composites and ArticlesCompact keep ExclSubArticles and add the sub-article set.
                // CompositesStrict instead ends up as the base set minus ExclSubArticles.
                flags = flags.set(DigestFlag.InclSubArticleSet);
                break;
            case CompositesStrict:
                flags = flags.reset(DigestFlag.ExclSubArticles);
                break;
        }
        return flags;
    }   // getMergeDigestFlags

    /** Returns whether sub-articles are to be expanded/shown in this merge mode.
     *  @return true if and only if this is not {@link #CompositesStrict}. */
    public boolean expandSubArticles () {
        // Only CompositesStrict hides sub-articles; every other mode, None included, expands them.
        return (this != CompositesStrict);
    }

    /** Tells whether whole-composite selection is supported in this merge mode.
     *  @return true if and only if this merge mode is one of {@link #None}, {@link #SubArticles},
     *  {@link #Composites}, or {@link #CompositesStrict}. */
    public boolean wholeCompositeSelectSupported () {
        switch (this) {
            case None:
            case SubArticles:
            case Composites:
            case CompositesStrict:
                return true;
            //
            case Articles:
            case ArticlesCompact:
            case Compact:
                return false;
        }
        throw new AssertionError();
    }   // wholeCompositeSelectSupported

    //----------------------------------------------------------------------------------------------

    /** Obtains the integer value to express this value in order table (OBX) format or vice versa.
     *  @return {@link #None} &lt;--&gt; 0;
     *          {@link #Articles} &lt;--&gt; 1;
     *          {@link #SubArticles} &lt;--&gt; 2;
     *          {@link #Compact} &lt;--&gt; 3;
     *          {@link #ArticlesCompact} &lt;--&gt; 4;
     *          {@link #Composites} &lt;--&gt; 5;
     *          {@link #CompositesStrict} &lt;--&gt; 6. */
    public int getOBXValue () {
        // The OBX numbers do not follow declaration order (Compact is 3, Composites is 5), so
        // ordinal() cannot stand in for them. This table must mirror fromOBXValue.
        switch (this) {
            case None:                  return 0;
            case Articles:              return 1;
            case SubArticles:           return 2;
            case Compact:               return 3;
            case ArticlesCompact:       return 4;
            case Composites:            return 5;
            case CompositesStrict:      return 6;
        }
        throw new AssertionError();
    }

    /** Converts the value from order table (OBX) format.
     *  @param i The integer representation of the merge mode.
     *  @return The corresponding merge mode. */
    public static MergeMode fromOBXValue (int i) throws IllegalArgumentException {
        switch (i) {
            case 0:         return None;
            case 1:         return Articles;
            case 2:         return SubArticles;
            case 3:         return Compact;
            case 4:         return ArticlesCompact;
            case 5:         return Composites;
            case 6:         return CompositesStrict;
        }
        // Any value outside 0..6, for example -1 or 7, ends up here.
        throw new IllegalArgumentException("invalid merge mode: " + i);
    }

    /** Returns a parser to interpret the string {@linkplain #getOBXValue() order table value}
     *  (OBX) of the merge mode.
     *  @return The parser. */
    public static AttributeParser<MergeMode> parser () {
        // Lazy creation without locking. Two threads may each build a parser and either one may be
        // kept, which is harmless because the parser holds no state.
        var parser = s_parser;
        if (parser == null) {
            s_parser = parser = new AttributeParser<MergeMode>() {
                @Override public MergeMode parse (String str) throws IllegalArgumentException {
                    try {
                        // Non-numeric input such as "x" is rethrown as IllegalArgumentException,
                        // so callers only have to handle one exception type; "5" yields
                        // Composites.
                        return fromOBXValue(Integer.parseInt(str));
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("invalid merge mode: " + str);
                    }
                }
            };
        }
        return parser;
    }   // parser

    private static volatile AttributeParser<MergeMode> s_parser;

}   // MergeMode
