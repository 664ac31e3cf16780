/*
 * Result of the feature-query call: on success it holds a list of license features. Encoding
 * writes the list size and then each feature, decoding reads the count, rejects a negative one and
 * decodes that many features, and the digest hashes the size and then each feature. reset drops
 * the list.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class GetFeatures_Result extends Result {
    private List<LicenseFeature> m_features;

    public GetFeatures_Result() {
        super();
    }

    public GetFeatures_Result(RuntimeException runtimeException) {
        super(runtimeException);
    }

    /**
     * Rejects a null list and any null element; the list itself is kept by reference, so later
     * changes by the caller show through.
     */
    public GetFeatures_Result(List<LicenseFeature> features) {
        if (features == null) {
            throw new NullArgumentException("features");
        }
        for (LicenseFeature feature : features) {
            if (feature == null) {
                throw new NullArgumentException("features[]");
            }
        }
        m_features = features;
    }

    /**
     * Read-only view over the stored list; this assumes the list was set by the list constructor
     * or by a decode.
     */
    public List<LicenseFeature> getFeatures() {
        return Collections.unmodifiableList(m_features);
    }

    public void rethrow() throws LicenseManagerCommunicationException{
        rethrowRuntimeException();
    }

    @Override
    protected void reset() {
        m_features = null;
    }

    @Override
    protected void encodeSuccessResult(XdrEncodingStream stream) throws OncRpcException, IOException {
        // Count prefix, so the decoder knows how many features follow.
        stream.xdrEncodeInt(m_features.size());
        for (LicenseFeature feature : m_features) {
            feature.xdrEncode(stream);
        }
    }

    @Override
    protected void decodeSuccessResult(XdrDecodingStream stream) throws OncRpcException, IOException {
        int size = stream.xdrDecodeInt();
        // A negative count, for example -1, is rejected before allocating; zero gives an empty
        // list.
        if (size < 0) {
            throw new OncRpcException(2, "invalid feature count");
        }
        m_features = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            LicenseFeature item = new LicenseFeature();
            item.xdrDecode(stream);
            m_features.add(item);
        }
    }

    @Override
    protected void updateMessageDigest(MessageDigest md) {
        // The size is hashed first, so lists that split the same feature data differently give
        // different input.
        Utilities.mdUpdate(md, m_features.size());
        for (LicenseFeature feature : m_features) {
            Utilities.mdUpdate(md, feature);
        }
    }
}
