/*
 * Options for importing a file, holding a single nullable flag.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ImportFileOptions")
@GDCType(extensible = false)
public final class ImportFileOptions
{
    /**
     * Null means not specified, which is distinct from an explicit false.
     */
    @XmlElement
    @GDCElement(id = 1)
    public @GDCNullable Boolean deleteAfterImport;

    //========================================================================
    // Interface
    //========================================================================

    public ImportFileOptions()
    {
    }
}
