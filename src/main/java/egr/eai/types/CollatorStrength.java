/*
 * Lists collator strengths, each with a fixed int code 0 to 3 returned by getValue, under an XML
 * type name.
 */
package egr.eai.types;

import javax.xml.bind.annotation.XmlType;

@XmlType (name = "CollatorStrength")
public enum CollatorStrength
{
    Primary         (0),
    Secondary       (1),
    Tertiary        (2),
    Identical       (3),
    ;

    private final int m_value;

    private CollatorStrength (int v)
    {
        m_value = v;
    }

    public int getValue ()                  { return m_value;           }
}
