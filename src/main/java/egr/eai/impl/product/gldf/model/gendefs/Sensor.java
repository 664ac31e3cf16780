/*
 * Models a sensor definition with a required sensor file reference and three optional detector
 * blocks: characteristics, detection methods and detector types. Values come either from XML
 * through readElement or from named parameters in PARAMS, and writeElements writes them back in a
 * fixed order. Only the file reference takes part in scope resolution, tracing and the
 * missing-element check, while the optional blocks are held as Optional values that stay empty
 * until set.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.FileDefinitionParameter;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Sensor definition.
 */
public final class Sensor extends ComplexDefinition<Sensor>
        implements ParameterizedElement {

    public static final String TAG_NAME = "Sensor";


    private SensorFileReference m_sensorFileReference;

    /**
     * These start empty, so an absent XML element or parameter leaves a defined, non-null value.
     */
    private Optional<DetectorCharacteristics> m_detectorCharacteristics = Optional.empty();
    private Optional<DetectionMethods> m_detectionMethods = Optional.empty();
    private Optional<DetectorTypes> m_detectorTypes = Optional.empty();


    /**
     * The file reference can be set under either the tag name SensorFileReference or SensorFile;
     * both store into the same field, so the last one applied wins. Each optional block has one
     * key named after its element.
     */
    private static final Map<String, Parameter<Sensor>> PARAMS
            = ParameterizedElement.makeParameterMap(
            new GenericParameter<>(SensorFileReference.TAG_NAME, SensorFileReference::new,
                    (self, v) -> self.m_sensorFileReference = v),
            new FileDefinitionParameter<Sensor, SensorFileReference>("SensorFile",
                    SensorFileReference::new, (self, v) -> self.m_sensorFileReference = v),
            new OptionalGenericParameter<>("DetectorCharacteristics", DetectorCharacteristics::new,
                    (self, v) -> self.m_detectorCharacteristics = v),
            new OptionalGenericParameter<>("DetectionMethods", DetectionMethods::new,
                    (self, v) -> self.m_detectionMethods = v),
            new OptionalGenericParameter<>("DetectorTypes", DetectorTypes::new,
                    (self, v) -> self.m_detectorTypes = v));


    /**
     * Lists only SensorFile, matching the single case in resolveScopeReference, so the optional
     * blocks cannot be reached as scopes.
     */
    private static final ImmutableList<String> SCOPES = Immutable.asList("SensorFile");

    @Override
    public Sensor clone() {
        Sensor clone = super.clone();
        // Only the file reference is replaced by its own clone; the three Optional fields keep
        // what super.clone left in them.
        clone.m_sensorFileReference = m_sensorFileReference.clone();

        return clone;
    }

    @Override
    public DefinitionKind getKind() {
        return DefinitionKind.Sensor;
    }

    @Override
    public void collectTraceableElements(TraceableElement.Collector collector) {
        collector.addRef(m_sensorFileReference);
    }

    @Override
    public boolean hasParameter(String key) {
        return PARAMS.containsKey(key);
    }

    @Override
    public boolean setParameter(String key, Decoder decoder) throws OFMLObjectIteratorException {
        Parameter<Sensor> p = PARAMS.get(key);
        // An unknown key returns false and leaves the sensor unchanged.
        return p != null && p.apply(this, decoder);
    }

    @Override
    public List<String> getScopes() {
        return SCOPES;
    }

    @Override
    public ParameterizedElement resolveScopeReference(String scopeName, boolean here) {
        // When here is true this sensor is the context for resolving the file reference; otherwise
        // getTarget receives null.
        ParameterizedElement u = here ? this : null;
        switch (scopeName) {
            case "SensorFile":
                return m_sensorFileReference.getTarget(u);
            default:
                return null;
        }
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case SensorFileReference.TAG_NAME:
                m_sensorFileReference = reader.readElement(SensorFileReference::new);
                break;
            case "DetectorCharacteristics":
                // Optional children are read with readOptElement, whose Optional result is stored
                // directly in the field.
                m_detectorCharacteristics = reader.readOptElement(DetectorCharacteristics::new);
                break;
            case "DetectionMethods":
                m_detectionMethods = reader.readOptElement(DetectionMethods::new);
                break;
            case "DetectorTypes":
                m_detectorTypes = reader.readOptElement(DetectorTypes::new);
                break;
            default:
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Children are written in this fixed order: file reference, then characteristics,
        // detection methods and detector types.
        writer.writeElement(m_sensorFileReference);
        writer.writeElement(m_detectorCharacteristics);
        writer.writeElement(m_detectionMethods);
        writer.writeElement(m_detectorTypes);
    }

    @Override
    protected String findMissingElement() {
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        // The optional blocks are not checked, so a sensor with just a file reference passes.
        if (m_sensorFileReference == null) return SensorFileReference.TAG_NAME;

        return null;
    }
}
