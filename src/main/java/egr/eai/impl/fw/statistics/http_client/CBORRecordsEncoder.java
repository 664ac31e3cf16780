/*
 * Encodes each event as a separate CBOR record. The encoder hands bytes to a record sink, which
 * forwards them to the message output's write method. Ending a message closes that output before
 * returning the message.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.gdr.AbstractBinaryRecordSink;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.cbor.CBOREncoder;

/**
 * Multi-CBOR encoder.
 */
final class CBORRecordsEncoder
        extends MultiRecordEncoder
{
    private final GDREncoder m_encoder;

    private final CBORRecordSink m_sink;

    /**
     * Constructor.
     * 
     * @param client HTTP client
     */
    CBORRecordsEncoder(HTTPClient client)
    {
        super(client);

        m_sink = new CBORRecordSink(output());
        m_encoder = new CBOREncoder(m_sink);
    }

    @Override
    HTTPMessage endEncodeMessage()
            throws GDREncodingException
    {
        // Closing the output first writes out any remaining data and seals the last block, so the
        // returned message is complete.
        output().close();
        return message();
    }

    @Override
    protected GDREncoder getEncoder()
    {
        return m_encoder;
    }

    @Override
    protected int getBufferedInSink()
    {
        // The record sink is expected to have passed every byte to the output already, so nothing
        // counts as buffered here.
        assert m_sink.bufferedByteCount() == 0;
        return 0;
    }

    /**
     * CBOR record sink.
     */
    private final class CBORRecordSink
            extends AbstractBinaryRecordSink
    {
        private final MessageOutput m_output;

        CBORRecordSink(MessageOutput output)
        {
            m_output = output;
        }

        @Override
        protected void writeImpl(byte[] buf, int off, int len)
        {
            // Bytes go straight to the output, which compresses or copies them into message blocks
            // as they arrive.
            m_output.write(buf, off, len);
        }
    }
}
