/*
 * Encodes each event as its own JSON record through a JSON-lines sink. MultiRecordEncoder runs a
 * full encode cycle per event, so nothing needs to happen at the start of a message. At the end,
 * the sink is told that input is over before the message is handed back. Flushed characters go to
 * the MessageOutput, and the characters still held in the sink count toward the size estimate.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.gdr.AbstractJSONLinesSink;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.json.JSONEncoder;

import java.nio.CharBuffer;

final
class JSONLinesEncoder
extends MultiRecordEncoder
{
    JSONLinesEncoder(HTTPClient client)
    {
        super(client);

        m_sink = new JSONLinesSink(output());
        m_encoder = new JSONEncoder(m_sink);
    }

    @Override
    HTTPMessage
    endEncodeMessage()
        throws GDREncodingException
    {
        // The sink can still hold characters that have not reached the MessageOutput (see
        // bufferedCharCount), so it is ended before the message is returned.
        m_sink.endOfInput();
        return message();
    }

    @Override
    protected GDREncoder
    getEncoder()
    {
        return m_encoder;
    }

    @Override
    protected int
    getBufferedInSink()
    {
        return m_sink.bufferedCharCount();
    }

    protected final
    class JSONLinesSink
    extends AbstractJSONLinesSink
    {
        JSONLinesSink(MessageOutput msgOut)
        {
            super(512);
            m_output = msgOut;
        }

        @Override
        protected void
        flushImpl(CharBuffer out, boolean dispose)
        {
            // Same forwarding as the array encoder's sink: the characters and the dispose flag go
            // straight to the message output.
            m_output.flushCharBuffer(out, dispose);
        }

        private final MessageOutput m_output;
    }

    private final JSONLinesSink m_sink;
    private final GDREncoder m_encoder;
}
