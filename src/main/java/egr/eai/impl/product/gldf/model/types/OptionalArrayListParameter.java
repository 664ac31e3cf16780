/*
 * Parameter that decodes a run of elements into an ArrayList and passes it to a setter as an
 * Optional. Each element is made by the factory and decodes itself from the shared decoder until
 * the list ends. apply always returns true.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public
class OptionalArrayListParameter<TargetT extends ParameterizedElement, ElemT extends DecodableElement>
extends Parameter<TargetT>
{

    private final Supplier<ElemT> m_elemFactory;
    private final BiConsumer<TargetT, Optional<ArrayList<ElemT>>> m_setter;


    public
    OptionalArrayListParameter(final String name, final Supplier<ElemT> elemFactory,
                               final BiConsumer<TargetT, Optional<ArrayList<ElemT>>> setter)
    {
        super(name);

        m_elemFactory = elemFactory;
        m_setter = setter;
    }


    @Override
    public
    boolean apply(final TargetT target, final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        final ArrayList<ElemT> list;

        // An immediately ended list gives Optional.empty, not an empty ArrayList, so the setter
        // sees the value as absent rather than as zero elements. Otherwise at least one element is
        // decoded; for example, three encoded elements give a list of size 3.
        if (!decoder.atEndOfList())
        {
            list = new ArrayList<>();
            for (;;)
            {
                final ElemT elem = m_elemFactory.get();

                elem.decode(decoder);

                list.add(elem);

                if (decoder.atEndOfList()) break;
            }
        }
        else
        {
            list = null;
        }

        m_setter.accept(target, Optional.ofNullable(list));

        return true;
    }

}  // class OptionalArrayListParameter
