/*
 * One package profile, found at getProfilePath, with its encoding, library paths, the packages and
 * catalog profiles it defines, and the class path and class loader for its catalog code.
 */
package egr.eai.dsr;

import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.util.PackageId;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;

public interface IPackageProfile {

    IPackageManager getPackageManager();

    Path getProfilePath();

    List<Path> getLibraryPath();

    List<Path> getExtendedLibraryPath();

    Charset getEncoding();

    boolean isUsingVersion();

    boolean isCatalogProfile();

    List<? extends IPackage> getPackages();

    List<? extends ICatalogProfile> getCatalogProfiles();

    boolean hasPackage(PackageId packageId);

    IPackage getPackage(PackageId packageId) throws PackageNotFoundException;

    /**
     * Declares the same exception as getPackage, so callers of either method must handle
     * PackageNotFoundException.
     */
    IPackage tryGetPackage(PackageId packageId) throws PackageNotFoundException;

    List<Path> getCatalogClassPath();

    IOFMLClassLoader getCatalogClassLoader();
}
