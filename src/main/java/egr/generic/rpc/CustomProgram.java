/*
 * Gives a program a name and ID with no procedures drawn from an implementor, and discards any
 * context that comes with a request.
 */
package egr.generic.rpc;

import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;

import java.util.UUID;

/**
 * Program that {@link RequestHandler#addProgram} registers by name and ID alone, without an
 * implementor to reflect procedures from. It has no request context: a context sent along with a
 * request is skipped.
 */
public final class CustomProgram extends Program
{
    CustomProgram (String name, UUID id)
    {
        super(name, id);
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
        // Null is returned either way: after a null marker that tryDecodeNull consumed, or after a
        // map that was skipped.
        return null;
    }
}
