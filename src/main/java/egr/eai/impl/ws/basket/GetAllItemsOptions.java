/*
 * Request options for fetching all basket items, read as XML attributes. Attributes left out stay
 * null, and the getters read a null flag as false and an absent text format as an empty Optional.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.TextFormat;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetAllItemsOptions")
public final class GetAllItemsOptions extends ItemSelectionOptions implements BasketItemOptions {
    @XmlAttribute
    public Boolean setArticleIds;

    @XmlAttribute
    public Boolean geometryIds;

    @XmlAttribute
    public Boolean positionNumbers;

    @XmlAttribute
    public Boolean basketItems;

    @XmlAttribute
    public TextFormat textFormat;

    @XmlAttribute
    public Boolean preservePlainText;

    //------------------------------------------------------------------------------------------------------------------
    @Override
    @XmlTransient
    public boolean getSetArticleIds() {
        // Only an explicit true enables the option; null and false both give false.
        return Boolean.TRUE.equals(setArticleIds);
    }

    @Override
    @XmlTransient
    public boolean getGeometryIds() {
        return Boolean.TRUE.equals(geometryIds);
    }

    @Override
    @XmlTransient
    public Optional<TextFormat> getTextFormat() {
        return Optional.ofNullable(textFormat);
    }

    @Override
    @XmlTransient
    public boolean getPreservePlainText() {
        return Boolean.TRUE.equals(preservePlainText);
    }
}
