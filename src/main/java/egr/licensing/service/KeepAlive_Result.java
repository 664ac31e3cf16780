/*
 * Result of the keep-alive call, which carries no payload on success. Every hook is empty, so only
 * what the base Result class handles is encoded, decoded or hashed.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class KeepAlive_Result extends Result {
    public KeepAlive_Result() {
        super();
    }

    public KeepAlive_Result(RuntimeException runtimeException) {
        super(runtimeException);
    }

    /**
     * Delegates to the inherited rethrowRuntimeException.
     */
    public void rethrow() throws LicenseManagerCommunicationException{
        rethrowRuntimeException();
    }

    @Override
    protected void reset() {
        // Empty
    }

    @Override
    protected void encodeSuccessResult(XdrEncodingStream stream) throws OncRpcException, IOException {
        // Empty
    }

    @Override
    protected void decodeSuccessResult(XdrDecodingStream stream) throws OncRpcException, IOException {
        // Empty
    }

    @Override
    protected void updateMessageDigest(MessageDigest md) {
        // Empty
    }
}
