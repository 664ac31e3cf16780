/*
 * Holds a range of two non-negative integers, a Lower and an Upper bound, both required. Values
 * arrive either from XML, where readElement is called once per child tag, or from a Decoder, which
 * must supply Lower before Upper. writeElements emits them in that same order. findMissingElement
 * names the first bound that is absent, after any gap the superclass reports.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class ColorTemperatureAdjustingRange extends XMLComplexElement implements DecodableElement {
	public static final String TAG_NAME = "ColorTemperatureAdjustingRange";

	private Lower m_lower;
	private Upper m_upper;

	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// Each recognised tag overwrites its field, so a second Lower replaces the first; other
		// names go to the superclass.
		switch (elementName) {
		case Lower.TAG_NAME ->
			m_lower = reader.readElement(Lower::new);
		case Upper.TAG_NAME ->
			m_upper = reader.readElement(Upper::new);
		default ->
			super.readElement(reader, elementName);
		}
	}

	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		writer.writeElement(m_lower);
		writer.writeElement(m_upper);
	}

	/** {@inheritDoc} */
	@Override
	protected String findMissingElement() {
		String missing = super.findMissingElement();
		if (missing != null) {
			return missing;
		}
		// The superclass is asked first; with both bounds absent the result is "Lower", since it
		// is tested before Upper.
		if (m_lower == null) {
			return Lower.TAG_NAME;
		}
		if (m_upper == null) {
			return Upper.TAG_NAME;
		}
		return null;
	}

	@Override
	public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
		m_lower = decoder.nextElement(Lower::new);
		m_upper = decoder.nextElement(Upper::new);
	}

	public static final class Lower extends XMLIntElement {
		public static final String TAG_NAME = "Lower";

		/**
		 * Zero is accepted and -1 rejected; Upper applies the same rule.
		 */
		@Override
		protected boolean isValidValue(final int value) {
			return value >= 0;
		}
	}

	public static final class Upper extends XMLIntElement {
		public static final String TAG_NAME = "Upper";

		@Override
		protected boolean isValidValue(final int value) {
			return value >= 0;
		}
	}
}
