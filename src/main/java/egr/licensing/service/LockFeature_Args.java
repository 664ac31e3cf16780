/*
 * Arguments for the feature-lock call: the base challenge plus a client id, application and vendor
 * keys, a class filter, a feature name, a version and a list of attributes. The full constructor
 * rejects nulls and copies the attributes, and the no-argument one leaves the fields for xdrDecode
 * to fill. Encoding, decoding and digesting all handle the seven fields in one fixed order, with
 * the attributes last. reset nulls every field after a failed decode.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicAttribute;
import egr.eai.types.Version;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class LockFeature_Args extends Arguments {
    private UUID m_clientId;
    private String m_appKey;
    private String m_vendorKey;
    private String m_classFilter;
    private String m_featureName;
    private Version m_version;
    /**
     * Either the shared empty list or a private copy when built by the full constructor; whatever
     * decodeAttributes returns after a decode; null after reset.
     */
    private List<LicAttribute> m_attributes;

    public LockFeature_Args() {
        super();
    }

    /**
     * Each null check throws NullArgumentException naming the argument, and the challenge is
     * checked first by the base constructor.
     */
    public LockFeature_Args(byte[] challenge, UUID clientId, String appKey, String vendorKey, String classFilter,
            String featureName, Version version, List<LicAttribute> attributes) {
        super(challenge);
        if (clientId == null) {
            throw new NullArgumentException("clientId");
        }
        if (appKey == null) {
            throw new NullArgumentException("appKey");
        }
        if (vendorKey == null) {
            throw new NullArgumentException("vendorKey");
        }
        if (classFilter == null) {
            throw new NullArgumentException("classFilter");
        }
        if (featureName == null) {
            throw new NullArgumentException("featureName");
        }
        if (version == null) {
            throw new NullArgumentException("version");
        }
        if (attributes == null) {
            throw new NullArgumentException("attributes");
        }
        m_clientId = clientId;
        m_appKey = appKey;
        m_vendorKey = vendorKey;
        m_classFilter = classFilter;
        m_featureName = featureName;
        m_version = version;
        // A copy keeps the caller's later changes out; an empty input shares the immutable empty
        // list.
        m_attributes = attributes.isEmpty() ? Collections.emptyList() : new ArrayList<>(attributes);
    }

    public UUID getClientId() {
        return m_clientId;
    }

    public String getAppKey() {
        return m_appKey;
    }

    public String getVendorKey() {
        return m_vendorKey;
    }

    public String getClassFilter() {
        return m_classFilter;
    }

    public String getFeatureName() {
        return m_featureName;
    }

    public Version getVersion() {
        return m_version;
    }

    /**
     * Same rule as LicenseFeature: an empty list is returned directly, any other as a read-only
     * view.
     */
    public List<LicAttribute> getAttributes() {
        return m_attributes.isEmpty() ? m_attributes : Collections.unmodifiableList(m_attributes);
    }

    /**
     * Called by the base class after a failed decode, so partly decoded values do not remain.
     */
    @Override
    protected void reset() {
        m_clientId = null;
        m_appKey = null;
        m_vendorKey = null;
        m_classFilter = null;
        m_featureName = null;
        m_version = null;
        m_attributes = null;
    }

    /**
     * Same order as GetFeatures_Args with the attributes added at the end; decodeArguments must
     * keep this order.
     */
    @Override
    protected void encodeArguments(XdrEncodingStream stream) throws OncRpcException, IOException {
        Utilities.encodeUUID(stream, m_clientId);
        stream.xdrEncodeString(m_appKey);
        stream.xdrEncodeString(m_vendorKey);
        stream.xdrEncodeString(m_classFilter);
        stream.xdrEncodeString(m_featureName);
        Utilities.encodeVersion(stream, m_version);
        Utilities.encodeAttributes(stream, m_attributes);
    }

    /**
     * Reads the fields back in the order encodeArguments writes them; an exception here leads the
     * base class to reset the object.
     */
    @Override
    protected void decodeArguments(XdrDecodingStream stream) throws OncRpcException, IOException {
        m_clientId = Utilities.decodeUUID(stream);
        m_appKey = stream.xdrDecodeString();
        m_vendorKey = stream.xdrDecodeString();
        m_classFilter = stream.xdrDecodeString();
        m_featureName = stream.xdrDecodeString();
        m_version = Utilities.decodeVersion(stream);
        m_attributes = Utilities.decodeAttributes(stream);
    }

    /**
     * The attributes go last in the digest, matching their position on the wire; the base class
     * has already hashed the challenge.
     */
    @Override
    protected void updateMessageDigest(MessageDigest md) {
        Utilities.mdUpdate(md, m_clientId);
        Utilities.mdUpdate(md, m_appKey);
        Utilities.mdUpdate(md, m_vendorKey);
        Utilities.mdUpdate(md, m_classFilter);
        Utilities.mdUpdate(md, m_featureName);
        Utilities.mdUpdate(md, m_version);
        Utilities.mdUpdate(md, m_attributes);
    }
}
