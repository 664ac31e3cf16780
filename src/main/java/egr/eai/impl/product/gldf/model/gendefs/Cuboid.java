/*
 * Describes a box shape by three required dimensions: Width, Length and Height. decodeData pulls
 * them from the Decoder in that order, one after another, and writeElements emits them in the same
 * order, while readElement accepts the tags in any order. findMissingElement names the first of
 * them that is absent, after any gap the superclass reports.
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
public final class Cuboid extends GeometryShape {
	public static final String TAG_NAME = "Cuboid"; //$NON-NLS-1$
	
	/**
	 * Each nested dimension declares its own TAG_NAME, hiding the inherited one, which the hiding
	 * suppression above covers; these classes are distinct from Cylinder's Height.
	 */
	public static final class Width extends Dimension { public static final String TAG_NAME = "Width";}
	public static final class Length extends Dimension { public static final String TAG_NAME = "Length";}
	public static final class Height extends Dimension { public static final String TAG_NAME = "Height";}

	private Width m_width;
	private Length m_length;
	private Height m_height;

	@Override
	public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
		m_width = decoder.nextElement(Width::new);
		m_length = decoder.nextElement(Length::new);
		m_height = decoder.nextElement(Height::new);
	}

	/** {@inheritDoc} */
	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// A repeated tag overwrites the earlier value; other names go to the superclass.
		switch (elementName) {
		case Width.TAG_NAME ->
			m_width = reader.readElement(Width::new);
		case Length.TAG_NAME ->
			m_length = reader.readElement(Length::new);
		case Height.TAG_NAME ->
			m_height = reader.readElement(Height::new);
		default ->
			super.readElement(reader, elementName);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		writer.writeElement(m_width);
		writer.writeElement(m_length);
		writer.writeElement(m_height);
	}

	/** {@inheritDoc} */
	@Override
	protected String findMissingElement() {
		String missing = super.findMissingElement();
		if (missing != null) {
			return missing;
		}
		// Only the first gap is reported: with only Height present, the result is "Width".
		if (m_width == null) {
			return Width.TAG_NAME;
		}
		if (m_length == null) {
			return Length.TAG_NAME;
		}
		if (m_height == null) {
			return Height.TAG_NAME;
		}
		return null;
	}
}
