/*
 * Identifies a masked catalog in XML output by module key and optional version.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.dsr.MaskedCatalog;
import egr.eai.types.Version;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MaskedCatalog")
public final class WSMaskedCatalog
{
    @XmlAttribute(required = true)
    public String moduleKey;

    @XmlAttribute
    public Version version;

    public WSMaskedCatalog ()
    {
    }

    WSMaskedCatalog (MaskedCatalog catalog)
    {
        moduleKey = catalog.getModuleKey ();
        Version version_ = catalog.getVersion ();
        // A null version is stored as null, so the optional attribute is left out of the XML.
        version = version_.isNull () ? null : version_;
    }
}
