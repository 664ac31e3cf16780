/*
 * Abstract emitter that adds an optional emergency behaviour. The value can arrive from an XML
 * attribute or through the named-parameter interface, and is written back as that same attribute.
 * For parameters, this class checks its own map first and passes any other name to the superclass.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

/**
 * Light emitter.
 */
public abstract class LightEmitter<EmitterT extends LightEmitter<EmitterT>> extends Emitter<EmitterT> {

   /**
    * Emergency behaviour.
    */
   public enum EmergencyBehaviour {

      /**
       * These constant names are the exact texts that decode accepts.
       */
      None, Combined, EmergencyOnly;

      public static EmergencyBehaviour decode(final String text) throws IllegalArgumentException {

         // Enum.valueOf needs an exact, case-sensitive name. "Combined" works, "combined" throws
         // IllegalArgumentException, and null throws NullPointerException.
         return Enum.valueOf(EmergencyBehaviour.class, text);
      }
   }

   private Optional<EmergencyBehaviour> m_emergencyBehaviour = Optional.empty();
   
   
   /**
    * One constant serves as the attribute name and as the parameter name, so reading, writing and
    * parameter lookup all use the same key.
    */
   private static final String ATTR_EMERGENCY_BEHAVIOUR = "emergencyBehaviour";

   // parameters associated to this class
   private static final Map<String, Parameter<LightEmitter<?>>> PARAMS = ParameterizedElement.makeParameterMap(new EmergencyBehaviourParameter());


   @Override
   public EmitterT clone() {

      return super.clone();
   }


   @Override
   public boolean hasParameter(final String parameterName) {

      // True if this class's map knows the name; otherwise the answer is the superclass's.
      return PARAMS.containsKey(parameterName) || super.hasParameter(parameterName);
   }


   @Override
   public boolean setParameter(final String parameterName, final Decoder decoder) throws OFMLObjectIteratorException {

      Parameter<LightEmitter<?>> param = PARAMS.get(parameterName);

      // A name found in this class's map is applied here. Any other name is passed on, and the
      // superclass's boolean result is returned unchanged.
      return param != null ? param.apply(this, decoder) : super.setParameter(parameterName, decoder);
   }

   
   @Override
   protected void readAttributes(GLDFReader reader) throws XMLSchemaException {

      super.readAttributes(reader);

      // If the attribute is absent the behaviour becomes empty; otherwise its text goes through
      // EmergencyBehaviour.decode.
      m_emergencyBehaviour = reader.getOptAttribute(ATTR_EMERGENCY_BEHAVIOUR, EmergencyBehaviour::decode);
   }

   @Override
   protected void writeAttributes(GLDFWriter writer) throws IOException {

      super.writeAttributes(writer);

      writer.writeAttribute(ATTR_EMERGENCY_BEHAVIOUR, m_emergencyBehaviour, Enum::toString);
   }


   /**
    * Emergency behaviour parameter.
    */
   private static final class EmergencyBehaviourParameter extends Parameter<LightEmitter<?>> {

      EmergencyBehaviourParameter() {

         super(ATTR_EMERGENCY_BEHAVIOUR);
      }

      @Override 
      public boolean apply(LightEmitter<?> emitter, Decoder decoder) throws OFMLObjectIteratorException {

         // A parameter with no remaining value clears the behaviour to empty. Otherwise the next
         // value is decoded, and text that does not match a constant makes decode throw.
         if ( decoder.atEndOfList()) {
            emitter.m_emergencyBehaviour = Optional.empty();
         } else { 
            emitter.m_emergencyBehaviour = Optional.of(decoder.nextValue(getName(), EmergencyBehaviour::decode));  
         }
   
         // Returns true in both branches, so the parameter counts as handled even when it only
         // cleared the value.
         return true;
      } 
   }
}
