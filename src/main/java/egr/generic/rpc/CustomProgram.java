package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;

import java.util.UUID;

/**
 * Program whose procedures are given as call objects instead of being reflected from an annotated
 * interface. It has no request context: a context sent along with a request is skipped.
 */
public final class CustomProgram extends Program
{
    CustomProgram (String name, UUID id)
    {
        super(name, id);
    }


    /**
     * Adds a procedure that is answered with a reply.
     *
     * @return  false if a procedure with the same name or ID already exists
     */
    public boolean addProcedure (String name, int id, ProcedureCall call)
    {
        if (name == null)
            throw new NullArgumentException("name");
        if (call == null)
            throw new NullArgumentException("call");

        return addCall(new CallEntry(false, name, id)
                       {
                           @Override
                           void invoke (Transport transp) throws GDRDecodingException, GDREncodingException
                           {
                               call.invoke(transp);
                           }
                       });
    }


    /**
     * Adds a one-way procedure, for which no reply is sent.
     *
     * @return  false if a procedure with the same name or ID already exists
     */
    public boolean addOneWayProcedure (String name, int id, OneWayCall call)
    {
        if (name == null)
            throw new NullArgumentException("name");
        if (call == null)
            throw new NullArgumentException("call");

        return addCall(new CallEntry(true, name, id)
                       {
                           @Override
                           void invoke (Transport transp) throws GDRDecodingException
                           {
                               call.invoke(transp);
                           }
                       });
    }


    @Override
    protected RPCContext decodeContextData (Transport transp, GDRDecoder dec) throws GDRDecodingException
    {
        // The map is skipped so the decoder stays aligned for the arguments.
        if (!dec.tryDecodeNull())
        {
            dec.beginOfMap();
            dec.skipToEndOfMap();
        }
        return null;
    }
}
