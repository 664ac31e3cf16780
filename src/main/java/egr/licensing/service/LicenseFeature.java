/*
 * A license feature that can be sent over XDR: its name, a from-version and a version, an optional
 * expiration date, a license count, a list of attributes and a license class. Instances are built
 * from values, copied from another ILicenseFeature, or created empty and filled by xdrDecode. The
 * expiration date goes on the wire as a presence flag followed by year, month and day. A bad
 * decoded date is reported as an OncRpcException.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.types.Version;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public final class LicenseFeature implements XdrAble, ILicenseFeature {
    private String m_name;
    private Version m_fromVersion;
    private Version m_version;
    private DateTime m_expirationDate;
    private int m_numLicenses;
    private List<LicAttribute> m_attributes;
    private String m_licenseClass;

    /**
     * Every field starts non-null except the expiration date, so a fresh instance can be encoded,
     * and decoding overwrites every field.
     */
    public LicenseFeature() {
        m_name = "";
        m_fromVersion = Version.NULL;
        m_version = Version.NULL;
        m_numLicenses = 0;
        m_attributes = Collections.emptyList();
        m_licenseClass = "";
    }

    /**
     * The expiration date may be null to mean no expiry; numLicenses is not range-checked.
     */
    public LicenseFeature(String name, Version fromVersion, Version version, DateTime expirationDate, int numLicenses,
            List<LicAttribute> attributes, String licenseClass) {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        if (fromVersion == null) {
            throw new NullArgumentException("version");
        }
        if (version == null) {
            throw new NullArgumentException("version");
        }
        if (attributes == null) {
            throw new NullArgumentException("attributes");
        }
        if (licenseClass == null) {
            throw new NullArgumentException("licenseClass");
        }
        m_name = name;
        m_fromVersion = fromVersion;
        m_version = version;
        m_expirationDate = expirationDate;
        m_numLicenses = numLicenses;
        // Copies a non-empty list so that later changes by the caller do not reach this object; an
        // empty one is swapped for the shared immutable empty list.
        m_attributes = attributes.isEmpty() ? Collections.emptyList() : new ArrayList<>(attributes);
        m_licenseClass = licenseClass;
    }

    /**
     * Copies through the value constructor, so the same null checks and the attribute copy apply
     * to the source's values.
     */
    public LicenseFeature(ILicenseFeature source) {
        this(source.getName(), source.getFromVersion(), source.getVersion(), source.getExpirationDate(),
                source.getNumLicenses(), source.getAttributes(), source.getLicenseClass());
    }

    public void xdrEncode(XdrEncodingStream stream) throws OncRpcException, IOException {
        stream.xdrEncodeString(m_name);

        Utilities.encodeVersion(stream, m_fromVersion);
        Utilities.encodeVersion(stream, m_version);

        // A false flag alone means no date; otherwise the flag is followed by a short year and
        // byte month and day, and the year cast keeps only the low 16 bits.
        if (m_expirationDate == null) {
            stream.xdrEncodeBoolean(false);
        } else {
            stream.xdrEncodeBoolean(true);
            stream.xdrEncodeShort((short) m_expirationDate.getYear());
            stream.xdrEncodeByte((byte) m_expirationDate.getMonth());
            stream.xdrEncodeByte((byte) m_expirationDate.getDay());
        }

        stream.xdrEncodeInt(m_numLicenses);
        Utilities.encodeAttributes(stream, m_attributes);
        stream.xdrEncodeString(m_licenseClass);
    }

    public void xdrDecode(XdrDecodingStream stream) throws OncRpcException, IOException {
        m_name = stream.xdrDecodeString();

        m_fromVersion = Utilities.decodeVersion(stream);
        m_version = Utilities.decodeVersion(stream);

        // Mirrors the encoding: a false flag leaves the date null without reading anything more.
        if (!stream.xdrDecodeBoolean()) {
            m_expirationDate = null;
        } else {
            short year = stream.xdrDecodeShort();
            byte month = stream.xdrDecodeByte();
            byte day = stream.xdrDecodeByte();
            // A DateTime rejected with IllegalArgumentException becomes an OncRpcException, so
            // callers see one exception type for bad wire data.
            try {
                m_expirationDate = new DateTime(year, month, day);
            } catch (IllegalArgumentException expiredDate) {
                throw new OncRpcException(2, "invalid expiration date");
            }
        }

        // Read as sent, with no range check.
        m_numLicenses = stream.xdrDecodeInt();

        m_attributes = Utilities.decodeAttributes(stream);
        m_licenseClass = stream.xdrDecodeString();
    }

    @Override public String getName() {
        return m_name;
    }

    @Override public Version getFromVersion() {
        return m_fromVersion;
    }

    @Override public Version getVersion() {
        return m_version;
    }

    @Override public DateTime getExpirationDate() {
        return m_expirationDate;
    }

    @Override public int getNumLicenses() {
        return m_numLicenses;
    }

    /**
     * An empty list is returned as is, since it is already immutable; otherwise callers get a
     * read-only view.
     */
    @Override public List<LicAttribute> getAttributes() {
        return m_attributes.isEmpty() ? m_attributes : Collections.unmodifiableList(m_attributes);
    }

    @Override public String getLicenseClass() {
        return m_licenseClass;
    }
}
