/*
 * Base for the per-format encoders. Each instance owns one new HTTPMessage and the MessageOutput
 * that fills it, both built from the client's options when the encoder is constructed. Callers run
 * beginEncodeMessage, then any number of encodeEvent calls, then endEncodeMessage to get the
 * finished message. The encoder keeps its own expiry, based on maxEventDelay, separate from the
 * message's expiry, which is based on maxMessageAge. Both are counted from the same instant.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.eai.fw.statistics.StatsEvent;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;

import java.time.Instant;

abstract
class MessageEncoder
{
    protected
    MessageEncoder(HTTPClient client)
    {
        final var options = client.getOptions();
        final var now = Instant.now();

        m_message = new HTTPMessage(options, now);
        // must init 'm_message' before 'm_output' because the latter is allocated on
        // the former.
        m_output = client.newMessageOutput(m_message);
        // With the default one-hour maxEventDelay, the encoder expires an hour after construction,
        // while its message lasts for maxMessageAge from that same moment.
        m_expires = now.plus(options.maxEventDelay);
    }

    final Instant
    getExpirationTime()
        { return m_expires; }

    final boolean
    isExpired()
        { return Instant.now().isAfter(m_expires); }

    abstract void
    beginEncodeMessage()
        throws GDREncodingException;

    abstract HTTPMessage
    endEncodeMessage()
        throws GDREncodingException;

    abstract void
    encodeEvent(Datatype<StatsEvent> evtCls, StatsEvent evt)
        throws GDREncodingException;

    final int
    estimatedSize()
    {
        // The size estimate combines the bytes already held by the output with whatever the
        // concrete sink still buffers as characters.
        return m_output.getEstimatedSize(getBufferedInSink());
    }

    protected final HTTPMessage
    message()
        { return m_message; }

    protected final MessageOutput
    output()
        { return m_output; }

    protected abstract GDREncoder
    getEncoder();

    protected abstract int
    getBufferedInSink();

    private final HTTPMessage m_message;
    private final MessageOutput m_output;
    private final Instant m_expires;
}
