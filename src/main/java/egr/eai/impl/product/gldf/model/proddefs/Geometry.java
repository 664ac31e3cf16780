/*
 * Holds one of four geometry alternatives for a product: an emitter reference, a simple geometry
 * reference, a model geometry reference, or a GeometryReferences pair of the last two. Each sits
 * in its own Optional, filled by readElement from XML or by decodeData from a Decoder stream, and
 * written back by writeElements in field order. After XML reading, validate throws when more than
 * one is present and findMissingElement reports when none is, while decodeData applies its own
 * combination rules.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class Geometry extends XMLComplexElement implements TraceableElement, DecodableElement {
public static final String TAG_NAME = "Geometry";

private Optional<SimpleEmitterReference> m_emitterReference = Optional.empty();
private Optional<SimpleGeometryReference> m_simpleGeometryReference = Optional.empty();
private Optional<ModelGeometryReference> m_modelGeometryReference = Optional.empty();
private Optional<GeometryReferences> m_geometryReferences = Optional.empty();

public Geometry() {}

public Geometry(ModelGeometryReference reference) {
   m_modelGeometryReference = Optional.of(reference);
}

@Override
public void collectTraceableElements(Collector collector) {
   collector.addRef(m_emitterReference);
   collector.addRef(m_simpleGeometryReference);
   collector.addRef(m_modelGeometryReference);
   // The pair goes through addChild rather than addRef; GeometryReferences is itself a
   // TraceableElement that reports its own two references.
   collector.addChild(m_geometryReferences);
}

//---------------------------------------------
// DecodableElement interface
//---------------------------------------------

@SuppressWarnings("null")
@Override
public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
   // Locals collect what the stream holds, so duplicates and the mix can be checked before any
   // field is assigned.
   SimpleEmitterReference emitterRef = null;
   SimpleGeometryReference simpleGeometryRef = null;
   ModelGeometryReference modelGeometryRef = null;
   boolean duplicate;
   // Each pass reads one sub-list, a type string and then that reference's data, until the decoder
   // reaches the end of the enclosing list; an unknown type string throws at once.
   do {
      decoder.beginOfList();
      duplicate = false;
      switch (decoder.nextString()) {
      case "EmitterReference":
         if (emitterRef != null) {
            duplicate = true;
            break;
         }
         EmitterDefinition ed = decoder.nextIdRef("emitterId", EmitterDefinition.class);
         emitterRef = new SimpleEmitterReference(ed);
         break;
      case "SimpleGeometryReference":
         if (simpleGeometryRef != null) {
            duplicate = true;
            break;
         }
         simpleGeometryRef = new SimpleGeometryReference();
         simpleGeometryRef.decodeData(decoder);
         break;
      case "ModelGeometryReference":
         if (modelGeometryRef != null) {
            duplicate = true;
            break;
         }
         modelGeometryRef = new ModelGeometryReference();
         modelGeometryRef.decodeData(decoder);
         break;
      default:
         throw new OFMLObjectIteratorException.InvalidValue("geometryType");
      }
      // Tested after the switch because break inside a case only leaves the switch; two
      // ModelGeometryReference entries, for example, fail here.
      if (duplicate) throw new OFMLObjectIteratorException.InvalidValue("geometryType", "duplicate");
      decoder.endOfList();
   } while (!decoder.atEndOfList());

   // At least one local is set here, since the first pass either sets one or throws. Simple plus
   // Model gives 2 without an emitter and becomes a GeometryReferences; Emitter plus Simple gives
   // 2 with an emitter and fails; all three give 3 and fail via default.
   final int nRefs = (emitterRef != null ? 1 : 0) + (simpleGeometryRef != null ? 1 : 0) + (modelGeometryRef != null ? 1 : 0);
   boolean valid = true;
   switch (nRefs) {
   case 2:
      if (emitterRef != null) {
         valid = false;
         break;
      }
      m_geometryReferences = Optional.of(new GeometryReferences(simpleGeometryRef, modelGeometryRef));
      break;
   case 1:
      // With nRefs 1 and the first two locals null, modelGeometryRef is the non-null one, hence
      // the suppressed null warning.
      if (emitterRef != null)
         m_emitterReference = Optional.of(emitterRef);
      else if (simpleGeometryRef != null)
         m_simpleGeometryReference = Optional.of(simpleGeometryRef);
      else
         m_modelGeometryReference = Optional.of(modelGeometryRef);
      break;
   case 0: // handled below
   default:
      valid = false;
      break;
   }
   if (!valid) throw new OFMLObjectIteratorException.InvalidValue("geometryType", "EmitterReference can't be used with SimpleGeometryReference and/or ModelGeometryReference");
}

@Override
protected void readElement(GLDFReader reader, String qName) throws XMLStreamException, XMLSchemaException {
   // A repeated tag replaces the earlier value and unknown tags go to the base class; exclusivity
   // is left to validate.
   switch (qName) {
   case "EmitterReference":
      m_emitterReference = reader.readOptElement(SimpleEmitterReference::new);
      break;
   case "SimpleGeometryReference":
      m_simpleGeometryReference = reader.readOptElement(SimpleGeometryReference::new);
      break;
   case "ModelGeometryReference":
      m_modelGeometryReference = reader.readOptElement(ModelGeometryReference::new);
      break;
   case GeometryReferences.TAG_NAME:
      m_geometryReferences = reader.readOptElement(GeometryReferences::new);
      break;
   default:
      super.readElement(reader, qName);
   }
}

@Override
protected void writeElements(GLDFWriter writer) throws IOException {
   writer.writeElement(m_emitterReference);
   writer.writeElement(m_simpleGeometryReference);
   writer.writeElement(m_modelGeometryReference);
   writer.writeElement(m_geometryReferences);
}

@Override
protected void validate(GLDFReader reader) throws XMLSchemaException {
   super.validate(reader);
   // Counts present alternatives; e.g. an EmitterReference together with a GeometryReferences
   // gives n 2 and throws.
   int n = 0;
   if (m_emitterReference.isPresent())
      ++n;
   if (m_simpleGeometryReference.isPresent())
      ++n;
   if (m_modelGeometryReference.isPresent())
      ++n;
   if (m_geometryReferences.isPresent())
      ++n;
   if (n > 1) throw reader.newSchemaException("%s, %s, %s, and %s are mutually exclusive", "EmitterReference", "SimpleGeometryReference", "ModelGeometryReference", GeometryReferences.TAG_NAME);
}

@Override
protected String findMissingElement() {
   // Base-class findings come first; with all four empty the result names every alternative,
   // slash-separated, and null means nothing is missing.
   String missingGeometryRef = super.findMissingElement();
   if (missingGeometryRef != null) return missingGeometryRef;
   if (m_emitterReference.isEmpty() && m_simpleGeometryReference.isEmpty() && m_modelGeometryReference.isEmpty() && m_geometryReferences.isEmpty()) return String.format(Locale.ROOT, "%s/%s/%s/%s", "EmitterReference", "SimpleGeometryReference", "ModelGeometryReference", GeometryReferences.TAG_NAME);
   return null;
}
}
