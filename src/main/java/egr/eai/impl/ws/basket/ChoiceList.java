/*
 * JAXB-bound value type for a property choice list: it holds a property class, a property name and
 * the values to choose from, and its setters replace null input with an empty string or empty
 * array.
 */
package egr.eai.impl.ws.basket;

import egr.generic.Strings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ChoiceList")
public final class ChoiceList {
    private String m_propClass = "";
    private String m_propName = "";
    private PropertyValue[] m_values = new PropertyValue[0];

    @XmlElement(required=true)
    public String getPropClass() {
        return m_propClass;
    }
    public void setPropClass(String propClass) {
        m_propClass = Strings.gEnsureNonNull(propClass);
    }

    @XmlElement(required=true)
    public String getPropName() {
        return m_propName;
    }
    public void setPropName(String propName) {
        m_propName = Strings.gEnsureNonNull(propName);
    }

    @XmlElement(nillable=false)
    public PropertyValue[] getValues() {
        return m_values;
    }
    public void setValues(PropertyValue[] values) {
        // A null array becomes an empty one, so getValues never returns null.
        m_values = values != null ? values : new PropertyValue[0];
    }
}
