/*
 * Holds a simple and a model geometry reference used together, the paired alternative inside
 * Geometry. Both are required: readElement fills them from XML, Geometry.decodeData builds one
 * through the two-argument constructor, and findMissingElement names whichever is still null.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class GeometryReferences extends XMLComplexElement implements TraceableElement {
public static final String TAG_NAME = "GeometryReferences";

private SimpleGeometryReference m_simpleGeometryReference;
private ModelGeometryReference m_modelGeometryReference;

public GeometryReferences() {}

/**
 * Geometry.decodeData calls this only on a path where both arguments are non-null.
 */
public GeometryReferences(SimpleGeometryReference simpleRef, ModelGeometryReference modelRef) {
   m_simpleGeometryReference = simpleRef;
   m_modelGeometryReference = modelRef;
}

@Override
public void collectTraceableElements(Collector collector) {
   collector.addRef(m_simpleGeometryReference);
   collector.addRef(m_modelGeometryReference);
}

@Override
protected void readElement(GLDFReader reader, String qName) throws XMLStreamException, XMLSchemaException {
   // Unlike Geometry, children are read with readElement rather than readOptElement, giving plain
   // fields; a repeated tag overwrites the earlier one.
   switch (qName) {
   case "SimpleGeometryReference":
      m_simpleGeometryReference = reader.readElement(SimpleGeometryReference::new);
      break;
   case "ModelGeometryReference":
      m_modelGeometryReference = reader.readElement(ModelGeometryReference::new);
      break;
   default:
      super.readElement(reader, qName);
   }
}

@Override
protected void writeElements(GLDFWriter writer) throws IOException {
   writer.writeElement(m_simpleGeometryReference);
   writer.writeElement(m_modelGeometryReference);
}

@Override
protected String findMissingElement() {
   // The base result takes precedence; SimpleGeometryReference is checked before
   // ModelGeometryReference, so with both absent only the first is named.
   String missingGeometryRef = super.findMissingElement();
   if (missingGeometryRef != null) return missingGeometryRef;
   if (m_simpleGeometryReference == null) return "SimpleGeometryReference";
   if (m_modelGeometryReference == null) return "ModelGeometryReference";
   return null;
}
}
