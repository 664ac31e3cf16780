package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Flags for getting the object path of an item.
 */
public enum GetObjectPathFlag implements Flag<GetObjectPathFlag> {
    // ========== Enum values ==========

    /** Lock the object. */
    Lock,
    /** Migrate the object if it needs to be migrated. */
    Migrate,
    /** Do not instantiate the object if it has not yet been instantiated. */
    DontInstantiate;

    // ========== Static fields ==========

    /** No flags set. */
    public static Flags<GetObjectPathFlag> EMPTY = Flags.empty();

    // ========== Object fields ==========

    /** Enum value. */
    private final int m_value = 1 << ordinal();

    /** Flags object for this enum object. */
    private final Flags<GetObjectPathFlag> m_flags = new Flags<>(this);

    // ========== Public object methods ==========

    /**
     * Get the enum value.
     * @return Enum value.
     */
    @Override
    public int value() {
        // Bits follow declaration order: Lock is 1, Migrate is 2 and DontInstantiate is 4.
        // Reordering the constants changes what an int mask means.
        return m_value;
    }

    /**
     * Get the Flags object for this enum object.
     * @return Flags object.
     */
    @Override
    public Flags<GetObjectPathFlag> flags() {
        // Each call returns the same object, created once per constant.
        return m_flags;
    }
}
