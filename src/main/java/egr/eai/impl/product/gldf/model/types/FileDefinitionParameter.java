/*
 * A parameter whose value is a file definition reference decoded from inline file data through
 * decodeFileDefinition, which creates a new file definition, instead of from an ID through
 * decodeData.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public final class FileDefinitionParameter<TargetT extends ParameterizedElement, ParamT extends FileDefinitionReference<?>>
    extends GenericParameter<TargetT, ParamT>
{
    public FileDefinitionParameter(String name, Supplier<ParamT> factory,
        BiConsumer<TargetT, ParamT> setter)
    {
        super(name, factory, setter);
    }

    @Override
    protected void decode(ParamT elem, Decoder decoder) throws OFMLObjectIteratorException
    {
        elem.decodeFileDefinition(decoder);
    }
}
