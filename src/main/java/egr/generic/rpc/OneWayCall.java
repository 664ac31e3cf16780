package egr.generic.rpc;

import egr.generic.gdr.GDRDecodingException;

/**
 * One-way procedure call, i.e. one for which no reply is sent back.
 */
@FunctionalInterface
public interface OneWayCall
{
    /**
     * Performs the call.
     *
     * @param transp  transport the call came in over
     */
    void invoke (Transport transp) throws GDRDecodingException;
}
