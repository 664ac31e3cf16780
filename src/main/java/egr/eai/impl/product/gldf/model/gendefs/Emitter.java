/*
 * Base for the emitter element types, holding the optional name and rotation that every subclass
 * inherits. The self-referencing type parameter lets clone return the concrete subclass type.
 * Reading fills the two fields from Name and Rotation tags, setParameter fills them from the
 * static PARAMS map, and writeEmitterContent writes them for subclass output.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for emitter elements within emitter definitions.
 * @param <EmitterT> Type for this emitter.
 */
public abstract class Emitter<EmitterT extends Emitter<EmitterT>> extends XMLComplexElement implements TraceableElement, ParameterizedElement {
    private Optional<Name> m_name = Optional.empty();
    private Optional<Rotation> m_rotation = Optional.empty();

    @SuppressWarnings("unchecked")
    @Override
    public EmitterT clone() {
        try {
            // The unchecked cast holds as long as the inherited clone keeps the runtime class and
            // each subclass names itself as EmitterT.
            return ((EmitterT)super.clone());
        } catch (CloneNotSupportedException ex) {
            throw (new AssertionError(ex));
        }
    }

    @Override
    public boolean hasParameter(final String name) {
        return (PARAMS.containsKey(name));
    }

    @Override
    public boolean setParameter(String name, Decoder value) throws OFMLObjectIteratorException {
        final var param = PARAMS.get(name);
        // PARAMS holds only Name and Rotation, so any other name returns false here.
        return ((param != null) && (param.apply(this, value)));
    }

    @Override
    protected void readElement(final GLDFReader reader, final String name) throws XMLStreamException, XMLSchemaException {
        // A repeated Name or Rotation tag replaces the earlier value.
        switch (name) {
        case "Name":
            m_name = reader.readOptElement(Name::new);
            break;
        case "Rotation":
            m_rotation = reader.readOptElement(Rotation::new);
            break;
        default:
            super.readElement(reader, name);
        }
    }

    /**
     * Writes the common emitter contents (name and rotation) to the GLDF document.
     * @param writer The writer to use.
     * @throws IOException on write errors.
     */
    protected final void writeEmitterContent(final GLDFWriter writer) throws IOException {
        // The name goes through writeOptionalText, while rotation is written as a full element;
        // the name always comes first.
        writeOptionalText(writer, m_name);
        writer.writeElement(m_rotation);
    }

    /**
     * Parameter map used for the {@link #setParameter(String, Decoder)}.
     */
    private static final Map<String, Parameter<Emitter<?>>> PARAMS = ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>("Name", Name::new, (e, v) -> e.m_name = v),
            new OptionalGenericParameter<>("Rotation", Rotation::new, (e, v) -> e.m_rotation = v)
    );
}
