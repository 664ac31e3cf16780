/*
 * Service that supplies a package group set and merges the data profiles of a set of groups into a
 * list of paths.
 */
package egr.eai.dsr;

import egr.eai.fw.IService;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface IPackageGroupManager extends IService {

	IPackageGroupSet getPackageGroupSet();

	List<Path> getMergedDataProfiles(Set<IPackageGroup> packageGroups);
}
