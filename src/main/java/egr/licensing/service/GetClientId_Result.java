/*
 * Result of the client-id call: on success it holds a client UUID and a login challenge. Encoding
 * writes the UUID and then the challenge as variable-length opaque data, decoding reads them in
 * that order, and the digest hashes them in the same order. reset clears both fields so the object
 * is empty again.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class GetClientId_Result extends Result {
    private UUID m_clientId;
    private byte[] m_loginChallenge;

    public GetClientId_Result() {
        super();
    }

    public GetClientId_Result(RuntimeException runtimeException) {
        super(runtimeException);
    }

    /**
     * Both parts of the pair are required; a null pair, client id or challenge throws before any
     * field is set.
     */
    public GetClientId_Result(Pair<UUID, byte[]> res) {
        if (res == null) {
            throw new NullArgumentException("res");
        }
        UUID first = res.getFirst();
        byte[] second = res.getSecond();
        if (first == null) {
            throw new NullArgumentException("res.clientId");
        }
        if (second == null) {
            throw new NullArgumentException("res.loginChallenge");
        }
        // The challenge array is stored as given, not copied.
        m_clientId = first;
        m_loginChallenge = second;
    }

    public UUID getClientId() {
        return m_clientId;
    }

    public byte[] getLoginChallenge() {
        return m_loginChallenge;
    }

    public void rethrow() throws LicenseManagerCommunicationException{
        rethrowRuntimeException();
    }

    @Override
    protected void reset() {
        m_clientId = null;
        m_loginChallenge = null;
    }

    @Override
    protected void encodeSuccessResult(XdrEncodingStream stream) throws OncRpcException, IOException {
        Utilities.encodeUUID(stream, m_clientId);
        stream.xdrEncodeDynamicOpaque(m_loginChallenge);
    }

    @Override
    protected void decodeSuccessResult(XdrDecodingStream stream) throws OncRpcException, IOException {
        m_clientId = Utilities.decodeUUID(stream);
        m_loginChallenge = stream.xdrDecodeDynamicOpaque();
    }

    @Override
    protected void updateMessageDigest(MessageDigest md) {
        // Same field order as the encoding: UUID, then the raw challenge bytes.
        Utilities.mdUpdate(md, m_clientId);
        md.update(m_loginChallenge);
    }
}
