package egr.eai.fapi;

import egr.eai.fw.Event;

/**
 * Indicates that an FApiShell was abnormally terminated by a fault in the native code or an external
 * action.
 *
 */
public final class AbnormalFApiShellTerminationEvent extends Event
{
    /** Typical. */
    private static final long serialVersionUID = 3307046033317589861L;

    /**
     * Transient, so the shell is not written with the event and getFApiShell() returns null after
     * deserialization.
     */
    private final transient IFApiShell m_fapiShell;

    /**
     * Ctor.
     *
     * @param fapiShell The affected FApiShell instance
     */
    public AbnormalFApiShellTerminationEvent(final IFApiShell fapiShell)
    {
        m_fapiShell = fapiShell;
    }

    /**
     * @return The affected FApiShell instance
     */
    public IFApiShell getFApiShell()
    {
        return m_fapiShell;
    }

}
