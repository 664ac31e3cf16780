/*
 * Marks objects by name for grouping, with an onlyValidate option, then groups them, returning a
 * string, or ungroups them.
 */
package egr.eai.gf;

import java.util.List;

public interface IGroupManager
{
  void markForGroup(List<String> objNames, boolean onlyValidate);

  void unmarkForGroup(List<String> objNames);

  List<String> getMarkedGroupObjects();
  boolean isMarkedForGroup(String objName);

  void unmarkGroupObjects();

  void remarkGroupObjects();

  String group(GroupSelType selection, List<String> objNames, boolean keyFile, boolean measure);

  void unGroup(String objName);
}
