package egr.eai.basket;

import javax.xml.bind.annotation.XmlType;

/**
*Purpose: all text list column identifiers
*/
@XmlType(name="TMColumnId")
public enum
TMColumnId
{
    /**
     * Undefined is ordinal 0; the XML binding uses these names as the values.
     */
    Undefined,    
    Identifier, 
    Name,
    Language,
    Text,
    Visible
}
