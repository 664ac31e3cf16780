package egr.eai.product.ofml;

import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries all data stored in the configuration-dependent
 * media information table in a product database.
 */
public final class ConfigDependentMediaInfo {
   /**
    * Known values for getMediaType, getFormat and getModifiers; the constructor only requires them
    * to be non-empty and accepts other values.
    */
   public static final String MEDIA_TYPE_IMAGE = "image";
   public static final String MEDIA_TYPE_3D_GRAPHICS = "gfx_3d";
   public static final String FORMAT_JPG = "jpeg";
   public static final String FORMAT_PNG = "png";
   public static final String FORMAT_DWG = "dwg";
   public static final String FORMAT_3DS = "3ds";
   public static final String MODIFIER_SMALL = "small";
   public static final String MODIFIER_NORMAL = "normal";

   private final int m_weight;
   private final String m_mediaType;
   private final String m_format;
   private final List<String> m_modifiers;
   private final Path m_filePath;
   
   public ConfigDependentMediaInfo(
      int weight, 
      final String mediaType, 
      final String format, 
      final List<String> modifiers, 
      final Path filePath
   ) {
      // Zero is allowed and means exclude; only negative weights are rejected.
      if (weight < 0) {
         throw new IllegalArgumentException("matchingProps");
      }
      if (Strings.gIsNullOrEmpty(mediaType)) {
         throw new IllegalArgumentException("mediaType");
      }
      if (Strings.gIsNullOrEmpty(format)) {
         throw new IllegalArgumentException("format");
      }
      if (modifiers == null) {
         throw new NullArgumentException("modifier");
      }
      // Relative paths are rejected, so only the weight-only constructor yields a null path.
      if (filePath == null || !filePath.isAbsolute()) {
         throw new IllegalArgumentException("filePath");
      }
      m_weight = weight;
      m_mediaType = mediaType;
      m_format = format;
      // Copied so that later changes to the caller's list do not affect this object.
      m_modifiers = new ArrayList<>(modifiers);
      m_filePath = filePath;
   }
   
   /**
    * Creates an "invisible" object. 
    * Weight must be non-negative. Zero means
    * "exclude".
    */
   public ConfigDependentMediaInfo(int weight) {
      if (weight < 0) {
         throw new IllegalArgumentException("matchingProps");
      }
      m_weight = weight;
      m_mediaType = "";
      m_format = "";
      m_modifiers = Collections.<String>emptyList();
      // getFilePath returns null for such an object, so callers must check it before use.
      m_filePath = null;
   }
   
   /**
    * Copies the given values without validation.
    */
   @SuppressWarnings("null")   
   private ConfigDependentMediaInfo(
      int weight,
      String mediaType,
      String format,
      ArrayList<String> modifiers, 
      Path filePath
   ) {
      // Only setWeight calls this constructor, passing the fields of an existing instance,
      // including the empty strings and null path of an invisible object that the public
      // constructor would reject.
      m_weight = weight;
      m_mediaType = mediaType;
      m_format = format;
      m_modifiers = new ArrayList<>(modifiers);
      m_filePath = filePath;
   }
   
   /**
    * Returns the weight. The bigger the more specific.
    * Zero means "exclude".
    */
   public int getWeight() {
      return m_weight;
   }
   
   /**
    * Returns a new instance with the same contents other than
    * the weight.
    */
   public ConfigDependentMediaInfo setWeight(int weight) {
      // The object is immutable, so a new weight means a new instance; for example, setWeight(0)
      // on an entry yields an excluded copy with the same path.
      return new ConfigDependentMediaInfo(weight, m_mediaType, m_format, new ArrayList<>(m_modifiers), m_filePath);
   }
   
   /**
    * Returns the media type, e.g. 'image'.
    */
   public String getMediaType() {
      return m_mediaType;
   }
   
   /**
    * Returns the file format, e.g. 'jpeg'.
    */
   public String getFormat() {
      return m_format;
   }
   
   /**
    * Returns the list of modifiers, e.g. 'small'.
    */
   @SuppressWarnings("null")
   public List<String> getModifiers() {
      // Read-only view, so callers cannot change the stored modifiers.
      return Collections.unmodifiableList(m_modifiers);
   }
   
   /**
    * Returns the absolute path of the media file, or null for an "invisible" object.
    */
   public Path getFilePath() {
      return m_filePath;
   }
   
}
