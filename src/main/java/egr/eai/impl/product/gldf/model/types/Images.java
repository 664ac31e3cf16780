/*
 * Abstract base for lists of Image elements, parameterised by the concrete list type. Each entry
 * is decoded as a bracketed file definition: beginOfList, then decodeFileDefinition, then
 * endOfList. collectTraceableElements reports every image to the collector as a reference.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

import java.util.function.Supplier;

public abstract
class Images<LT extends XMLList<LT, Image>>
extends DecodableXMLList<LT, Image>
implements TraceableElement
{

    @Override
    public final
    void collectTraceableElements(final TraceableElement.Collector collector)
    {
        collector.addRefs(iterator());
    }


    @Override
    protected
    String getElementTagName()
    {
        return Image.TAG_NAME;
    }

    @Override
    protected final
    Supplier<Image> getElementConstructor()
    {
        return Image::new;
    }

    @Override
    protected
    void decodeElement(final Image elem, final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        decoder.beginOfList();
        elem.decodeFileDefinition(decoder);
        decoder.endOfList();
    }

}  // class Images
