package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
* <code>PasteContainerResult</code> is a return type of the <em>pasteContainer
* </em> operation, which holds the generated items of the pasted folder.
*/
@XmlType(name = "PasteContainerResult")
public final class PasteContainerResult
{
    /*! New basket items. */
    @XmlElement(nillable = false)
    public final List<BasketItem> items;

    /**
     * The lists are stored as passed, not copied, so the caller must not modify them afterwards.
     */
    @XmlElement(nillable = false)
    public final List<String> originalItemIds;

    @XmlElement(nillable = false)
    public final List<String> itemGeometries;

    /**
     * Required, so sceneGeometry should be non-null when the result is marshalled.
     */
    @XmlElement(required = true)
    public final String sceneGeometry;

    /**
     * Constructor.
     */
    PasteContainerResult(
            List<BasketItem> items,
            List<String> originalItemIds,
            List<String> itemGeometries,
            String sceneGeometry)
    {
        this.items = items;
        this.originalItemIds = originalItemIds;
        this.itemGeometries = itemGeometries;
        this.sceneGeometry = sceneGeometry;
    }
}
