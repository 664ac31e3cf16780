/*
 * Optional parameter whose value is a file definition reference. It inherits the optional handling
 * of OptionalGenericParameter and changes only how a present value is decoded: decode(param,
 * decoder) is overridden to call decodeFileDefinition on the reference.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public final
class OptionalFileDefinitionParameter<TargetT extends ParameterizedElement,
                                      ParamT extends FileDefinitionReference<?>>
extends OptionalGenericParameter<TargetT, ParamT>
{

    public
    OptionalFileDefinitionParameter(final String                            name,
                                    final Supplier<ParamT>                  paramFactory,
                                    final BiConsumer<TargetT, Optional<ParamT>> setter)
    {
        super(name, paramFactory, setter);
    }

    @Override
    protected
    void decode(final ParamT param, final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        param.decodeFileDefinition(decoder);
    }

}  // class OptionalFileDefinitionParameter
