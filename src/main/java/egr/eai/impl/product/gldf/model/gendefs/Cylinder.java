/*
 * Describes a cylindrical shape by a required Diameter and Height, both Dimension values.
 * decodeData and writeElements handle Diameter before Height, and readElement accepts either tag
 * in any order. findMissingElement reports the first one that is absent, after any gap the
 * superclass reports.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

@SuppressWarnings("hiding")
public final class Cylinder extends GeometryShape {
	public static final String TAG_NAME = "Cylinder"; //$NON-NLS-1$

	/**
	 * These nested classes supply the tag names this shape reads and writes; Height here is a
	 * separate type from Cuboid.Height.
	 */
	public static final class Diameter extends Dimension {public static final String TAG_NAME = "Diameter";}

	public static final class Height  extends Dimension {public static final String TAG_NAME = "Height";}

	private Diameter m_diameter;
	private Height m_height;

	@Override
	public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
		m_diameter = decoder.nextElement(Diameter::new);
		m_height = decoder.nextElement(Height::new);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("hiding")
	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// A repeated tag keeps the last value read; unknown names are handed to the superclass.
		switch (elementName) {
		case Diameter.TAG_NAME ->
			m_diameter = reader.readElement(Diameter::new);
		case Height.TAG_NAME ->
			m_height = reader.readElement(Height::new);
		default ->
			super.readElement(reader, elementName);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		writer.writeElement(m_diameter);
		writer.writeElement(m_height);
	}

	/** {@inheritDoc} */
	@Override
	protected String findMissingElement() {
		String missing = super.findMissingElement();
		if (missing != null) {
			return missing;
		}
		// With both absent the result is "Diameter", since it is tested first.
		if (m_diameter == null) {
			return Diameter.TAG_NAME;
		}
		if (m_height == null) {
			return Height.TAG_NAME;
		}
		return null;
	}
}
