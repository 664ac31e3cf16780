/*
 * Adapts the shared message output to the CBOR encoder so that a whole message is encoded as one
 * CBOR array. Each buffer the encoder fills comes straight from the message output. That output
 * passes through a sink that supports no record marking.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.gdr.BinarySink;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.cbor.CBOREncoder;

import java.nio.ByteBuffer;

/**
 * CBOR array encoder.
 */
final class CBORArrayEncoder
        extends SingleArrayEncoder
{
    private final GDREncoder m_encoder;

    private final CBORSink m_sink;

    /**
     * Constructor.
     * 
     * @param client HTTP client
     */
    CBORArrayEncoder(HTTPClient client)
    {
        // The sink needs the output set up by the superclass constructor, and the encoder needs
        // the sink, so this order must hold.
        super(client);
        m_sink = new CBORSink(output());
        m_encoder = new CBOREncoder(m_sink);
    }

    @Override
    protected GDREncoder getEncoder()
    {
        return m_encoder;
    }

    @Override
    protected int getBufferedInSink()
    {
        // The sink keeps no bytes of its own: the encoder writes straight into buffers lent by the
        // message output.
        return 0;
    }

    /**
     * CBOR sink.
     */
    private final class CBORSink
            implements BinarySink
    {
        private final MessageOutput m_output;

        CBORSink(MessageOutput output)
        {
            m_output = output;
        }

        @Override
        public boolean supportsRecordMarking()
        {
            return false;
        }

        @Override
        public ByteBuffer beginEncoding()
        {
            return m_output.beginEncoding();
        }

        @Override
        public ByteBuffer overflow()
        {
            return m_output.overflow();
        }

        @Override
        public void endEncoding()
        {
            m_output.endEncoding();
        }

        @Override
        public void abortEncoding()
        {
            // Record marking is reported as unsupported, so aborting a partly written record
            // cannot be honoured here.
            throw new UnsupportedOperationException(
                    "sink not supporting record marking");
        }
    }
}
