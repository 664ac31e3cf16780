/*
 * Names the three tile sizes of an inventory tile view, each paired with the lowercase OFML symbol
 * name that ofmlName returns.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * The size of the tiles of an inventory shown as a tile view.
 * In OFML each constant is the symbol named by {@link #ofmlName()}.
 */
@XmlType(name="OAPTileSize")
public enum TileSize
{
    Small("small"),
    Medium("medium"),
    Large("large");

    private final String m_ofmlName;

    private TileSize(String ofmlName)
    {
        m_ofmlName = ofmlName;
    }

    public String ofmlName()
    {
        return m_ofmlName;
    }
}
