package egr.eai.impl.ws.basket;

import egr.eai.types.TextFormat;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
* <code>PasteContainerOptions</code> is an operation options type with options
* that are applied when pasting containers such as folders.
*/
@XmlType(name = "PasteContainerOptions")
public final class PasteContainerOptions
        extends PasteOptions
        implements BasketItemOptions
{
    /**
     * Each attribute is null when absent. The getters below treat null as false, or as an empty
     * Optional for textFormat.
     */
    @XmlAttribute
    public Boolean setArticleIds;
    
    @XmlAttribute
    public Boolean geometryIds;
    
    @XmlAttribute
    public TextFormat textFormat;
    
    @XmlAttribute
    public Boolean preservePlainText;
    
    /*! Returns whether set article identifiers are considered valid. */
    @Override
    @XmlTransient
    public boolean getSetArticleIds()
    {
        return Boolean.TRUE.equals(setArticleIds);
    }
    
    /*! Returns whether geometry identifiers are considered valid. */
    @Override
    @XmlTransient
    public boolean getGeometryIds()
    {
        return Boolean.TRUE.equals(geometryIds);
    }
    
    /*! Returns an optional, container-specific text format. */
    @Override
    @XmlTransient
    public Optional<TextFormat> getTextFormat()
    {
        return Optional.ofNullable(textFormat);
    }
    
    /*! True if the plain-text format of the pasted container must be kept. */
    @Override
    @XmlTransient
    public boolean getPreservePlainText()
    {
        return Boolean.TRUE.equals(this.preservePlainText);
    }
}
