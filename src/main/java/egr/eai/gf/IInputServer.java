/*
 * Input event processing, done per event or for pending events.
 */
package egr.eai.gf;

public interface IInputServer
{
  void handleEvent();
  void handlePendingEvents();
}
