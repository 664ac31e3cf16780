/*
 * Plan view contract that receives the command manager IO for input and exposes planning area,
 * zoom, center and visible size as setter and getter pairs.
 */
package egr.eai.gf;

import egr.eai.types.Size;
import egr.eai.types.VectorXZ;

public interface IGF2DView
{
  void setCommandManagerIO(ICommandManagerIO commandManagerIO);
  void set2DMode(boolean activated);
  boolean is2DMode();
  void setPlanningArea(Size size);
  Size getPlanningArea();
  void set2DZoom(double zoom);
  double get2DZoom();
  void set2DCenter(VectorXZ center);
  VectorXZ get2DCenter();
  void set2DVisibleSize(Size size);
  Size get2DVisibleSize();
  double getAspectRatio();

  void setCursorShape(CursorShape shape);
}
