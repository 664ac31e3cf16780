/*
 * Holds the emitters of one emitter definition, all of a single concrete type, and keeps that list
 * in step with the parameter sets supplied for export. Reading appends each emitter tag through
 * addEmitter, which rejects mixed types. setParameters grows or shrinks the list to match the
 * sets, then hands each emitter its set through the exporter. findMissingElement reports an empty
 * list as a missing element.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.GLDFExporter;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.product.gldf.GLDFException;
import egr.eai.product.gldf.info.GeneralDefParams;
import egr.eai.product.gldf.info.ParameterSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public final class EmitterDefinition extends ComplexDefinition<EmitterDefinition> {
    public static final String TAG_NAME = "Emitter";

    /**
     * clone gives each copy its own list of cloned emitters.
     */
    private ArrayList<Emitter<?>> m_emitterList = new ArrayList<>();

    @Override
    public EmitterDefinition clone() {
        final var clone = super.clone();
        // Without a new list, the clone would share the same ArrayList and emitter objects, and
        // resizing or parameterizing one copy would change the other.
        clone.m_emitterList = new ArrayList<>();
        for (Emitter<?> emitter : m_emitterList) {
            clone.m_emitterList.add(emitter.clone());
        }
        return (clone);
    }

    @Override
    public DefinitionKind getKind() {
        return (DefinitionKind.Emitter);
    }

    @Override
    public void setParameters(final GLDFExporter exporter, final List<GeneralDefParams> paramSets) throws GLDFException {
        final int origCount = paramSets.size();
        // Example: 5 emitters and 3 sets give diff 2, so indexes 3 and 4 are removed; 3 emitters
        // and 5 sets give diff -2, so two emitters are appended.
        int diff = m_emitterList.size() - origCount;

        if (diff > 0) {
            m_emitterList.subList(origCount, origCount + diff).clear();
        } else if (diff < 0) {
            // Precondition: when sets outnumber emitters, the list must hold at least one emitter
            // to act as the template. Every appended copy is cloned from that same original last
            // entry, not from a previous copy.
            Emitter<?> last = m_emitterList.getLast();
            do {
                m_emitterList.add(last.clone());
            } while (++diff < 0);
        }

        for (int i = 0; i < origCount; ++i) {
            final var emitter = m_emitterList.get(i);
            // Each set must be a ParameterSet, or the cast throws ClassCastException. After
            // resizing, index i pairs emitter i with set i.
            final var params = (ParameterSet)paramSets.get(i);
            exporter.setParameters(emitter, params);
        }
    }

    @Override
    public void collectTraceableElements(final TraceableElement.Collector collector) {
        // Hands the emitters to the collector as children, in list order.
        collector.addChildren(m_emitterList.iterator());
    }

    @Override
    protected void readElement(final GLDFReader reader, final String name) throws XMLStreamException, XMLSchemaException {
        // Each emitter tag is read into a new object and appended through addEmitter, so list
        // order follows document order.
        switch (name) {
        case "ChangeableLightEmitter":
            addEmitter(reader, reader.readElement(ChangeableLightEmitter::new));
            break;
        case "FixedLightEmitter":
            addEmitter(reader, reader.readElement(FixedLightEmitter::new));
            break;
        case "MultiChannelLightEmitter":
            addEmitter(reader, reader.readElement(MultiChannelLightEmitter::new));
            break;
        case "SensorEmitter":
            addEmitter(reader, reader.readElement(SensorEmitter::new));
            break;
        default:
            super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(final GLDFWriter writer) throws IOException {
        writer.writeElementList(m_emitterList);
    }

    /**
     * Returns the name of the first missing element (if any).
     * @return The name of the first missing element, or null if all mandatory elements are defined.
     */
    @Override
    protected String findMissingElement() {
        String tagName = super.findMissingElement();
        if (tagName != null) {
            return (tagName);
        } else if (m_emitterList.isEmpty()) {
            // With no emitters, reports the four accepted tags as one slash-separated name.
            // Locale.ROOT keeps this text independent of the default locale.
            return (String.format(Locale.ROOT, "%s/%s/%s/%s",
                    "ChangeableLightEmitter", "FixedLightEmitter",
                    "MultiChannelLightEmitter", "SensorEmitter"));
        } else {
            return (null); // All mandatory definitions are set.
        }
    }

    /**
     * Adds an emitter to the list.
     * @param reader The reader to use if and when throwing an exception.
     * @param emitter The emitter to add.
     * @throws XMLSchemaException if the new emitter is not the same type as others in the list.
     */
    private void addEmitter(final GLDFReader reader, final Emitter<?> emitter) throws XMLSchemaException {
        final var emitterList = m_emitterList;
        // Compares exact runtime classes with the first entry. The first emitter is always
        // accepted, while a FixedLightEmitter arriving after a SensorEmitter throws before
        // anything is added.
        if (!emitterList.isEmpty() && (emitterList.get(0).getClass() != emitter.getClass())) {
            throw (reader.newSchemaException("cannot mix emitter definitions of different types"));
        }
        emitterList.add(emitter);
    }
}
