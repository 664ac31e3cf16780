/*
 * Parameter whose value may be absent. decode returns null when the decoder is already at the end
 * of the list, and set wraps the result in an Optional for the setter. The class is sealed, and
 * OptionalFileDefinitionParameter is its only permitted subclass.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public sealed
class OptionalGenericParameter<TargetT extends ParameterizedElement,
                               ParamT extends DecodableElement>
extends GenericParameterBase<TargetT, ParamT>
permits OptionalFileDefinitionParameter
{

    private final BiConsumer<TargetT, Optional<ParamT>> m_setter;


    public
    OptionalGenericParameter(final String                           name,
                             final Supplier<ParamT>                 paramFactory,
                             final BiConsumer<TargetT, Optional<ParamT>> setter)
    {
        super(name, paramFactory);

        m_setter = setter;
    }


    @Override
    protected
    ParamT decode(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        // When this check is true the base decode is skipped, so nothing is read for an empty
        // parameter. The null returned here becomes Optional.empty in set.
        if (decoder.atEndOfList()) return null;

        return super.decode(decoder);
    }

    @Override
    protected
    void set(final TargetT element, final ParamT param)
    {
        m_setter.accept(element, Optional.ofNullable(param));
    }

}  // class OptionalGenericParameter
