package egr.eai.basket;

import javax.xml.bind.annotation.XmlType;

/**
*Purpose: defines the possible product data text modes
*/
@XmlType(name="TMProductTextMode")
public enum
TMProductTextMode
{
    /**
     * Under the XML binding the constant names are the serialized values.
     */
    ProductDataText,
    UserText,
    PreferUserText,
    Omit,
	OmitRow
}//enum TMProductTextMode
