/*
 * Abstract base for light source definitions. Its fields hold the child elements, of which Name
 * and RatedInputPower are required. Colour information and maintenance data are always held as
 * objects, created in the constructor and replaced when read. A static parameter map sets fields
 * by name; names it does not know fall through to the colour information and then to the
 * maintenance data. Writing is split into three protected groups so a subclass can call them in
 * order and place its own elements between them. findMissingElement reports the required children
 * that are absent.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.GTIN;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

/**
 * Light source. 
 *
 * @param <DefT>                     derived class
 * @param <LightSourceMaintenanceT>  maintenance data
 */
public abstract class LightSource<DefT extends LightSource<DefT, LightSourceMaintenanceT>,
                                  LightSourceMaintenanceT extends LightSourceMaintenance<LightSourceMaintenanceT>>
                                  extends ComplexDefinition<DefT> implements ParameterizedElement {

   // factory for creating maintenance data
   private final Supplier<LightSourceMaintenanceT> m_lightSourceMaintenanceFactory;

 
   /**
    * Required, and null until a Name element or parameter supplies it. findMissingElement reports
    * "Name" while it is null.
    */
   private Name m_name;

   private Optional<Description> m_description = Optional.empty();

   private Optional <Manufacturer> m_manufacturer = Optional.empty();

   private Optional<GTIN> m_gtin = Optional.empty();

   /**
    * Required in the same way: while it is null, findMissingElement reports "RatedInputPower".
    */
   private RatedInputPower m_ratedInputPower;

   private Optional<RatedInputVoltage> m_ratedInputVoltage = Optional.empty();

   private Optional<PowerRange> m_powerRange = Optional.empty();

   private Optional<LightSourcePositionOfUsage> m_lightSourcePositionOfUsage = Optional.empty();

   private Optional<EnergyLabels> m_energyLabels = Optional.empty();

   private Optional<ActivePowerTable> m_activePowerTable = Optional.empty();

   /**
    * Set in the constructor, so it is never null unless a read replaces it. clone gives the copy
    * its own instance.
    */
   private ColorInformation m_colorInformation;

   private Optional<LightSourceImages> m_lightSourceImages = Optional.empty();

   /**
    * Built by the factory, so each subclass chooses the concrete maintenance type.
    */
   private LightSourceMaintenanceT m_lightSourceMaintenance;


   // parameters associated to this class
   private static final Map<String, Parameter<LightSource<?, ?>>> PARAMS = ParameterizedElement.makeParameterMap(
      new GenericParameter<>("Name", Name::new,
              (source, data) -> source.m_name = data),
      new OptionalGenericParameter<>("Description", Description::new,
              (source, data) -> source.m_description = data),
      new OptionalGenericParameter<>("Manufacturer", Manufacturer::new,
              (source, data) -> source.m_manufacturer = data),
      new OptionalGenericParameter<>("GTIN", GTIN::new,
              (source, data) -> source.m_gtin = data),
      new GenericParameter<>("RatedInputPower", RatedInputPower::new,
              (source, data) -> source.m_ratedInputPower = data),
      new OptionalGenericParameter<>("RatedInputVoltage", RatedInputVoltage::new,
              (source, data) -> source.m_ratedInputVoltage = data),
      new OptionalGenericParameter<>("PowerRange", PowerRange::new,
              (source, data) -> source.m_powerRange = data),
      new OptionalGenericParameter<>("LightSourcePositionOfUsage", LightSourcePositionOfUsage::new,
              (source, data) -> source.m_lightSourcePositionOfUsage = data),
      new OptionalGenericParameter<>("EnergyLabels", EnergyLabels::new,
              (source, data) -> source.m_energyLabels = data),
      new OptionalGenericParameter<>("ActivePowerTable", ActivePowerTable::new,
              (source, data) -> source.m_activePowerTable = data),
      new OptionalGenericParameter<>("LightSourceImages", LightSourceImages::new,
              (source, data) -> source.m_lightSourceImages = data));


   /**
    * Constructor.
    */
   protected LightSource(Supplier<LightSourceMaintenanceT> lightSourceMaintenanceFactory) {

      // The factory is kept because readElement uses it again to build the maintenance object read
      // from XML.
      m_lightSourceMaintenanceFactory = lightSourceMaintenanceFactory;

      m_colorInformation = new ColorInformation();

      // If the factory returned null, hasParameter, setParameter, clone and
      // writeLightSourceElements3 would throw NullPointerException.
      m_lightSourceMaintenance = m_lightSourceMaintenanceFactory.get();
   }


   @Override
   public DefT clone() {

      // The result of super.clone is cast back to this type. Only the colour information and the
      // maintenance data are cloned again below; every other field keeps whatever super.clone gave
      // it.
      @SuppressWarnings("unchecked")
      LightSource<DefT, LightSourceMaintenanceT> clone = (LightSource<DefT, LightSourceMaintenanceT>)super.clone();

      // Without these clones, a change to the copy's colour information or maintenance data would
      // also change the original.
      clone.m_colorInformation = m_colorInformation.clone();
      clone.m_lightSourceMaintenance = m_lightSourceMaintenance.clone();

      @SuppressWarnings("unchecked")
      DefT defClone = (DefT)clone;

      return defClone;
   }

   
   /**
    * Get definition kind.
    */
   @Override
   public final GeneralDefinition.DefinitionKind getKind() {
      return GeneralDefinition.DefinitionKind.LightSource;
   }


   /**
    * Collect traceable elements.
    */
   @Override
   public void collectTraceableElements(TraceableElement.Collector collector) {

      // Only the light source images are passed to the collector, still wrapped in their Optional.
      collector.addChild(m_lightSourceImages);
   }


   @Override
   public boolean hasParameter(final String parameterName) {

      // Checks the names in a fixed order: this class's map, then the colour information, then the
      // maintenance data.
      return PARAMS.containsKey(parameterName) || m_colorInformation.hasParameter(parameterName) || m_lightSourceMaintenance.hasParameter(parameterName);
   }


   @Override
   public boolean setParameter(final String parameterName, final Decoder decoder) throws OFMLObjectIteratorException {

      final Parameter<LightSource<?, ?>> param = PARAMS.get(parameterName);

      if (param != null) {
         // The result of apply is returned as is.
         return param.apply(this, decoder);
      }

      // Because of short-circuit evaluation, the maintenance data is asked only when the colour
      // information returns false. The result is false if neither accepts the name.
      return m_colorInformation.setParameter(parameterName, decoder) || m_lightSourceMaintenance.setParameter(parameterName, decoder);
   }


   /**
    * Get name.
    */
   public final Name getName() {

      // May return null before a Name has been read or set.
      return m_name;
   }
   

   /**
    * Read an element
    */
   @Override
   protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException {

      // Each tag replaces its field, so a repeated tag keeps only its last occurrence.
      // Manufacturer and LightSourcePositionOfUsage are matched through their TAG_NAME constants.
      switch (tagName) {

         case "Name":
            m_name = reader.readElement(Name::new);
            break;

         case "Description":
            m_description = reader.readOptElement(Description::new);
            break;

         case Manufacturer.TAG_NAME:
            m_manufacturer = reader.readOptElement(Manufacturer::new);
            break;

         case "GTIN":
            m_gtin = reader.readOptElement(GTIN::new);
            break;

         case "RatedInputPower":
            m_ratedInputPower = reader.readElement(RatedInputPower::new);
            break;

         case "RatedInputVoltage":
            m_ratedInputVoltage = reader.readOptElement(RatedInputVoltage::new);
            break;

         case "PowerRange":
            m_powerRange = reader.readOptElement(PowerRange::new);
            break;

         case LightSourcePositionOfUsage.TAG_NAME:
            m_lightSourcePositionOfUsage = reader.readOptElement(LightSourcePositionOfUsage::new);
            break;

         case "EnergyLabels":
            m_energyLabels = reader.readOptElement(EnergyLabels::new);
            break;

         case "ActivePowerTable":
            m_activePowerTable = reader.readOptElement(ActivePowerTable::new);
            break;

         case "ColorInformation":
            // The colour information read from XML replaces the object created in the constructor.
            m_colorInformation = reader.readElement(ColorInformation::new);
            break;

         case "LightSourceImages":
            m_lightSourceImages = reader.readOptElement(LightSourceImages::new);
            break;

         case "LightSourceMaintenance":
            // Uses the stored factory, so the element read has the subclass's maintenance type.
            m_lightSourceMaintenance = reader.readElement(m_lightSourceMaintenanceFactory);
            break;

         default:
            // Tags not listed here go to the superclass.
            super.readElement(reader, tagName);
      }
   }


   /**
    * Write light source elements.
    */
   protected final void writeLightSourceElements1(GLDFWriter writer) throws IOException {

      // These calls fix the output order of the first group. Description is written through
      // writeOptionalText rather than writer.writeElement.
      writer.writeElement(m_name);
      writeOptionalText(writer, m_description);
      writer.writeElement(m_manufacturer);
      writer.writeElement(m_gtin);
      writer.writeElement(m_ratedInputPower);
      writer.writeElement(m_ratedInputVoltage);
      writer.writeElement(m_powerRange);
      writer.writeElement(m_lightSourcePositionOfUsage);
      writer.writeElement(m_energyLabels);
   }

   /**
    * Second group: active power table, colour information and images.
    */
   protected final void writeLightSourceElements2(GLDFWriter writer) throws IOException {

      writer.writeElement(m_activePowerTable);

      // The field always holds an object, so this check keeps a blank colour information from
      // being written.
      if ( m_colorInformation.hasContent()) {
         writer.writeElement(m_colorInformation);
      }

      writer.writeElement(m_lightSourceImages);
   }

   protected final void writeLightSourceElements3(GLDFWriter writer) throws IOException {

      // The same check for maintenance data, which the constructor always creates.
      if ( m_lightSourceMaintenance.hasContent()) {
         writer.writeElement(m_lightSourceMaintenance);
      }
   }


   /**
    * Scan for missing elements and return the name of the first missing element found.
    * @return first missing element or null if none
    */
   @Override
   protected String findMissingElement() {

      // Whatever the superclass finds missing is returned first. After that Name is checked before
      // RatedInputPower, so when both are null the result is "Name".
      String missing = super.findMissingElement();

      if (missing != null) {
         return missing;
      }

      if (m_name == null) {
         return "Name";
      }
      if (m_ratedInputPower == null) {
         return "RatedInputPower";
      }
      return null;
   }


   /**
    * Manufacturer.
    */
   public static final class Manufacturer extends XMLStringElement {

      /**
       * A nested string element. readElement matches its tag through this constant.
       */
      public static final String TAG_NAME = "Manufacturer";


   }


   /**
    * Light source position of usage.
    */
   public static final class LightSourcePositionOfUsage extends XMLStringElement {

      /**
       * A nested string element. readElement matches its tag through this constant.
       */
      public static final String TAG_NAME = "LightSourcePositionOfUsage";

   }
}
