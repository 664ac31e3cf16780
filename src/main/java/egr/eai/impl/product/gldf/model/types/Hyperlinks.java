/*
 * A decodable list of Hyperlink elements. It gives the base list class the Hyperlink tag name and
 * a constructor for new entries.
 */
package egr.eai.impl.product.gldf.model.types;

import java.util.function.Supplier;

public
final class Hyperlinks
extends DecodableXMLList<Hyperlinks, Hyperlink>
{

    public static final String TAG_NAME = "Hyperlinks";


    /**
     * @inheritDoc
     */
    @Override
    protected
    String getElementTagName()
    {
        return Hyperlink.TAG_NAME;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected
    Supplier<Hyperlink> getElementConstructor()
    {
        return Hyperlink::new;
    }

}
