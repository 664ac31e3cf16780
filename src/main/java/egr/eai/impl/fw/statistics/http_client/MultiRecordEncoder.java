/*
 * Base for formats where every event is a standalone record. Starting a message does nothing, and
 * each encodeEvent runs a complete beginEncoding, encode, endEncoding cycle on the subclass's
 * encoder before counting the event on the message. Subclasses supply the encoder and any closing
 * step in endEncodeMessage.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.eai.fw.statistics.StatsEvent;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;

abstract
class MultiRecordEncoder
extends MessageEncoder
{
    protected
    MultiRecordEncoder(HTTPClient client)
    {
        super(client);
    }

    @Override
    final void
    beginEncodeMessage()
        throws GDREncodingException
    {
    }

    @Override
    final void
    encodeEvent(Datatype<StatsEvent> evtCls, StatsEvent evt)
        throws GDREncodingException
    {
        final var encoder = getEncoder();

        encoder.beginEncoding();
        evtCls.encode(encoder, evt);
        encoder.endEncoding();

        message().incrementEventCount();
    }
}
