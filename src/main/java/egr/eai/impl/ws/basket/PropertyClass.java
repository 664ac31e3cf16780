/*
 * A JAXB bean holding a property class name and description, both marshalled as required elements.
 * The public no-argument constructor, which JAXB needs, starts both fields as empty strings. The
 * other constructor and both setters pass every value through Strings.gEnsureNonNull before
 * storing it.
 */
package egr.eai.impl.ws.basket;

import egr.generic.Strings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyClass")
public final class PropertyClass
{
    private String m_name;
    private String m_descr;

    public PropertyClass()
    {
        m_name = "";
        m_descr = "";
    }
    public PropertyClass(String name, String description)
    {
        m_name = Strings.gEnsureNonNull(name);
        m_descr = Strings.gEnsureNonNull(description);
    }

    @XmlElement(required = true)
    public String getName()
    {
        return m_name;
    }
    public void setName(String name)
    {
        m_name = Strings.gEnsureNonNull(name);
    }

    @XmlElement(required = true)
    public String getDescription()
    {
        return m_descr;
    }
    public void setDescription(String description)
    {
        m_descr = Strings.gEnsureNonNull(description);
    }
}
