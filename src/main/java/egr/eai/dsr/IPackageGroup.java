/*
 * Describes a group of distribution packages with one data directory: a UUID and a digest, its
 * data profiles, its concern, its manufacturer names in sorted order and the ids of the packages
 * it contains.
 */
package egr.eai.dsr;

import egr.eai.util.PackageId;

import java.nio.file.Path;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

public interface IPackageGroup {

    UUID getGroupId();

    String getDigest();

    Path getDataDirectory();

    List<Path> getDataProfiles();

    String getConcern();

    SortedSet<String> getManufacturers();

    List<PackageId> getPackageIds();

    List<? extends IDistributionPackage> getDistributionPackages();
}
