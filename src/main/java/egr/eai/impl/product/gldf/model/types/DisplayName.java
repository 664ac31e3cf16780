package egr.eai.impl.product.gldf.model.types;

/**
 * A localised text display name for a GLDF model element.
 *
 */
public final class DisplayName extends LocalizedText
{
    /**
     * ElementMetadata reads this field by reflection as the tag name.
     */
    public static final String TAG_NAME = "DisplayName";

    public DisplayName()
    {
        super();
    }
}
