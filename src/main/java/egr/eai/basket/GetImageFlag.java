package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * This enum encapsulates a number of flags from which any combination of flags can
 * be used in a bitmask.
 */
public enum GetImageFlag implements Flag<GetImageFlag> {
    // ========== Enum values ==========

    /** Try to use a cached article image. */
    UseCache,
    /** Generate an article image. */
    Generate,
    /** Get a composite image including the images of subitems. */
    WithSubArticles;

    // ========== Static fields ==========

    /** Combination of values UseCache and Generate. */
    public static final Flags<GetImageFlag> USE_CACHE_OR_GENERATE = new Flags<>(UseCache, Generate);

    // ========== Object fields ==========

    /** Enum value. */
    private final int m_value = 1 << ordinal();

    /** Flags object for this enum object. */
    private final Flags<GetImageFlag> m_flags = new Flags<>(this);

    // ========== Public object methods ==========

    /**
     * Get the enum value.
     * @return Enum value.
     */
    @Override
    public int value() {
        // Bits follow declaration order: UseCache is 1, Generate is 2 and WithSubArticles is 4.
        // Reordering or inserting constants changes these values and the meaning of any int mask
        // built from them. Java masks int shift counts to five bits, so a 33rd constant would get
        // 1 again and clash with UseCache.
        return m_value;
    }

    /**
     * Get the Flags object for this enum object.
     * @return Flags object.
     */
    @Override
    public Flags<GetImageFlag> flags() {
        // Each call returns the same single-flag object, created once per constant when the enum
        // is initialized.
        return m_flags;
    }

    // ========== Public static methods ==========

    /**
     * Get the default flags to be used in {@linkplain IArticleItem#getArticleImage(Flags) getArticleImage} method
     * for the given article.
     * @param artItem Article item.
     * @return {@linkplain #WithSubArticles} for partial planning items, empty flags otherwise.
     */
    public static Flags<GetImageFlag> defaultFlagsForItem(IArticleItem artItem) {
        // Only partial planning items get WithSubArticles, so their image includes the subitems.
        // Every other item type gets empty flags, which sets neither UseCache nor Generate. A null
        // item, or a null item type, throws NullPointerException here.
        return artItem.getItemType().isPartialPlanning() ? WithSubArticles.flags() : Flags.empty();
    }
}
