package egr.eai.impl.ws.basket;

/**
 * <code>PropValueOptions</code> is a fragment of the <em>common options</em>,
 * which collects options relevant to property value querying.
 */
interface PropValueOptions
{
    /**
     * Determines whether high-resolution icons are used.
     */
    public boolean highResPropValueIcons();
    
    /**
     * Determines whether filenames of images associated with property values
     * are included in the web service result.
     */
    public boolean fetchPropValueImages();
    
    /**
     * Determines whether {@link PropertyType#Boolean} shall serve as hint, or
     * {@link PropertyType#Numeric} is requested always.
     */
    public boolean isBooleanPropTypeEnabled();
}
