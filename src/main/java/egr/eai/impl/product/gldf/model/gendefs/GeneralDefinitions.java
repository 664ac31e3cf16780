/*
 * Holds the optional child collections of a GLDF general definitions section and moves them
 * between XML and memory. On reading, readElement matches each child tag to one field and stores
 * what the reader returns; tags it does not know go to the superclass. On writing, writeElements
 * emits the fields in one fixed order. Setters pass each value through check before storing it,
 * and clear returns every field to empty.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.product.gldf.GLDFException;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * General definitions.
 */
public final class GeneralDefinitions extends XMLComplexElement {

   /**
    * Each collection starts as an empty Optional, which means absent. readElement, the setters and
    * clear replace the whole Optional; they never change a collection already held.
    */
   private Optional<FileDefinitions> m_files = Optional.empty();
   private Optional<Sensors> m_sensors = Optional.empty();
   private Optional<Photometries> m_photometries = Optional.empty();
   private Optional<Spectrums> m_spectrums = Optional.empty();
   private Optional<LightSources> m_lightSources = Optional.empty();
   private Optional<ControlGears> m_controlGears = Optional.empty();
   private Optional<Equipments> m_equipments = Optional.empty();
   private Optional<Emitters> m_emitters = Optional.empty();
   private Optional<Geometries> m_geometries = Optional.empty();

   /** Tag name. */
   public static final String TAG_NAME = "GeneralDefinitions";

   
   /**
    * Resets all nine fields to empty, the same state as a new instance. This stops a reused
    * instance from keeping collections from an earlier read or from setter calls.
    */
   public void clear() {

      m_files = Optional.empty();
      m_sensors = Optional.empty();
      m_photometries = Optional.empty();
      m_spectrums = Optional.empty();
      m_lightSources = Optional.empty();
      m_controlGears = Optional.empty();
      m_equipments = Optional.empty();
      m_emitters = Optional.empty();
      m_geometries = Optional.empty();
   }

   /**
    * Get file definitions.
    */
   public Optional<FileDefinitions> getFiles() {

      // Returns the stored Optional itself. It is empty when no Files element was read or set.
      return m_files;
   }
   
   /**
    * Get light sources.
    */
   public Optional<LightSources> getLightSources() {

      return m_lightSources;
   }

   /**
    * Get control gears.
    */
   public Optional<ControlGears> getControlGears() {

      return m_controlGears;
   }

   /**
    * Set file definitions (or leave blank if none).
    */
   public void setFiles(Optional<FileDefinitions> files) throws GLDFException {

      // The value goes through check, labelled with the field name, before it is stored. If check
      // throws GLDFException, the assignment does not run and the previous value is kept. The
      // other setters follow the same pattern.
      m_files = check(files, "files");
   }

   /**
    * Set sensors (or leave blank if none).
    */
   public void setSensors(Optional<Sensors> sensors) throws GLDFException {

      m_sensors = check(sensors, "sensors");
   }

   /**
    * Set photometries (or leave blank if none).
    */
   public void setPhotometries(Optional<Photometries> photometries) throws GLDFException {

      m_photometries = check(photometries, "photometries");
   }

   /**
    * Set spectrums (or leave blank if none).
    */
   public void setSpectrums(Optional<Spectrums> spectrums) throws GLDFException {

      m_spectrums = check(spectrums, "spectrums");
   }

   /**
    * Set light sources (or leave blank if none).
    */
   public void setLightSources(Optional<LightSources> lightSources) throws GLDFException {

      m_lightSources = check(lightSources, "lightSources");
   }

   /**
    * Set control gears (or leave blank if none).
    */
   public void setControlGears(Optional<ControlGears> controlGears) throws GLDFException {

      m_controlGears = check(controlGears, "controlGears");
   }


   /**
    * Set equipments (or leave blank if none).
    */
   public void setEquipments(Optional<Equipments> equipments) throws GLDFException {

      m_equipments = check(equipments, "equipments");
   }

   /**
    * Set emitters (or leave blank if none).
    */
   public void setEmitters(Optional<Emitters> emitters) throws GLDFException {

      m_emitters = check(emitters, "emitters");
   }

   /**
    * Set geometries (or leave blank if none).
    */
   public void setGeometries(Optional<Geometries> geometries) throws GLDFException {

      m_geometries = check(geometries, "geometries");
   }

   /**
    * Read an element
    */
   @Override
   protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException {

      // Tags are matched exactly and case-sensitively. If the same tag appears twice, the later
      // read replaces the earlier one, so the last occurrence wins.
      switch (tagName) {

         case "Files":
            m_files = reader.readOptElement(FileDefinitions::new);
            break;

         case "Sensors":
            m_sensors = reader.readOptElement(Sensors::new);
            break;

         case "Photometries":
            m_photometries = reader.readOptElement(Photometries::new);
            break;

         case "Spectrums":
            m_spectrums = reader.readOptElement(Spectrums::new);
            break;

         case "LightSources":
            m_lightSources = reader.readOptElement(LightSources::new);
            break;

         case "ControlGears":
            m_controlGears = reader.readOptElement(ControlGears::new);
            break;

         case "Equipments":
            m_equipments = reader.readOptElement(Equipments::new);
            break;

         case "Emitters":
            m_emitters = reader.readOptElement(Emitters::new);
            break;

         // This case uses the constant from Geometries instead of a literal, so the tag matched
         // here is the one Geometries declares for itself.
         case Geometries.TAG_NAME:
            m_geometries = reader.readOptElement(Geometries::new);
            break;

         default:
            // Any tag not matched above goes to the superclass, which decides whether it is
            // accepted.
            super.readElement(reader, tagName);
      }
   }

   /**
    * Write element contents.
    */
   @Override
   protected void writeElements(GLDFWriter writer) throws IOException {

      // This call order alone fixes the order of child elements in the output, whatever order they
      // were read in. Reordering these lines changes the XML that is produced.
      writer.writeElement(m_files);
      writer.writeElement(m_sensors);
      writer.writeElement(m_photometries);
      writer.writeElement(m_spectrums);
      writer.writeElement(m_lightSources);
      writer.writeElement(m_controlGears);
      writer.writeElement(m_equipments);
      writer.writeElement(m_emitters);
      writer.writeElement(m_geometries);
   }
}
