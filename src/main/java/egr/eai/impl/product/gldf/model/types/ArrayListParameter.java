/*
 * Decodes a run of elements from the current list in the object stream into a new ArrayList and
 * hands it to a setter on the target, rejecting the list if it holds more than a configured number
 * of elements.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class ArrayListParameter<TargetT extends ParameterizedElement, ElemT extends DecodableElement>
    extends Parameter<TargetT>
{
    private final Supplier<ElemT> m_elemFactory;
    private final int m_maxSize;
    private final BiConsumer<TargetT, ArrayList<ElemT>> m_setter;

    public ArrayListParameter(String name, Supplier<ElemT> elemFactory,
            BiConsumer<TargetT, ArrayList<ElemT>> setter)
    {
        // Integer.MAX_VALUE leaves the size effectively unbounded.
        this(name, elemFactory, Integer.MAX_VALUE, setter);
    }

    public ArrayListParameter(String name, Supplier<ElemT> elemFactory, int maxSize,
            BiConsumer<TargetT, ArrayList<ElemT>> setter)
    {
        super(name);
        m_elemFactory = elemFactory;
        m_maxSize = maxSize;
        m_setter = setter;
    }

    @Override
    public boolean apply(TargetT target, Decoder decoder) throws OFMLObjectIteratorException
    {
        var list = new ArrayList<ElemT>();
        // The end is checked only after each element, so at least one element is always decoded.
        do
        {
            var elem = m_elemFactory.get();
            elem.decode(decoder);
            list.add(elem);
        }
        while (!decoder.atEndOfList());

        // The limit is checked only after the whole list is consumed; with maxSize 3 and five
        // elements, all five are decoded and then OutOfRange is thrown without calling the setter.
        if (list.size() > m_maxSize)
            throw new OFMLObjectIteratorException.OutOfRange("list.size()");

        m_setter.accept(target, list);
        return true;
    }
}
