/*
 * A parameter that decodes a fresh element and passes it to a setter function supplied at
 * construction; the sealed permits clause allows FileDefinitionParameter as its only subclass.
 */
package egr.eai.impl.product.gldf.model.types;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public sealed class GenericParameter<TargetT extends ParameterizedElement,
    ParamT extends DecodableElement> extends GenericParameterBase<TargetT, ParamT>
    permits FileDefinitionParameter
{
    private final BiConsumer<TargetT, ParamT> m_setter;

    public GenericParameter(String name, Supplier<ParamT> factory,
        BiConsumer<TargetT, ParamT> setter)
    {
        super(name, factory);
        m_setter = setter;
    }

    @Override
    protected void set(TargetT target, ParamT value)
    {
        m_setter.accept(target, value);
    }
}
