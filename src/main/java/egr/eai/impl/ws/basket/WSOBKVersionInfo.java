/*
 * Copies the vendor key, application key and version data of a VersionInfo into XML attributes,
 * with each version formatted as a string.
 */
package egr.eai.impl.ws.basket;

import static egr.generic.Strings.gEnsureNonNull;

import egr.eai.basket.VersionInfo;
import egr.eai.types.Version;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OBKVersionInfo")
public final class WSOBKVersionInfo
{
    public WSOBKVersionInfo()
    {
        vendorKey = "";
        appKey = "";
        appVersion = "";
        bskXmlVersion = "";
    }

    public WSOBKVersionInfo(VersionInfo info)
    {
        vendorKey = info.getVendorKey();
        appKey = info.getApplicationKey();
        // The required version attributes go through gEnsureNonNull because formatVersion returns
        // null for a null version. The optional basket version may stay null and is then omitted.
        appVersion = gEnsureNonNull(formatVersion(info.getApplicationVersion()));
        bskXmlVersion = gEnsureNonNull(formatVersion(info.getBasketXmlVersion()));
        bskVersion = formatVersion(info.getBasketVersion());
    }

    @XmlAttribute(required = true) public String vendorKey;
    @XmlAttribute(required = true) public String appKey;
    @XmlAttribute(required = true) public String appVersion;
    @XmlAttribute(required = true) public String bskXmlVersion;
    @XmlAttribute public String bskVersion;

    static WSOBKVersionInfo convert(VersionInfo info)
    {
        // Returns null for a missing or empty info, so the element is left out instead of carrying
        // empty keys.
        return (info == null || info.isEmpty()) ? null : new WSOBKVersionInfo(info);
    }

    private static String formatVersion(Version ver)
    {
        return ver.isNull() ? null : ver.format(4);
    }
}
