/*
 * Names the three symbol sizes of an interactor, each paired with the lowercase OFML symbol name
 * that ofmlName returns.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * The size of an interactor's symbols.
 * In OFML each constant is the symbol named by {@link #ofmlName()}.
 */
@XmlType(name="OAPSymbolSize")
public enum SymbolSize
{
    Small("small"),
    Medium("medium"),
    Large("large");

    private final String m_ofmlName;

    private SymbolSize(String ofmlName)
    {
        m_ofmlName = ofmlName;
    }

    public String ofmlName()
    {
        return m_ofmlName;
    }
}
