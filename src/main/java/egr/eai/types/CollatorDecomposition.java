/*
 * Lists collator decomposition modes, each with a fixed int code 0 to 2 returned by getValue,
 * under an XML type name.
 */
package egr.eai.types;

import javax.xml.bind.annotation.XmlType;

@XmlType (name = "CollatorDecomposition")
public enum CollatorDecomposition
{
    None        (0),
    Canonical   (1),
    Full        (2),
    ;

    private final int m_value;

    private CollatorDecomposition (int v)
    {
        m_value = v;
    }

    public int getValue ()                  { return m_value;           }
}
