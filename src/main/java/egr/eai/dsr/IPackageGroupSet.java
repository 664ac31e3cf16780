/*
 * Timestamped set of package groups looked up by UUID. Each kind of failure has its own declared
 * exception, from a group that is not found to I/O errors.
 */
package egr.eai.dsr;

import java.time.Instant;
import java.util.UUID;

public interface IPackageGroupSet {

	IPackageGroupManager getPackageGroupManager();

	Instant getTimestamp();

	IPackageGroup getPackageGroup(UUID groupId) throws PackageGroupNotFoundException,
			PackageGroupLoadingException, PackageGroupConstructionException, PackageGroupConflictException,
			PackageGroupIOException;
}
