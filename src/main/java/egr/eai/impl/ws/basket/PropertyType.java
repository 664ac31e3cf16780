package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration type that represents possible types of properties.
 */
@XmlType(name = "PropertyType")
public enum PropertyType {
    /**
     * Constant names are the XML values, so renaming one changes the wire format.
     */
    Character,
    Numeric,
    Length,
    Boolean
}
