package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/** Flags denoting details of interactive operations. */
public enum OperationMode implements Flag<OperationMode> {

    /** The selection contains at least one subposition. */
    AskSubPositions(0x0000_0001, true),

    /** The selection consists of only main articles. */
    AskMainArticles(0x0000_0002, true),

    /** The selection consists of only planning articles. */
    AskPlanningArticles(0x0000_0004, true),

    /** Always ask for confirmation when deleting items. */
    AskDeleteAlways(0x0000_0008, true),

    /** Ask for confirmation when several positions are deleted in one go. */
    AskDeleteMultiplePositions(0x0000_0010, true),

    /** The selection contains at least one subarticle. */
    AskSubArticles(0x0000_0020, true),

    /** Ask whether set articles in the selection are to be broken up. */
    AskBreakUpSetArticles(0x0000_0040, true),

    /** Flag to enable showing of message boxes that provide additional information. */
    ShowInfoDialogs (0x0000_0080, true),

    /** The selection contains at least one subposition. */
    SubPositions(0x0000_0100, false),

    /** The selection consists of only main articles. */
    MainArticles(0x0000_0200, false),

    /** The selection contains at least one subarticle. */
    SubArticles(0x0000_0400, false),

    /** Indicates that set articles in the selection are to be broken up. */
    BreakUpSetArticles(0x0000_0800, false),

    /** Indicates that some of the selected articles are set-article parts. */
    SetArticleParts(0x0000_1000, false),

    /** Indicates that the selection includes collapsed set-article parts. */
    CollapsedSetArticleParts(0x0000_2000, false),

    /** Indicates that selected items are to be updated. */
    Update(0x0000_4000, false),

    /** Indicates that selected items are to be migrated. */
    Migrate(0x0000_8000, false),

    /** Indicates that selected items are to be recalculated. */
    Recalculate(0x4000_0000, false),

    /** Planning folders are allowed. */
    _PlanningFolderOk(0x0001_0000, false),

    /** Only articles are allowed. */
    _ArticlesOnly(0x0002_0000, false),

    /** Indicates that alternative articles are not allowed. */
    _NoAltArticles(0x0004_0000, false),

    /** Indicates that non-alternative articles are not allowed. */
    _NoNonAltArticles(0x0008_0000, false),

    /** Indicates that a planning article is allowed. */
    _PlanningArticleOk(0x0010_0000, false),

    /** Indicates that planning items are allowed; includes the bit of {@link #_PlanningFolderOk}. */
    _PlanningItemOk(0x0011_0000, false),

    /** Indicates that user articles are not allowed. */
    _NoUserArticles(0x0020_0000, false),

    /** Indicates that implicitly selected positions are not allowed. */
    _NoImplSelPositions(0x0040_0000, false),

    /** Indicates that simple articles are not allowed. */
    _NoSimpleArticles(0x0080_0000, false),

    /** Indicates that sub-articles are allowed. */
    _SubArticleOk(0x0100_0000, false),

    /** Flag to ignore the deletability of items. */
    _IgnoreDeletability(0x0200_0000, false);


    /** The set of interactive flags. */
    public static final Flags<OperationMode> Interactive_Mask;

    /** Returns the integer equivalent of the flag.
     *  @return The abstract numeric value of the flag.
     */
    @Override public int value () {
        // This is a bit mask, not the ordinal. The bits are distinct except for _PlanningItemOk,
        // whose 0x0011_0000 is the union of _PlanningFolderOk (0x0001_0000) and _PlanningArticleOk
        // (0x0010_0000). Recalculate sits apart at 0x4000_0000.
        return m_value;
    }

    /** Returns the singleton set consisting of the flag.
     *  @return The singleton set consisting of the flag.
     */
    @Override public Flags<OperationMode> flags () {
        return m_flags;
    }

    /** Tells whether the flag results from or is relevant to user interaction.
     */
    public boolean isInteractive () {
        return m_interactive;
    }

    //----------------------------------------------------------------------------------------------

    /** Constructor for use by the constants.
     *  @param value The flag's numeric value.
     *  @param interactive Whether the flag is relevant to user interaction.
     */
    private OperationMode (int value, boolean interactive) {
        m_value = value;
        m_interactive = interactive;
        // Each constant builds its own singleton set once in the constructor, so flags() returns
        // the same instance on every call.
        m_flags = new Flags<>(this);
    }   // (int, boolean)

    /** Computes the set of interactive flags.
     *  @return The set of all flags for which {@link #isInteractive()} yields true.
     */
    private static Flags<OperationMode> computeInteractiveMask () {
        // Starts empty and adds each interactive constant. With the present table that is the
        // eight flags from AskSubPositions to ShowInfoDialogs, bits 0x0000_0001 through
        // 0x0000_0080.
        Flags<OperationMode> interactiveMask = Flags.empty();
        for (OperationMode action : values()) {
            if (action.isInteractive()) {
                interactiveMask = interactiveMask.set(action);
            }
        }
        return interactiveMask;
    }   // computeInteractiveMask

    /** The action's abstract numeric (integer) value, which is not necessarily equal to its ordinal. */
    private final int m_value;

    /** Tells whether the action corresponding to the flag results from or is relevant to user
     *  interaction. */
    private final boolean m_interactive;

    /** The set consisting of exactly one flag (<code>this</code>). */
    private final Flags<OperationMode> m_flags;

    //----------------------------------------------------------------------------------------------

    // the following mask is for interactive selection operations.
    static {
        // This runs after all enum constants have been constructed, which values() inside
        // computeInteractiveMask requires. Because of this, the mask cannot be computed from
        // within the constructor.
        Interactive_Mask = computeInteractiveMask();
    }

}   // OperationMode
