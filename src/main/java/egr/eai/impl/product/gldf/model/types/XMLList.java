package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.stream.XMLStreamException;

///////////////////////////////////////////////////////////////////
/// Implements a list of similar child elements.
///////////////////////////////////////////////////////////////////

public abstract class XMLList<ListT extends XMLList<ListT, ElemT>,
                              ElemT extends XMLElement>
    extends XMLComplexElement
    implements Iterable<ElemT>, SequenceElement
{
    /**
     * The list iterator works directly on the backing list, so 'set', 'add' or 'remove' through it
     * change this element.
     */
    @Override
    public ListIterator<ElemT> iterator()
    {
        // Return a list iterator of the elements instead of a plain 'Iterator'.
        return m_elements.listIterator();
    }

    @Override
    public final boolean isValid()
    {
        // An empty list is considered invalid.
        return hasContent();
    }

    public Stream<ElemT> stream()
    {
        return StreamSupport.stream(spliterator(), false);
    }

    public boolean hasContent()
    {
        return !m_elements.isEmpty();
    }

    public final int getElementCount()
    {
        return m_elements.size();
    }

    public final ElemT getElement(int idx)
    {
        return m_elements.get(idx);
    }

    public final void addElement(ElemT elem)
    {
        // Nulls are rejected, so the list never holds null elements through this method.
        if (elem == null)
            throw new NullArgumentException("elem");
        m_elements.add(elem);
    }

    protected abstract String getElementTagName();
    protected abstract Supplier<ElemT> getElementConstructor();

    /**
     * An element whose tag does not belong to the list goes to the base class, so other child
     * elements are still handled.
     */
    @Override
    protected final void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException
    {
        // Only add the element to the list if it belongs there.
        var elem = readListElement(reader, name);
        if (elem != null)
            m_elements.add(elem);
        // Else pass the element to the base class for generic handling.
        else
            super.readElement(reader, name);
    }

    @Override
    protected final void writeElements(GLDFWriter writer) throws IOException
    {
        writer.writeElementList(m_elements);
    }

    /**
     * The base class's missing elements are reported first. An empty list then reports the list
     * element's tag as missing.
     */
    @Override
    protected String findMissingElement()
    {
        var name = super.findMissingElement();
        // Check elements, which belong to the base class first.
        if (name != null)
            return name;

        // An empty list is considered an invalid list.
        if (m_elements.isEmpty())
            name = getElementTagName();
        return name;
    }

    /**
     * Returns null for a foreign tag, which tells 'readElement' to delegate. Subclasses may
     * override this to accept further tags.
     */
    protected ElemT readListElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException
    {
        if (name.equals(getElementTagName()))
            return reader.readElement(getElementConstructor());
        else
            return null;
    }

    /**
     * Truncates or pads the list to 'count' elements. For example, size 5 and count 3 give diff 2,
     * which removes indices 3 and 4. Size 2 and count 5 give diff -3, which appends three
     * elements, each made by applying 'expander' to the same original last element. Padding an
     * empty list throws, because it has no last element.
     */
    protected final void adjustElementCount(int count, UnaryOperator<ElemT> expander)
    {
        // Calculate the difference between the current element count and the
        // desired size of the list.
        var diff = m_elements.size() - count;

        // If the list is too large, truncate the list to the desired size.
        if (diff > 0)
            m_elements.subList(count, count + diff).clear();

        // Pad the list to the desired size, if it too small.
        else if (diff < 0)
        {
            // Obtain the last element of the list, which is used as the template
            // for the new elements.
            var lastElem = m_elements.getLast();

            // diff will increase each time until it becomes zero.
            do
                m_elements.add(expander.apply(lastElem));
            while (++diff < 0);
        }
    }

    ////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////

    private final ArrayList<ElemT> m_elements = new ArrayList<>();
}
