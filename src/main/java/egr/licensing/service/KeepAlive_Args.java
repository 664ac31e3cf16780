/*
 * Arguments for the keep-alive call: the base challenge plus a client UUID. The UUID is encoded,
 * decoded and hashed after the challenge, and reset clears it.
 */
package egr.licensing.service;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class KeepAlive_Args extends Arguments {
    private UUID m_clientId;

    public KeepAlive_Args() {
        super();
    }

    /**
     * The challenge is checked by the base constructor first, then the client id.
     */
    public KeepAlive_Args(byte[] challenge, UUID clientId) {
        super(challenge);
        if (clientId == null) {
            throw new NullArgumentException("clientId");
        }
        m_clientId = clientId;
    }

    /**
     * Null before a decode and after a failed one.
     */
    public UUID getClientId() {
        return m_clientId;
    }

    @Override
    protected void reset() {
        m_clientId = null;
    }

    /**
     * Only the UUID follows the challenge, and decodeArguments reads it back in the same position.
     */
    @Override
    protected void encodeArguments(XdrEncodingStream stream) throws OncRpcException, IOException {
        Utilities.encodeUUID(stream, m_clientId);
    }

    @Override
    protected void decodeArguments(XdrDecodingStream stream) throws OncRpcException, IOException {
        m_clientId = Utilities.decodeUUID(stream);
    }

    @Override
    protected void updateMessageDigest(MessageDigest md) {
        Utilities.mdUpdate(md, m_clientId);
    }
}
