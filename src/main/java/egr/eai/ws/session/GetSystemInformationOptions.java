/*
 * Request options choosing which parts of the system information to return. Each flag is a
 * nullable Boolean, so "not given" (null) stays distinct from false.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetSystemInformationOptions")
@GDCType(extensible = false)
public final class GetSystemInformationOptions
{
    /**
     * How null is treated compared with false is up to the code that reads these options.
     */
    @XmlAttribute
    @GDCElement(id = 1)
    public @GDCNullable Boolean operatingSystem;

    @XmlAttribute
    @GDCElement(id = 2)
    public @GDCNullable Boolean runtime;

    @XmlAttribute
    @GDCElement(id = 3)
    public @GDCNullable Boolean memory;

    @XmlAttribute
    @GDCElement(id = 4)
    public @GDCNullable Boolean application;

    @XmlAttribute
    @GDCElement(id = 5)
    public @GDCNullable Boolean server;

    //========================================================================
    // Interface
    //========================================================================

    public GetSystemInformationOptions()
    {
    }
}
