package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB uses the constant names as the XML enumeration values, so renaming them changes the wire
 * format.
 */
@XmlType(name = "MoveItemsDirection")
public enum MoveItemsDirection
{
    Up,
    Down,
    
    /**
     * Increase the indentation level by one.
     */
    Indent,
    
    /**
     * Decrease the indentation level by one.
     */
    Unindent,
}
