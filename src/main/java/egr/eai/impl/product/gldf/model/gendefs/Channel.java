/*
 * Models one light channel as an XML element with a color type attribute, a display name, spectrum
 * and photometry references, a rated luminous flux and optional color information. Reading handles
 * the attribute first in readAttributes, then readElement routes each child tag into its field.
 * Writing emits the attribute and then the children in a fixed order. findMissingElement reports
 * the first required child still unset, and the two references are handed to a traceable-element
 * collector so links to spectra and photometries can be followed.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DisplayName;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Implementation of Channel xml-tag.
 *
 */
public final class Channel extends XMLComplexElement implements TraceableElement {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "Channel";
    private Type m_type;
    private DisplayName m_displayName;
    private SpectrumReference m_spectrumReference;
    private PhotometryReference m_photometryReference;
    private RatedLuminousFlux m_ratedLuminousFlux;
    /**
     * Starts empty rather than null so writeElements can always pass it on; it stays empty unless
     * a ColorInformation tag is read.
     */
    private Optional<ColorInformation> m_colorInformation = Optional.empty();

    /**
     * adds the SPD-reference and the Photometry-reference to the collector.
     */
    @Override
    public void collectTraceableElements(final TraceableElement.Collector collector) {
        collector.addRef(m_spectrumReference);
        collector.addRef(m_photometryReference);
    }

    @Override
    protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
        super.readAttributes(reader);
        // The attribute text goes through Type.decode, so it must match a constant name exactly:
        // "CoolWhite" decodes, while "coolwhite" throws IllegalArgumentException.
        m_type = reader.getAttribute("type", Type::decode);
    }

    @Override
    protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
        // Each known child overwrites its field, so if a tag repeats, the last one read wins;
        // unknown tags fall through to the superclass.
        switch (elementName) {
            case "DisplayName":
                m_displayName = reader.readElement(DisplayName::new);
                break;
            case "SpectrumReference":
                m_spectrumReference = reader.readElement(SpectrumReference::new);
                break;
            case "PhotometryReference":
                m_photometryReference = reader.readElement(PhotometryReference::new);
                break;
            case "RatedLuminousFlux":
                m_ratedLuminousFlux = reader.readElement(RatedLuminousFlux::new);
                break;
            case ColorInformation.TAG_NAME:
                m_colorInformation = reader.readOptElement(ColorInformation::new);
                break;
            default:
                super.readElement(reader, elementName);
                break;
        }
    }

    @Override
    protected void writeAttributes(GLDFWriter writer) throws IOException {
        super.writeAttributes(writer);
        writer.writeAttribute("type", m_type);
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Children are written in this fixed order, whatever order they were read in.
        writer.writeElement(m_displayName);
        writer.writeElement(m_spectrumReference);
        writer.writeElement(m_photometryReference);
        writer.writeElement(m_ratedLuminousFlux);
        writer.writeElement(m_colorInformation);
    }

    @Override
    protected String findMissingElement() {
        // Superclass checks come first, then the four required children in document order; with a
        // display name but no spectrum reference the result is "SpectrumReference". Null means
        // nothing is missing; color information is optional and never reported.
        final String superResult = super.findMissingElement();
        if (superResult != null) {
            return superResult;
        } else if (m_displayName == null) {
            return "DisplayName";
        } else if (m_spectrumReference == null) {
            return "SpectrumReference";
        } else if (m_photometryReference == null) {
            return "PhotometryReference";
        } else if (m_ratedLuminousFlux == null) {
            return "RatedLuminousFlux";
        }
        return null;
    }

    /**
     * The channel color type.
     */
    public static enum Type {
        Red,
        Green,
        Blue,
        Amber,
        White,
        CoolWhite,
        WarmWhite,
        DaylightWhite,
        NaturalWhite,
        NeutralWhite;

        public static Type decode(final String code) throws IllegalArgumentException {
            return Type.valueOf(code);
        }

    }
}
