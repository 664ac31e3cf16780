/*
 * Represents the markets list as a "Markets" element whose entries are "Region" children built
 * through Region's no-argument constructor.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class Markets
    extends DecodableXMLList< Markets, Region >
{
    public static final String TAG_NAME = "Markets";


    /** {@inheritDoc} */
    @Override
    protected String getElementTagName() {
        return "Region";
    }

    /** {@inheritDoc} */
    @Override
    protected Supplier< Region > getElementConstructor() {
        return Region::new;
    }
}
