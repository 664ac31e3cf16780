package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.ObjectDisposedException;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface of B-Items.
 */
public interface IBasketItem extends ITextManagerData {
    /**
     * Declares ObjectDisposedException, so callers that keep an item reference must handle the
     * case where the owning basket can no longer be reached.
     */
    IBasket getBasket() throws ObjectDisposedException;
    BItemId getItemId();
    /**
     * Parent in the B-Item tree. getChildren returns the level below it, so these two together
     * walk the tree in both directions.
     */
    IBasketItem getFather();
    List<? extends IBasketItem> getChildren();

    /**
     * Gets the visibility of the B-Item within a view configuration.
     */
    boolean isVisibleItem(IBasketViewConfig viewConfig) throws InconsistentStateException;

    /**
     * Gets the expanded state of the B-Item within a view configuration.
     */
    boolean isExpandedItem(IBasketViewConfig viewConfig) throws InconsistentStateException;

    ItemType getItemType();
    /**
     * Resolves the label for the given language list. The overload without arguments returns the
     * per-language map as stored on the item.
     */
    PMLText getLabel(LanguageList language);
    PMLTextMap getLabel();     // local label without translation
    /**
     * The create flag decides whether an element for this name is created when none exists.
     * Callers passing false must handle the case where none is found.
     */
    Element getAppData(String name, boolean create);

    /**
     * Sets a field value.
     *
     * @param columnId ID of field (column) that should be set.
     * @param data New value of field
     * @param appendMode Whether data should be appended to existing text
     * @throws ArgumentException if column is not valid or an empty text is set
     * @throws ReadOnlyException if column is read only
     */
    void setField(ColumnId columnId, String data, boolean appendMode) throws ArgumentException, ReadOnlyException;

    /**
     * Gets a field value.
     *
     * @param columnId ID of field that is requested
     * @throws ArgumentException if column is not valid
     */
    String getField(ColumnId columnId, Flags<GetFieldFlag> flags) throws ArgumentException;

    /**
     * Sets the URL of an image for the B-Item.
     *
     * @param key Key of the image
     * @param uri URL of the image
     * @throws ArgumentException if the key is invalid.
     */
    void setImage(String key, URI uri) throws ArgumentException;

    /**
     * Gets the URL of an image for the B-Item.
     *
     * @param key Key of the image
     * @return location URL
     * @throws ArgumentException if the key is invalid.
     */
    URI getImage(String key) throws ArgumentException;

    /**
     * Gets a map of all specified images for the B-Item.
     *
     * @return Map of all images the B-Item has. The entry key is the image key.
     */
    Map<String, URI> getImages();

    /**
     * Resets all specified images for the B-Item.
     */
    void resetImages();

    /**
     * Notifies all basket views of a change to this B-Item.
     *
     * @param updateHints Flags that give some hints about what exactly has changed.
     */
    void notifyUpdate(Flags<UpdateFlag> updateHints);

    /**
     * Checks whether this B-Item is part of a Set-Article.
     */
    boolean isSetArticlePart() throws InconsistentStateException;

    /**
     * Gets the ID of the Set-Article this B-Item is a part of.
     * Must only be called if isSetArticlePart() returns true.
     */
    BItemId getSetArticleId() throws InconsistentStateException;
}
