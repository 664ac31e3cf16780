/*
 * Callbacks for a loaded hierarchy and for the moments before and after an object is deleted.
 */
package egr.eai.gf;

import egr.eai.ofml.ObjectPath;

import java.nio.file.Path;

public interface IGFContextListener
{
  public void hierarchyLoaded(int loadMode, ObjectPath path, Path filePath);

  public void aboutToDeleteObject(ObjectPath path);
  public void objectDeleted(ObjectPath path);
}
