package egr.eai.planner;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 * <p>
 * Provides event notifications of ray tracer settings changes. 
 * All methods provided by this interface are called synchronously from the EAI event thread.
 * </p>
 **/
//-------------------------------------------------------------------------------------------------
public interface IRayTracerSettingsChangeListener
{
   /**
    * Runs synchronously on the EAI event thread, so slow work here delays that thread.
    */
   void rayTracerSettingsChanged();
}
