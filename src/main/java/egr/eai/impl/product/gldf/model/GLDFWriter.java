/*
 * Writes GLDF elements and attributes through an IXMLWriter. Elements write themselves:
 * writeElement calls the element's write method with this writer, and that method calls back into
 * the attribute and element methods here. The Optional overloads write nothing when the value is
 * empty. startElement and endElement must be paired by the caller.
 */
package egr.eai.impl.product.gldf.model;

import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

public final class GLDFWriter
{
	private final IXMLWriter m_xmlWriter;

	public GLDFWriter(IXMLWriter xmlWriter)
	{
		if (xmlWriter == null)
			throw new NullArgumentException("xmlWriter");

		m_xmlWriter = xmlWriter;
	}

	public void writeAttribute(String name, String value)
		throws IOException
	{
		m_xmlWriter.attribute(name, value);
	}

	public void writeAttribute(String name, int value)
		throws IOException
	{
		m_xmlWriter.attribute(name, value);
	}

	public void writeAttribute(String name, double value)
		throws IOException
	{
		// Doubles are encoded by XMLDoubleElement rather than by the writer's own conversion, the
		// counterpart of XMLDoubleElement.decode used when reading.
		m_xmlWriter.attribute(name, XMLDoubleElement.encode(value));
	}

	public void writeAttribute(String name, Enum<?> value)
		throws IOException
	{
		// Uses toString, not name(), so an enum that overrides toString is written with that text.
		m_xmlWriter.attribute(name, value.toString());
	}

	public void writeAttribute(String name, LanguageTag value)
		throws IOException
	{
		m_xmlWriter.attribute(name, value.toString());
	}

	public void writeAttribute(String name, OptionalInt value)
		throws IOException
	{
		// An empty OptionalInt writes no attribute at all, rather than an empty one.
		if (value.isPresent())
			writeAttribute(name, value.getAsInt());
	}

	public void writeAttribute(String name, Optional<String> value)
		throws IOException
	{
		if (value.isPresent())
			writeAttribute(name, value.get());
	}

	public <T> void writeAttribute(String name, Optional<T> value,
		Function<T, String> formatter)
		throws IOException
	{
		if (value.isPresent())
			writeAttribute(name, formatter.apply(value.get()));
	}

	public void writeIdAttribute(String id)
		throws IOException
	{
		writeAttribute("id", id);
	}

	public void writeElement(XMLElement elem)
		throws IOException
	{
		// The element writes itself through this writer, so nesting follows the element tree.
		elem.write(this);
	}

	public void writeElement(Optional<? extends XMLElement> elem)
		throws IOException
	{
		if (elem.isPresent())
			writeElement(elem.get());
	}

	public void writeElementList(List<? extends XMLElement> elems)
		throws IOException
	{
		for (XMLElement elem: elems)
			writeElement(elem);
	}

	public void writeElementList(Optional<? extends List<? extends XMLElement>> elems)
		throws IOException
	{
		if (elems.isPresent())
			writeElementList(elems.get());
	}

	public void startElement(String tag, boolean singleLine)
		throws IOException
	{
		// The boolean picks the IXMLWriter layout for this element; the matching endElement closes
		// it.
		ElementFormat fmt = singleLine
			? ElementFormat.SingleLine : ElementFormat.MultiLine;
		m_xmlWriter.startElement(tag, fmt);
	}

	public void endElement()
		throws IOException
	{
		m_xmlWriter.endElement();
	}

	public void characterContent(String value)
		throws IOException
	{
		m_xmlWriter.characters(value);
	}
}
