package egr.eai.fapi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 *
 * <p>Specifies the file format of an EGM file.</p>
 * 
 */
public enum EGMFormat implements Flag<EGMFormat>
{
    /** Binary.    */
    Binary(1),
    /** Verbose */
    Verbose(2),
    /** Single precision real values. */
    SinglePrec(4);
    
    /** All marker flags not set. */
    public static final Flags<EGMFormat> TEXT = Flags.<EGMFormat>empty();
    
    /** {@code Binary} flag set. */
    public static final Flags<EGMFormat> BINARY = Binary.flags();

    /** {@code Verbose} flag set. */
    public static final Flags<EGMFormat> VERBOSE = Verbose.flags();

    /** {@code SinglePrec} flag set. */
    public static final Flags<EGMFormat> SINGLE_PREC = SinglePrec.flags();

    /**
     * The values are distinct single bits (1, 2, 4), so any combination stays unambiguous; a new
     * constant would take 8.
     */
    private final int m_value;
    private final Flags<EGMFormat> m_flags;
    
    
    private EGMFormat(final int value)
    {
        m_value = value;
        // Enum constants are built before the static fields, so BINARY, VERBOSE and SINGLE_PREC
        // see this set already filled in; flags() returns the same instance each time.
        m_flags = new Flags<EGMFormat>(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int value()
    {
        return m_value;
    }    
        
    /**
     * {@inheritDoc}
     */
    @Override
    public Flags<EGMFormat> flags()
    {
        return m_flags;
    }
}
