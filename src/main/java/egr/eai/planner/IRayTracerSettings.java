/*
 * Declares observable ray tracer settings: an output width and height, an int bitmask of options,
 * a last-used directory string, and registration of change listeners.
 */
package egr.eai.planner;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public abstract interface IRayTracerSettings
{
   /** Change flags */
   int FLG_SHADOWS = 1;
   /**
    * Each flag is a distinct power of two, so several combine with bitwise OR in one int;
    * FLG_SHADOWS | FLG_ANTIALIAS gives 5.
    */
   int FLG_REFLECTIONS = 2;
   int FLG_ANTIALIAS = 4;
   int FLG_EXT_LIGHTS = 8;

   boolean isInitialized();

   void setWidth(int width);

   int getWidth();

   void setHeight(int height);

   int getHeight();

   int setFlags(int flags);

   int getFlags();

   void setLastDir(String lastDir);

   String getLastDir();

   void addChangeListener(IRayTracerSettingsChangeListener listener);

   void removeChangeListener(IRayTracerSettingsChangeListener listener);

   void setRayTracerSettingsChanged();
}
