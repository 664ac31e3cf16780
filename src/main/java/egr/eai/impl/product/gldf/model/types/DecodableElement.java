package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * This interface groups some common methods for decoding GLDF elements
 * from {@code Decoder} objects.
 * <p>
 * This interface should only be implemented by {@code XMLElement} classes.
 *
 */
public interface DecodableElement
{
    /**
     * Decodes a data object for the element from the current position of another
     * OFML object iterator.
     * <p>
     * By default, the method is implemented by calling {@code beginOfList()} on
     * the iterator, then {@code decodeData} on {@code this}, and finally
     * {@code skipPastEndOfList}. Some elements override this method.
     *
     * @param iterator the iterator to decode the element data from
     * @throws OFMLObjectIteratorException if the element could not be decoded
     */
    public default void decode(Decoder iterator) throws OFMLObjectIteratorException
    {
        // decodeData runs inside the list that beginOfList opens. skipPastEndOfList then leaves
        // the iterator after that list, so the caller resumes at the next object.
        iterator.beginOfList();
        this.decodeData(iterator);
        iterator.skipPastEndOfList();
    }

    /**
     * Decodes the actual object data for the element.
     *
     * @param iterator the iterator to decode the element data from
     * @throws OFMLObjectIteratorException if the element could not be decoded
     */
    public abstract void decodeData(Decoder iterator) throws OFMLObjectIteratorException;
}
