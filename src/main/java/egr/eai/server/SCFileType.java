package egr.eai.server;

/**
 * These types are used to classify the files created during the course of a session. Each type defines a subdirectory
 * of the session cache directory.<br>
 */
public enum SCFileType
{
   /** image files, mesh files, ... */
   FileCache("cache"),

   /** object files */
   Object("objects"),

   /** project files */
   Project("project_files"),

   /** the cut buffer */
   CutBuffer("cut_buffer"),

   /** import files */
   Import("import"),

   /** IGXC Export */
   IGXCExport("igxc_export"),

   /** item geometries */
   ItemGeometries("item_geometries"),

   /** session state storage */
   SessionState("session_state"),

   /** plugin-related data */
   Plugin("plugin");

   /**
    * Name of this type's subdirectory below the session cache directory; changing a value moves
    * where files of that type are stored.
    */
   public String getSubdirName()
   {
      return this.m_subdirName;
   }

   private final String m_subdirName;

   private SCFileType(String subdir)
   {
      this.m_subdirName = subdir;
   }
}
