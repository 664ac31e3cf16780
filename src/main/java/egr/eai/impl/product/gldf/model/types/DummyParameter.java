/*
 * A parameter that consumes and discards whatever remains of the current list in the object
 * stream, always reporting success without touching the target.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * An ignored parameter.
 */
public final class DummyParameter<TargetT extends ParameterizedElement> extends Parameter<TargetT>
{
    public DummyParameter(String name)
    {
        super(name);
    }

    @Override
    public boolean apply(ParameterizedElement target, Decoder decoder) throws OFMLObjectIteratorException
    {
        decoder.skipToEndOfList();
        return true;
    }
}
