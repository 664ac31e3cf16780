/*
 * Arguments for the client-id call, which carry nothing but the base challenge; every hook is
 * empty, so the wire form and the digest input are the challenge alone.
 */
package egr.licensing.service;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class GetClientId_Args extends Arguments {
    /**
     * Used before xdrDecode; the challenge stays null until decoded.
     */
    public GetClientId_Args() {
        super();
    }

    public GetClientId_Args(byte[] challenge) {
        super(challenge);
    }

    @Override
    protected void reset() {
        // Empty
    }

    @Override
    protected void encodeArguments(XdrEncodingStream stream) throws OncRpcException, IOException {
        // Empty
    }

    @Override
    protected void decodeArguments(XdrDecodingStream stream) throws OncRpcException, IOException {
        // Empty
    }

    @Override
    protected void updateMessageDigest(MessageDigest md) {
        // Empty
    }
}
