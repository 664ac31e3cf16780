/*
 * Options for loading a session. The raw nullable fields are what gets serialized; the accessor
 * methods turn them into a plain boolean and an Optional for callers.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LoadSessionOptions")
@GDCType(extensible = false)
public final class LoadSessionOptions
{
    @XmlAttribute
    @GDCElement(id = 1)
    public @GDCNullable Boolean assignNewProjectId;

    @XmlElement
    @GDCElement(id = 2)
    public @GDCNullable String suffix;

    //========================================================================
    // Interface
    //========================================================================

    public LoadSessionOptions()
    {
    }

    public boolean assignNewProjectId()
    {
        // Returns true only for an explicit TRUE; both null and false give false.
        return Boolean.TRUE.equals(assignNewProjectId);
    }

    public Optional<String> suffix()
    {
        // An absent suffix becomes an empty Optional rather than null.
        return Optional.ofNullable(suffix);
    }
}
