package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

/**
 * List of Flux values, each stated for a duration in hours.
 */
public final class DurationTimeAndFlux extends DecodableXMLList<DurationTimeAndFlux, Flux>
{
    public static final String TAG_NAME = "DurationTimeAndFlux";

    /**
     * Every item is a Flux element, and each Flux carries its own hours attribute.
     */
    @Override
    protected String getElementTagName()
    {
        return Flux.TAG_NAME;
    }
    @Override
    protected Supplier<Flux> getElementConstructor()
    {
        return Flux::new;
    }
}
