/*
 * Base for formats where the whole message is one array. beginEncodeMessage opens a single
 * encoding and an array, each event becomes an element of that array, and endEncodeMessage closes
 * the array and the encoding in that order before returning the message. beginEncodeMessage must
 * therefore run before the first encodeEvent.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.eai.fw.statistics.StatsEvent;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;

abstract
class SingleArrayEncoder
extends MessageEncoder
{
    protected
    SingleArrayEncoder(HTTPClient client)
    {
        super(client);
    }

    @Override
    final void
    beginEncodeMessage()
        throws GDREncodingException
    {
        final var encoder = getEncoder();

        encoder.beginEncoding();
        encoder.beginOfArray();
    }

    @Override
    HTTPMessage
    endEncodeMessage()
        throws GDREncodingException
    {
        final var encoder = getEncoder();

        encoder.endOfArray();
        encoder.endEncoding();

        return message();
    }

    @Override
    final void
    encodeEvent(Datatype<StatsEvent> evtCls, StatsEvent evt)
        throws GDREncodingException
    {
        // There is no per-event begin or end here, unlike MultiRecordEncoder; the event is written
        // straight into the open array.
        evtCls.encode(getEncoder(), evt);
        message().incrementEventCount();
    }
}
