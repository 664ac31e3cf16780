/*
 * Carries the properties of one basket item as a JAXB type. positionNumber is written as an XML
 * attribute and every other field as an element. All fields are reference types, so any field left
 * null is simply omitted from the XML.
 */
package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder has to name every element property; positionNumber is not listed because attributes
 * take no part in element order.
 */
@XmlType(name = "ItemProperties", propOrder = {
        "itemId",
        "itemType",
        "visible",
        "expanded",
        "label",
        "setArticleId",
        "tmRows",
        "tmDescription",
        "composableGeometry",
        "composableGeometries",
        "folder",
        "article",
        "setArticle",
        "textItem"
})
public final class ItemProperties
{
    @XmlAttribute
    public String positionNumber;
    
    @XmlElement
    public String itemId;

    @XmlElement
    public BasketItemType itemType;
    @XmlElement
    public Boolean visible;
    @XmlElement
    public Boolean expanded;
    @XmlElement
    public String label;
    @XmlElement
    public String setArticleId;
    @XmlElement
    public List<WSTxtMngRow> tmRows;
    @XmlElement
    public WSDisplayText tmDescription;
    @XmlElement
    public ComposableGeometryProperties composableGeometry;
    @XmlElement
    public List<ComposableGeometryProperties> composableGeometries;
    @XmlElement
    public FolderProperties folder;
    @XmlElement
    public ArticleProperties article;
    @XmlElement
    public SetArticleProperties setArticle;
    @XmlElement
    public TextItemProperties textItem;
}
