/*
 * Contract for a 3D view over an FApi. It is initialized with the application, the FApi and host
 * callbacks, then created and destroyed. It offers camera setup, read-back of viewpoint, zoom and
 * near and far planes, rendering switches, hidden and exclusive objects, and image export.
 */
package egr.eai.gf;

import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.ProjectionMode;
import egr.eai.fw.IApplication;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Color;
import egr.eai.types.Vector3;
import egr.generic.Flags;

import java.util.List;

public interface IGFView
{
  /**
   * The IGFViewCallbacks given here provide buffering, current-context and window size operations,
   * and all of them except getWindowSize take the view as argument.
   */
  void initialize(IApplication application, IFApiBase viewFApi, IGFViewCallbacks callbacks);

  /**
   * Create the 3d view.
   */
  void createView(int mode1, int mode2);

  void destroyView();

  String getName();

  void setupCamera(GFSetup setup);
  void updateSetup(GFSetup setup);

  Vector3 getViewpoint();
  Vector3 getRefpoint();

  double getZoom();
  double getNearPlane();
  double getFarPlane();

  Flags<ProjectionMode> getProjectionMode();

  void fixCamera();

  void update();
  void convert(String type, String options);

  void setFillstyle(int fillstyle);
  int getFillstyle();

  void setBackground(Color color);
  Color getBackground();

  void setExclusiveObject(ObjectPath path);
  ObjectPath getExclusiveObject();

  // -------------------------------------------------------------------------
  // Methods to facilitate image conversion
  // -------------------------------------------------------------------------

  void startImageConversion(int width, int height, String fileName);
  /**
   * finishImageConversion takes no arguments, so it relies on the size and file name given to
   * startImageConversion.
   */
  void finishImageConversion();

  void convertToImageFile(List<String> pathList, String dirName, String readPackages);


  void addHiddenObject(String name);
  void removeHiddenObject(String name);
  List<String> getHiddenObjects();

  void setFeedbackEnabled(boolean enable);
  boolean isFeedbackEnabled();

  void setImageMappingEnabled(boolean enable);
  boolean isImageMappingEnabled();

  void setAmbientLight(Color color);
  Color getAmbientLight();

  /**
   * Configure options form a string map keyed by name, with set, reset, presence test and lookup.
   */
  void setConfigureOption(String name, String val);
  void resetConfigureOption(String name);
  boolean hasConfigureOption(String name);
  String getConfigureOption(String name);
}
