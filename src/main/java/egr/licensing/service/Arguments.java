/*
 * Base for the argument objects of the remote calls: it holds a challenge byte array that
 * subclasses extend with their own fields. xdrEncode writes the challenge and then the subclass
 * fields, and xdrDecode reads them back in the same order. initMessageDigest feeds the challenge
 * and then the subclass fields into a digest. Subclasses supply four hooks, for encoding,
 * decoding, digesting and clearing their fields, and the base class calls them after handling the
 * challenge.
 */
package egr.licensing.service;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public abstract class Arguments implements XdrAble {
    /**
     * Null after the no-argument constructor or after a failed decode; otherwise the array passed
     * in or decoded, stored without copying.
     */
    private byte[] m_challenge;

    /**
     * Leaves the challenge null, so the object is meant to be filled by xdrDecode.
     */
    protected Arguments() {
        // Empty
    }

    protected Arguments(byte[] challenge) {
        if (challenge == null) {
            throw new NullArgumentException("challenge");
        }
        m_challenge = challenge;
    }

    /**
     * Resets the digest first so that no earlier input leaks in, then hashes the challenge ahead
     * of the subclass fields; reordering these calls changes the resulting hash.
     */
    public final void initMessageDigest(MessageDigest md) {
        md.reset();
        md.update(m_challenge);
        updateMessageDigest(md);
    }

    /**
     * Challenge first, then subclass fields; each subclass's decodeArguments must read its fields
     * in exactly the order encodeArguments writes them, or decoding misaligns.
     */
    public final void xdrEncode(XdrEncodingStream stream) throws OncRpcException, IOException {
        stream.xdrEncodeDynamicOpaque(m_challenge);
        encodeArguments(stream);
    }

    public final void xdrDecode(XdrDecodingStream stream) throws OncRpcException, IOException {
        // Whether decoding succeeded; on failure the object is reset so it can be reused
        boolean maintainState = false;
        try {
            m_challenge = stream.xdrDecodeDynamicOpaque();
            decodeArguments(stream);
            maintainState = true;
        } finally {
            // Reset everything if something failed
            if (!maintainState) {
                doReset();
            }
        }
    }

    protected abstract void reset();

    protected abstract void encodeArguments(XdrEncodingStream stream) throws OncRpcException, IOException;

    protected abstract void decodeArguments(XdrDecodingStream stream) throws OncRpcException, IOException;

    protected abstract void updateMessageDigest(MessageDigest md);

    /**
     * Clears the base field and then lets the subclass clear its own, so a failed decode leaves no
     * half-read values behind.
     */
    private void doReset() {
        m_challenge = null;
        reset();
    }
}
