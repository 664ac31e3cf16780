package egr.eai.planner;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 * <p>
 * Provides event notifications of rendering settings changes. All methods provided by this interface
 * are called synchronously from the EAI event thread.
 * </p>
 **/
//-------------------------------------------------------------------------------------------------
public interface IRenderingSettingsChangeListener
{
   //----------------------------------------------------------------------------------------------
   /**
    * Rendering settings changed.
    */
   //----------------------------------------------------------------------------------------------
   void renderingSettingsChanged();
}
