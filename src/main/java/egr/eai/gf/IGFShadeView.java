/*
 * Shaded view with an enable switch and queued expose and resize events.
 */
package egr.eai.gf;

public interface IGFShadeView
{
  void setEnabled(boolean enable);
  boolean isEnabled();

  void queueExposeEvent(int lock);
  void queueResizeEvent(int width, int height);
}
