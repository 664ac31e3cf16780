package egr.eai.gf;

import egr.eai.fw.Event;

/**
 * Event which is fired, if the GF context is closed unintentionally.
 * 
 */
public final class UnexpectedGFContextDisposalEvent extends Event {
    private static final long serialVersionUID = 6980387794660768972L;

    private final String m_contextId;

    /**
     * The id is stored as given and returned unchanged by getContextId.
     */
    public UnexpectedGFContextDisposalEvent(String contextId) {
        m_contextId = contextId;
    } /* UnexpectedGFContextDisposalEvent() */

    /**
     * Gets the id of the context, which was closed unintentionally.
     * 
     * @return The context id.
     */
    public String getContextId() {
        return m_contextId;
    } /* getContextId() */

} /* class UnexpectedGFContextDisposalEvent */
