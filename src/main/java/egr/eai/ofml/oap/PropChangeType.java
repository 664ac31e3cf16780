/*
 * Kinds of property change a PropChangeAction holds in its type field.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="OAPPropChangeType")
public enum PropChangeType
{
    Value,
    Visibility,
    Editability
}
