/*
 * Models a photometry definition made of a required photometry file reference and an optional
 * descriptive photometry block. It is filled either from XML through readElement or from named
 * parameters in PARAMS, and writeElements writes it back, skipping an empty descriptive block.
 * resolveScopeReference maps the names in SCOPES to the file reference's target or to the embedded
 * descriptive block, and findMissingElement reports the file reference once the base checks pass.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.FileDefinitionParameter;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Photometry descriptor.
 */
public final class Photometry extends ComplexDefinition<Photometry> implements ParameterizedElement {

    public static final String TAG_NAME = "Photometry";


    private PhotometryFileReference m_photometryFileReference;
    /**
     * Starts as an empty instance rather than null, so resolveScopeReference, clone and
     * writeElements can use it when the XML has no DescriptivePhotometry element.
     */
    private DescriptivePhotometry m_descriptivePhotometry = new DescriptivePhotometry();

    /**
     * Both keys, the tag name PhotometryFileReference and PhotometryFile, store into the same
     * field, so whichever is applied last wins; the descriptive block has no parameter key.
     */
    private static final Map<String, Parameter<Photometry>> PARAMS
            = ParameterizedElement.makeParameterMap(
            new GenericParameter<>(PhotometryFileReference.TAG_NAME, PhotometryFileReference::new,
                    (self, v) -> self.m_photometryFileReference = v),
            new FileDefinitionParameter<Photometry, PhotometryFileReference>("PhotometryFile",
                    PhotometryFileReference::new, (self, v) -> self.m_photometryFileReference = v));


    /**
     * Must list the same names as the cases in resolveScopeReference, which returns null for any
     * other name.
     */
    private static final ImmutableList<String> SCOPES = Immutable.asList(
            "PhotometryFile", "DescriptivePhotometry");

    @Override
    public Photometry clone() {
        Photometry clone = super.clone();
        // Replaces both child fields with each child's clone() result rather than keeping the
        // objects super.clone() left in place.
        clone.m_photometryFileReference = m_photometryFileReference.clone();
        clone.m_descriptivePhotometry = m_descriptivePhotometry.clone();

        return clone;
    }

    @Override
    public DefinitionKind getKind() {
        return DefinitionKind.Photometry;
    }

    @Override
    public void collectTraceableElements(TraceableElement.Collector collector) {
        collector.addRef(m_photometryFileReference);
    }

    @Override
    public boolean hasParameter(String key) {
        return PARAMS.containsKey(key);
    }

    @Override
    public boolean setParameter(String key, Decoder decoder) throws OFMLObjectIteratorException {
        Parameter<Photometry> p = PARAMS.get(key);
        // An unknown key returns false without touching the object; a known key returns whatever
        // its parameter's apply reports.
        return p != null && p.apply(this, decoder);
    }

    @Override
    public List<String> getScopes() {
        return SCOPES;
    }

    @Override
    public ParameterizedElement resolveScopeReference(String scopeName, boolean here) {
        // With here set, this object is passed to getTarget as the context for resolving the file
        // reference; otherwise null is passed.
        ParameterizedElement u = here ? this : null;
        switch (scopeName) {
            case "PhotometryFile":
                return m_photometryFileReference.getTarget(u);
            case "DescriptivePhotometry":
                return m_descriptivePhotometry;
            default:
                return null;
        }
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case PhotometryFileReference.TAG_NAME:
                m_photometryFileReference = reader.readElement(PhotometryFileReference::new);
                break;
            case "DescriptivePhotometry":
                m_descriptivePhotometry = reader.readElement(DescriptivePhotometry::new);
                break;
            default:
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_photometryFileReference);
        // The descriptive block is written only when hasContent is true, so the empty default from
        // the field initialiser does not appear in the output.
        if (m_descriptivePhotometry.hasContent()) {
            writer.writeElement(m_descriptivePhotometry);
        }
    }

    @Override
    protected String findMissingElement() {
        // Base-class omissions are reported first; the descriptive block is not checked here.
        String name = super.findMissingElement();
        if (name != null) return name;
        if (m_photometryFileReference == null) return PhotometryFileReference.TAG_NAME;
        return null;
    }
}
