/*
 * Forwards every IXMLWriter call unchanged to a wrapped writer that is fixed at construction, so a
 * subclass can override only the calls it needs and keep the state of its own document around
 * them. The wrapped writer produces all output and enforces any rules about the order of calls;
 * this base class keeps nothing besides the reference to it. A subclass that overrides a call must
 * still pass it on through super, or that call never reaches the output.
 */
package egr.eai.util.xml;

import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * The base of the helpers that write a document through an {@link IXMLWriter}: every write is
 * handed on to that writer, and a subclass adds the state of its document.
 */
public abstract class AbstractXMLWriter implements IXMLWriter
{
    /**
     * Every method below writes only through this writer; it is never null and never replaced.
     */
    private final IXMLWriter m_writer;

    protected AbstractXMLWriter(IXMLWriter writer)
    {
        // Rejecting null here makes a missing writer fail at construction rather than at the first
        // forwarded call.
        if (writer == null)
            throw new NullArgumentException("writer");
        m_writer = writer;
    }

    @Override
    public void startElement(String name, ElementFormat format) throws IOException
    {
        m_writer.startElement(name, format);
    }

    @Override
    public void endElement() throws IOException
    {
        m_writer.endElement();
    }

    @Override
    public void attribute(String name, String value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void attribute(String name, boolean value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void attribute(String name, int value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void attribute(String name, double value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void attribute(String name, Decimal<?> value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void attribute(String name, BigDecimal value) throws IOException
    {
        m_writer.attribute(name, value);
    }

    @Override
    public void characters(String text) throws IOException
    {
        m_writer.characters(text);
    }

    @Override
    public void characters(char[] chars, int offset, int length) throws IOException
    {
        m_writer.characters(chars, offset, length);
    }

    @Override
    public void startCDATA() throws IOException
    {
        m_writer.startCDATA();
    }

    @Override
    public void endCDATA() throws IOException
    {
        m_writer.endCDATA();
    }

    @Override
    public void flush() throws IOException
    {
        m_writer.flush();
    }
}
