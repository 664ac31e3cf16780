/*
 * Represents the list of median useful life values as a "MedianUsefulLifeTimes" element whose
 * children are MedianUsefulLife entries, tagged and constructed through that class.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class MedianUsefulLifeTimes
    extends DecodableXMLList< MedianUsefulLifeTimes, MedianUsefulLife >
{
    public static final String TAG_NAME = "MedianUsefulLifeTimes";




    /** {@inheritDoc} */
    @Override
    protected String getElementTagName() {
        return MedianUsefulLife.TAG_NAME;
    }

    /** {@inheritDoc} */
    @Override
    protected Supplier< MedianUsefulLife > getElementConstructor() {
        return MedianUsefulLife::new;
    }

}
