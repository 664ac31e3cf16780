package egr.eai.basket;

/**
 * CPHF_SUMMARIZE is bit 0, so it can be combined with other flag bits by OR.
 */
public final class Constants
{
    /**
     * Flag value: summarize.
     */
    public static final int CPHF_SUMMARIZE = 0x0001;

    /**
     * Construction of this class is not permitted.
     */
    private Constants()
    {
        // There's nothing here.
    }
}
