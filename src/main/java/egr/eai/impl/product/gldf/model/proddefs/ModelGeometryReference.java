/*
 * Represents a reference to a ModelGeometry that also owns a list of ModelEmitterReference
 * children. The target id is kept in m_geometryId. The constructor, readAttributes (from the
 * geometryId attribute) and setTargetId fill it, and writeAttributes writes it back under that
 * same name. Emitter references arrive through decodeData, readElement or the constructor, and
 * leave through writeElements and collectTraceableElements.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.ModelGeometry;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public final class ModelGeometryReference extends DefinitionReference<ModelGeometryReference, ModelGeometry> {
	
	// **********************************************************************
	// * CONSTANTS
	// **********************************************************************
	
	public static final String TAG_NAME = "ModelGeometryReference";
	
	// **********************************************************************
	// * CLASS FIELDS
	// **********************************************************************
	
	private final ArrayList<ModelEmitterReference> m_modelEmitterReferences = new ArrayList<>();
	private String m_geometryId;

	// **********************************************************************
	// * CONSTRUCTORS
	// **********************************************************************
	
	public ModelGeometryReference() { }

	/**
	 * Takes the target's id at once and copies the entries of the given list into this object's
	 * own list, so later changes to the caller's list do not reach this reference.
	 */
	public ModelGeometryReference(ModelGeometry targetGeometry, List<ModelEmitterReference> modelEmitterReferences) {
		super( targetGeometry );
		m_geometryId = targetGeometry.getId();
		m_modelEmitterReferences.addAll( modelEmitterReferences );
	}

	// **********************************************************************
	// * METHODS
	// **********************************************************************
	
	@SuppressWarnings("unchecked")
	@Override
	public ModelGeometryReference clone() {
		return super.clone();
	}
	
	/**
	 * Reports the same attribute name that writeAttributes uses for the stored id.
	 */
	@Override
	public String getIdRefAttributeName() { return "geometryId"; }

	@Override
	public Class<ModelGeometry> getTargetType() { return ModelGeometry.class; }

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector) {
		super.collectTraceableElements(collector);
		// Emitter references are handed to the collector after whatever the superclass collects
		// for the target itself.
		collector.addRefs(m_modelEmitterReferences.iterator());
	}
	
	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {

		super.decodeData(decoder);
		
		//repeated EmitterReference
		do {
			// Each pass decodes one emitter reference and appends it. Because the loop is
			// do-while, the first one is decoded before atEndOfList is checked, so one entry is
			// attempted even if the list is already at its end.
			ModelEmitterReference emitterReference = new ModelEmitterReference();
			emitterReference.decode(decoder);
			m_modelEmitterReferences.add( emitterReference );
		} while (!decoder.atEndOfList());

	}

	/**
	 * Returns false for this type, which carries EmitterReference child elements in addition to
	 * its id attribute.
	 */
	@Override
	protected boolean isSimpleReference() { return false; }

	@Override
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
		super.readAttributes(reader);
		// Replaces any id given by a constructor with the value read from the geometryId
		// attribute.
		m_geometryId = getIdRefAttribute(reader);
	}

	@Override
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// Each EmitterReference child is appended, so repeated children accumulate in document
		// order. Any other element name falls through to the superclass.
		switch( elementName ) {
		//repeated
		case "EmitterReference": m_modelEmitterReferences.add( reader.readElement( ModelEmitterReference::new ) ); break;
		default: super.readElement( reader, elementName ); break;
		}
	}

	@Override
	protected void writeAttributes(GLDFWriter writer) throws IOException {
		super.writeAttributes(writer);
		writer.writeAttribute( "geometryId", m_geometryId );
	}

	@Override
	protected void writeElements(GLDFWriter writer) throws IOException {
		writer.writeElementList( m_modelEmitterReferences );		//repeated
	}

	/**
	 * Refreshes the stored id from a new target so the geometryId written later matches it.
	 */
	@Override
	protected void setTargetId(ModelGeometry target) { m_geometryId = target.getId(); }

}
