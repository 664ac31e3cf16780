package egr.generic.rpc;

import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;

/**
 * Procedure call that decodes its input and may encode a reply.
 */
@FunctionalInterface
public interface ProcedureCall
{
    /**
     * Performs the call.
     *
     * @param transp  transport the call came in over
     */
    void invoke (Transport transp)
            throws GDRDecodingException, GDREncodingException;
}
