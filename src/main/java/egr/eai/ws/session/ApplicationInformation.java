/*
 * Serializable description of the running application: name, key, version and vendor key. It is
 * filled from an IApplication or left empty by the no-argument constructor for deserialization.
 * For XML, appName is an element and the other three are attributes.
 */
package egr.eai.ws.session;

import egr.eai.fw.IApplication;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ApplicationInformation")
@GDCType(extensible = false)
public final class ApplicationInformation
{
    @XmlElement(required = true)
    @GDCElement(id = 1)
    public String appName;

    @XmlAttribute(required = true)
    @GDCElement(id = 2)
    public String appKey;

    @XmlAttribute(required = true)
    @GDCElement(id = 3)
    public String appVersion;

    @XmlAttribute(required = true)
    @GDCElement(id = 4)
    public String vendorKey;

    public ApplicationInformation()
    {
    }

    public ApplicationInformation(IApplication app)
    {
        // app must be non-null, and the version is stored through its toString.
        this.appName = app.getApplicationName();
        this.appKey = app.getApplicationKey();
        this.appVersion = app.getVersion().toString();
        this.vendorKey = app.getVendorKey();
    }
}
