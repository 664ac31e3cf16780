/*
 * Base for parameters whose value is a single decodable element: apply builds one from the
 * factory, decodes it and hands it to set.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.function.Supplier;

public abstract class GenericParameterBase<TargetT extends ParameterizedElement,
    ParamT extends DecodableElement> extends Parameter<TargetT>
{
    private final Supplier<ParamT> m_factory;

    protected GenericParameterBase(String name, Supplier<ParamT> factory)
    {
        super(name);
        m_factory = factory;
    }

    /**
     * If decoding throws, set is never called and the target is left as it was; otherwise apply
     * reports success.
     */
    @Override
    public final boolean apply(TargetT target, Decoder decoder) throws OFMLObjectIteratorException
    {
        set(target, decode(decoder));
        return true;
    }

    protected ParamT decode(Decoder decoder) throws OFMLObjectIteratorException
    {
        ParamT elem = m_factory.get();
        this.decode(elem, decoder);
        return elem;
    }

    protected void decode(ParamT elem, Decoder decoder) throws OFMLObjectIteratorException
    {
        // decodeData reads the element's fields in place, without the beginOfList and
        // skipPastEndOfList wrapping of DecodableElement.decode.
        elem.decodeData(decoder);
    }

    protected abstract void set(TargetT target, ParamT value);
}
