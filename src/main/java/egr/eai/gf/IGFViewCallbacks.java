/*
 * Host operations a view calls for double buffering, making itself current, swapping and window
 * size.
 */
package egr.eai.gf;

public interface IGFViewCallbacks
{
  boolean isDoubleBuffered(IGFView view);
  void makeCurrent(IGFView view);
  void releaseCurrent(IGFView view);
  void swapBuffers(IGFView view);
  int[] getWindowSize();
}
