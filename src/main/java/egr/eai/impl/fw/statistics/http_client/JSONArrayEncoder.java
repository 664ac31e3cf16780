/*
 * Encodes all of a message's events as elements of a single JSON array. It relies on
 * SingleArrayEncoder for opening and closing the array. A JSONEncoder writes into a text sink, and
 * the sink passes each flushed character chunk to the MessageOutput, which turns it into message
 * bytes. The sink's count of characters it still holds feeds the size estimate.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.gdr.AbstractTextSink;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.json.JSONEncoder;

import java.nio.CharBuffer;

final
class JSONArrayEncoder
extends SingleArrayEncoder
{
    JSONArrayEncoder(HTTPClient client)
    {
        super(client);

        // output() is already available here because the MessageEncoder constructor creates it
        // before this line runs.
        m_sink = new JSONSink(output());
        m_encoder = new JSONEncoder(m_sink);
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
    class JSONSink
    extends AbstractTextSink
    {
        JSONSink(MessageOutput msgOut)
        {
            super(512);
            m_output = msgOut;
        }

        @Override
        protected void
        flushImpl(CharBuffer out, boolean dispose)
        {
            // Each flush is forwarded unchanged, and the dispose flag tells the output whether
            // this is the last chunk.
            m_output.flushCharBuffer(out, dispose);
        }

        private final MessageOutput m_output;
    }

    private final JSONSink m_sink;
    private final GDREncoder m_encoder;
}
