/*
 * Reads, decodes and writes a double-valued FluxFactor element that also carries attributes. The
 * required inputPower is limited to the range 0 to 1, and flickerPstLM, stroboscopicEffectsSVM and
 * description are optional strings. The same attributes can come from a parameter decoder or from
 * XML attributes.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Optional;

/**
 * Element for FluxFactor values.
 */
public final class FluxFactor extends XMLDoubleElement {

	public static final String TAG_NAME = "FluxFactor";

	// decodable implementation

	@Override
	public void decodeData(Decoder dec) throws OFMLObjectIteratorException {
		// Values are taken from the decoder in sequence: inputPower first, then the three optional
		// strings, and then the element's own double in super.decodeData. Changing this order
		// would shift which value lands in which field.
		m_inputPower = dec.nextDouble("inputPower", 0, 1);
		m_flickerPstLM = dec.nextOptionalString();
		m_stroboscopicEffectsSVM = dec.nextOptionalString();
		m_description = dec.nextOptionalString();
		super.decodeData(dec);
	}

	// protected methods

	@Override
	protected boolean hasSimpleType() {
		// The element has attributes besides its value, so it is not reported as a simple type.
		return false;
	}

	@Override
	protected void readAttributes(GLDFReader r) throws XMLSchemaException {
		super.readAttributes(r);
		// Both this line and the decoder limit inputPower to between 0 and 1.
		m_inputPower = r.getDoubleAttribute("inputPower", 0, 1);
		m_flickerPstLM = r.getOptAttribute("flickerPstLM");
		m_stroboscopicEffectsSVM = r.getOptAttribute("stroboscopicEffectsSVM");
		m_description = r.getOptAttribute("description");
	}

	@Override
	protected void writeAttributes(GLDFWriter w) throws IOException {
		super.writeAttributes(w);
		// Optional attributes are passed to the writer as Optionals whether or not they are
		// present.
		w.writeAttribute("inputPower", m_inputPower);
		w.writeAttribute("flickerPstLM", m_flickerPstLM);
		w.writeAttribute("stroboscopicEffectsSVM", m_stroboscopicEffectsSVM);
		w.writeAttribute("description", m_description);
	}

	// private fields

	private double m_inputPower;
	private Optional<String> m_flickerPstLM = Optional.empty();
	private Optional<String> m_stroboscopicEffectsSVM = Optional.empty();
	private Optional<String> m_description = Optional.empty();

}
