package egr.eai.planner;

import egr.eai.types.Color;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IRenderingSettings
{
   // Type definitions

   //----------------------------------------------------------------------------------------------
   /**
    * 3D rendering mode.
    **/
   //----------------------------------------------------------------------------------------------
   enum RenderingMode
   {
      /**
       * A rendering mode is a single enum value held through setRenderingMode and
       * getRenderingMode. Exactly one mode applies at a time, unlike the flags below, which
       * combine.
       */
      TEXTURES,
      COLORS,
      GREYSCALE,
      BLACKWHITE
   }

   // Constants

   /** Change flags */
   int FLG_OUTLINE_EDGES = 1;
   /**
    * The two flags are separate bits, so both can be set: FLG_OUTLINE_EDGES | FLG_FAST_CAMERA_MODE
    * is 3. To change one option and keep the other, start from getFlags(), for example getFlags()
    * | FLG_OUTLINE_EDGES or getFlags() & ~FLG_FAST_CAMERA_MODE. These values overlap with
    * IRayTracerSettings flags (both use 1 and 2), so never pass one interface's flags to the
    * other.
    */
   int FLG_FAST_CAMERA_MODE = 2;

   // Interface Definition

   //----------------------------------------------------------------------------------------------
   /**
    * Checks if rendering settings are initialized.
    * 
    * @return true if all basic rendering settings have been initialized, false otherwise
    */
   //----------------------------------------------------------------------------------------------
   boolean isInitialized();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets rendering mode.
    * 
    * @param renderingMode rendering mode
    */
   //----------------------------------------------------------------------------------------------
   void setRenderingMode(RenderingMode renderingMode);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets rendering mode.
    * 
    * @return rendering mode
    */
   //----------------------------------------------------------------------------------------------
   RenderingMode getRenderingMode();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets background color.
    * 
    * @param backgroundColor background color
    */
   //----------------------------------------------------------------------------------------------
   void setBackgroundColor(Color backgroundColor);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets background color.
    * 
    * @return background color
    */
   //----------------------------------------------------------------------------------------------
   Color getBackgroundColor();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets ambient light color.
    * 
    * @param ambientLight ambient light color
    */
   //----------------------------------------------------------------------------------------------
   void setAmbientLight(Color ambientLight);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets ambient light color.
    * 
    * @return ambient light color
    */
   //----------------------------------------------------------------------------------------------
   Color getAmbientLight();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets outline color.
    * 
    * @param outlineColor outline color
    */
   //----------------------------------------------------------------------------------------------
   void setOutlineColor(Color outlineColor);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets outline color.
    * 
    * @return outline color
    */
   //----------------------------------------------------------------------------------------------
   Color getOutlineColor();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets outline width.
    * 
    * @param outlineWidth outline width
    */
   //----------------------------------------------------------------------------------------------
   void setOutlineWidth(int outlineWidth);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets outline width.
    * 
    * @return outline width
    */
   //----------------------------------------------------------------------------------------------
   int getOutlineWidth();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets options.
    * 
    * @param flags options
    */
   //----------------------------------------------------------------------------------------------
   void setFlags(int flags);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets options.
    * 
    * @return options
    */
   //----------------------------------------------------------------------------------------------
   int getFlags();

   //----------------------------------------------------------------------------------------------
   /**
    * Sets rotation raster.
    * 
    * @param rotationRaster rotation raster
    */
   //----------------------------------------------------------------------------------------------
   void setRotationRaster(int rotationRaster);

   //----------------------------------------------------------------------------------------------
   /**
    * Gets rotation raster.
    * 
    * @return rotation raster
    */
   //----------------------------------------------------------------------------------------------
   int getRotationRaster();

   /**
    * Registered listeners are notified synchronously on the EAI event thread.
    */
   void addChangeListener(IRenderingSettingsChangeListener listener);

   /**
    * Removal takes the same instance that was added.
    */
   void removeChangeListener(IRenderingSettingsChangeListener listener);

   //----------------------------------------------------------------------------------------------
   /**
    * Sets rendering settings changed.
    */
   //----------------------------------------------------------------------------------------------
   void setRenderingSettingsChanged();

   //----------------------------------------------------------------------------------------------
   /**
    * Resets background options.
    */
   //----------------------------------------------------------------------------------------------
   void resetBackground();

   //----------------------------------------------------------------------------------------------
   /**
    * Resets outline options.
    */
   //----------------------------------------------------------------------------------------------
   void resetOutline();
}
