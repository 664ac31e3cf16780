/*
 * A JAXB bean pairing a pricing procedure name, written as an attribute, with its display name,
 * written as an element. The public no-argument constructor starts both as empty strings, and the
 * setters pass incoming values through Strings.gEnsureNonNull. The package constructor stores its
 * arguments unchanged.
 */
package egr.eai.impl.ws.basket;

import egr.generic.Strings;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PricingProcedureDescription")
public final class PricingProcedureDescription
{
    private String m_name;
    private String m_displayName;

    public PricingProcedureDescription()
    {
        m_name = "";
        m_displayName = "";
    }

    PricingProcedureDescription(String name, String displayName)
    {
        m_name = name;
        m_displayName = displayName;
    }

    @XmlAttribute(required = true)
    public String getName()
    {
        return m_name;
    }
    public void setName(String name)
    {
        m_name = Strings.gEnsureNonNull(name);
    }

    @XmlElement(required = true)
    public String getDisplayName()
    {
        return m_displayName;
    }
    public void setDisplayName(String displayName)
    {
        m_displayName = Strings.gEnsureNonNull(displayName);
    }
}
