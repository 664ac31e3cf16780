/*
 * The document's Root element, holding one Header, one GeneralDefinitions and one
 * ProductDefinitions. Reading dispatches on the child tag name and passes unknown tags to the
 * superclass. Writing adds the schema-instance namespace and schema location attributes and emits
 * the three children in a fixed order. collectTraceableElements passes only the header and product
 * definitions on to the collector.
 */
package egr.eai.impl.product.gldf.model;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinitions;
import egr.eai.impl.product.gldf.model.header.Header;
import egr.eai.impl.product.gldf.model.proddefs.ProductDefinitions;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class Root
extends XMLComplexElement
implements TraceableElement
{
	public static final String TAG_NAME = "Root";

	/**
	 * Each child stays null until its tag has been read; findMissingElement reports the first one
	 * left null.
	 */
	private Header m_header;
	private GeneralDefinitions m_generalDefinitions;
	private ProductDefinitions m_productDefinitions;

	public Header getHeader()
	{
		return m_header;
	}

	@Override
	public void collectTraceableElements(Collector coll)
	{
		coll.addChild(m_header);
		coll.addChild(m_productDefinitions);
	}

	public GeneralDefinitions getGeneralDefinitions()
	{
		return m_generalDefinitions;
	}

	public ProductDefinitions getProductDefinitions()
	{
		return m_productDefinitions;
	}

	@Override
	protected void readElement(GLDFReader rdr, String tagName)
		throws XMLStreamException, XMLSchemaException
	{
		switch (tagName) {
			// A repeated tag replaces the earlier value, so the last occurrence is kept.
			case "Header" -> m_header =
				rdr.readElement(Header::new);
			case "GeneralDefinitions" -> m_generalDefinitions =
				rdr.readElement(GeneralDefinitions::new);
			case "ProductDefinitions" -> m_productDefinitions =
				rdr.readElement(ProductDefinitions::new);
			default -> super.readElement(rdr, tagName);
		}
	}

	@Override
	protected void writeAttributes(GLDFWriter writer)
		throws IOException
	{
		// Superclass attributes come first, then the namespace declaration and schema location,
		// both written as plain attributes.
		super.writeAttributes(writer);

		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:noNamespaceSchemaLocation",
			"https://gldf.io/xsd/gldf/1.0.0-rc.3/gldf.xsd");
	}

	@Override
	protected void writeElements(GLDFWriter writer)
		throws IOException
	{
		// The order is always Header, GeneralDefinitions, ProductDefinitions, whatever order the
		// children were read in.
		writer.writeElement(m_header);
		writer.writeElement(m_generalDefinitions);
		writer.writeElement(m_productDefinitions);
	}

	@Override
	protected String findMissingElement()
	{
		// Superclass checks run first. A null result means nothing is missing; otherwise the
		// returned tag is the first missing child in document order.
		String result = super.findMissingElement();
		if (result != null)
			return result;
		if (m_header == null)
			return "Header";
		if (m_generalDefinitions == null)
			return "GeneralDefinitions";
		if (m_productDefinitions == null)
			return "ProductDefinitions";
		return null;
	}
}
