/*
 * Contract of one planning data context, with its FApi available through getFApi. It covers search
 * paths, language and manipulation settings, loading, saving and clearing per hierarchy, undo
 * history, clipboard, creating objects and calling them by ObjectPath, expression evaluation and
 * system callbacks. Views and listeners are kept through add and remove pairs. Most methods
 * declare FApiException and FApiShellException, and many that return object data also declare
 * InvalidResultException.
 */
package egr.eai.gf;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.IFApiBase;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.generic.Flags;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public interface IGFContext
{
  /**
   * Hierarchy bit flags: HI_SCENE, HI_ENV, HI_MEASURE and HI_CONFIG are the single bits 1, 2, 4
   * and 8, so they combine with bitwise OR and are tested with AND.
   */
  public final static int HI_NONE = 0;
  public final static int HI_SCENE = 1;
  public final static int HI_ENV = 2;
  public final static int HI_MEASURE = 4;
  public final static int HI_CONFIG = 8;
  /**
   * HI_ALL is the OR of the four bits, 1 + 2 + 4 + 8 = 15, so a mask such as HI_SCENE | HI_ENV = 3
   * lies inside it.
   */
  public final static int HI_ALL = 15;

  public final static String HI_SCENE_ROOT = "t";
  public final static String HI_ENV_ROOT = "e";
  public final static String HI_MEASURE_ROOT = "m";
  public final static String HI_CONFIG_ROOT = "c";

  public static final int LM_STANDARD = 0;
  public static final int LM_RECOVERY = 1;

  /**
   * The recovery values 1 and 2 are distinct bits, so both set together read as 3.
   */
  public final static int LR_ERROR_RECOVERY = 1;
  public final static int LR_VERSION_RECOVERY = 2;

  String getContextId();

  IFApiBase getFApi();

  IOFMLContext getOFMLContext();

  String queryFeature(String name);

  /**
   * Changed state is addressed with the Flags<Hierarchy> type, not the int HI_ masks above, so the
   * two forms do not mix directly.
   */
  public void setChanged(Flags<Hierarchy> hierarchy, boolean changed);
  public boolean isChanged(Flags<Hierarchy> hierarchy);

  public void setLibPath(List<Path> path) throws FApiException, FApiShellException;
  public void setExtLibPath(List<Path> path) throws FApiException, FApiShellException;
  public void setDbPath(List<Path> path) throws FApiException, FApiShellException;

  public boolean setAutoUpdate(boolean enable) throws FApiException, FApiShellException;
  public boolean isAutoUpdate();
  public void setManipMode(int mode) throws FApiException, FApiShellException;
  public int getManipMode();

  /**
   * The selection comes back as an ObjectPath, and the methods named with Sel below take no path
   * argument.
   */
  public ObjectPath getSelection() throws FApiException, FApiShellException, InvalidResultException;

  public void setSceneFilePath(Path path);
  public Path getSceneFilePath();

  public void setEnvFilePath(Path path);
  public Path getEnvFilePath();

  public void setMeasureFilePath(Path path);
  public Path getMeasureFilePath();

  public void setAmbientLight(Color color) throws FApiException, FApiShellException;
  public Color getAmbientLight() throws FApiException, FApiShellException;

  public void configure(List<String> options) throws FApiException, FApiShellException;

  void objectChanged(ObjectPath path);

  public void addView(IGFView view);
  public void removeView(IGFView view);

  public void updateViews();
  public void resetViews();

  public void setLanguage(String name) throws FApiException, FApiShellException;
  public String getLanguage();

  public String getStringResource(ObjectPath path, String name) throws FApiException, FApiShellException;

  public void setRotationRaster(int value) throws FApiException, FApiShellException;

  /**
   * clear accepts Flags<Hierarchy>, so several hierarchies can be cleared in one call, whereas
   * load and save each take a single Hierarchy.
   */
  public void clear(Flags<Hierarchy> hi) throws FApiException, FApiShellException;
  /**
   * Both load methods return a list of ObjectPath, and loadHierarchy takes an ObjectPath where
   * load takes a Hierarchy.
   */
  public List<ObjectPath> load(int flags, Hierarchy hi, Path path) throws FApiException, FApiShellException;
  public List<ObjectPath> loadHierarchy(int flags, ObjectPath path, Path filepath) throws FApiException,
      FApiShellException;
  public void save(Hierarchy hi, Path path, int mode) throws FApiException, FApiShellException;
  public void saveHierarchy(ObjectPath path, Path filepath, int mode) throws FApiException, FApiShellException;

  public void undo() throws FApiException, FApiShellException;
  public void redo() throws FApiException, FApiShellException;
  public void clearHistory() throws FApiException, FApiShellException;

  public void pushHistory() throws FApiException, FApiShellException, InvalidResultException;
  public void popHistory() throws FApiException, FApiShellException, InvalidResultException;

  /**
   * cut and copy report a boolean, while paste takes a target path, a point and a name and returns
   * an ObjectPath.
   */
  public boolean cut() throws FApiException, FApiShellException, InvalidResultException;
  public boolean copy() throws FApiException, FApiShellException, InvalidResultException;
  public ObjectPath paste(ObjectPath path, Vector3 pt, String name) throws FApiException, FApiShellException,
      InvalidResultException;
  public String getPasteType() throws FApiException, FApiShellException;
  public Bounds3 getPasteBounds() throws FApiException, FApiShellException;

  public void loadLibrary(PackageId id, boolean buildKdBinary) throws PackageNotFoundException, FApiException,
      FApiShellException;

  public boolean checkObjectForMember(ObjectPath path, String name) throws FApiException, FApiShellException;
  public boolean checkSelObjectForMember(String name) throws FApiException, FApiShellException, InvalidResultException;

  public void setCheckString(String checkStr) throws FApiException, FApiShellException;
  public String getCheckString() throws FApiException, FApiShellException;

  /**
   * createObject takes the class name, the parent path, a select flag, a translation, orientation
   * and attach mode strings and an int tag, and returns an ObjectPath.
   */
  public ObjectPath createObject(Name className, ObjectPath parent, boolean select, Vector3 trans, String orient,
      String attachMode, int tag) throws FApiException, FApiShellException, InvalidResultException;
  public boolean destroyObject(ObjectPath path) throws FApiException, FApiShellException, InvalidResultException;
  public boolean destroySelObject() throws FApiException, FApiShellException, InvalidResultException;
  public boolean deleteObject(ObjectPath path) throws FApiException, FApiShellException, InvalidResultException;

  public boolean isInstanceOf(ObjectPath path, Name className) throws FApiException, FApiShellException,
      InvalidResultException;
  public Name getClassName(ObjectPath path) throws FApiException, FApiShellException, InvalidResultException;
  public boolean objectExists(ObjectPath path) throws FApiException, FApiShellException;
  /**
   * resultClass fixes the generic return type, so callObject(Double.class, path, m) is typed
   * Double; the method arguments go as varargs.
   */
  public <T> T callObject(Class<T> resultClass, ObjectPath path, String method, Object... args) throws FApiException,
      FApiShellException, InvalidResultException;
  public <T> T callSelObject(Class<T> resultClass, String method, Object... args) throws FApiException,
      FApiShellException, InvalidResultException;
  /**
   * The CH variants take plain arrays because they carry two argument lists, one for the method
   * and one for the named handler, and Java allows only one varargs parameter per method.
   */
  public void callObjectCH(ObjectPath path, String method, Object[] args, String handler, Object[] handlerArgs)
      throws FApiException, FApiShellException;
  public void callSelObjectCH(String method, Object[] args, String handler, Object[] handlerArgs) throws FApiException,
      FApiShellException;
  public void translateObject(ObjectPath path, Vector3 trans) throws FApiException, FApiShellException,
      InvalidResultException;
  public void translateSelObject(Vector3 trans) throws FApiException, FApiShellException;
  public void rotateObject(ObjectPath path, Vector3 rot) throws FApiException, FApiShellException,
      InvalidResultException;
  public void rotateSelObject(Vector3 rot) throws FApiException, FApiShellException;
  public void selectObject(ObjectPath path) throws FApiException, FApiShellException;

  public double getDistance(Vector3 pt1, Vector3 pt2) throws FApiException, FApiShellException;

  public <T> T eval(Class<T> resultClass, String expression) throws FApiException, FApiShellException,
      InvalidResultException;
  public <T> T evalFunction(Class<T> resultClass, String nsName, String method, Object... args) throws FApiException,
      FApiShellException, InvalidResultException;

  public ISystemCallbackRegistry getSystemCallbackRegistry();
  /**
   * Adding can also fail with IllegalArgumentException, while removeSystemCallback declares no
   * exception and names the callback by subsystem and method names alone.
   */
  public void addSystemCallback(String subsystemName, String method, ISystemCallback callback)
      throws IllegalArgumentException, FApiException, FApiShellException;
  public void removeSystemCallback(String subsystemName, String method);

  public void setInputServer(IInputServer inputServer);
  public IInputServer getInputServer();

  void repaintViews();

  public void addListener(IGFContextListener listener);
  public void removeListener(IGFContextListener listener);

  /**
   * Package lookups by PackageId signal an unknown package with PackageNotFoundException, and
   * getRegisteredPackages returns a collection of PackageId values.
   */
  public void setActivePackage(PackageId id) throws PackageNotFoundException, FApiException, FApiShellException;

  public Collection<PackageId> getRegisteredPackages();

  public PackageId resolvePartialPackageId(PackageId id) throws PackageNotFoundException;
}
