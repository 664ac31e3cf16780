package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.function.Supplier;

/**
 * An abstract base class for typed lists.
 *
 * @param <ListT> the actual list type
 * @param <ElemT> the type of the list elements
 */
public abstract class DecodableXMLList<ListT extends XMLList<ListT, ElemT>,
    ElemT extends XMLElement & DecodableElement>
    extends XMLList<ListT, ElemT> implements DecodableElement
{
    /**
     * Final, so subclasses change how each element is read through decodeElement, not here.
     */
    @Override
    public final void decodeData(Decoder decoder) throws OFMLObjectIteratorException
    {
        Supplier<ElemT> constructor = this.getElementConstructor();
        // Like ArrayListParameter, this always decodes at least one element before checking for
        // the end.
        do
        {
            ElemT e = constructor.get();
            this.decodeElement(e, decoder);
            this.addElement(e);
        }
        while (!decoder.atEndOfList());
    }

    protected void decodeElement(ElemT elem, Decoder decoder) throws OFMLObjectIteratorException
    {
        elem.decode(decoder);
    }
}
