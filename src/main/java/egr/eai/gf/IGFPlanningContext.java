/*
 * Extends the planning context with clearing, loading and saving of the scene and the environment,
 * each to or from a file path.
 */
package egr.eai.gf;

import egr.eai.ofml.IPlanningContext;
import egr.eai.ofml.ObjectPath;

import java.nio.file.Path;
import java.util.List;

public interface IGFPlanningContext extends IPlanningContext
{
  void clearScene();
  void clearEnv();

  List<ObjectPath> loadScene(Path file);
  List<ObjectPath> loadEnv(Path file);

  void saveScene(Path file);
  void saveEnv(Path file);
}
