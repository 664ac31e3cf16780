/*
 * Binds a package dependency, made of a package id and a version, to XML.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.dsr.Dependency;
import egr.eai.types.Version;
import egr.eai.util.PackageId;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PackageDependency")
public class WSPackageDependency
{
    @XmlAttribute(required = true)
    public PackageId packageId;

    @XmlAttribute(required = true)
    public Version version;

    /**
     * JAXB needs this constructor to create instances when reading XML.
     */
    public WSPackageDependency ()
    {
    }

    WSPackageDependency (Dependency correspondingDependency)
    {
        // Both values are copied as is; nothing here checks that they are non-null, though both
        // attributes are required.
        this.packageId = correspondingDependency.packageId;
        this.version = correspondingDependency.version;
    }
}
