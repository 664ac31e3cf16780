/*
 * Central registry for data packages. registerPackages takes in the packages of a data directory,
 * and afterwards packages, package profiles and catalog profiles can be queried by id. The
 * registry also answers manufacturer and series name lookups, holds a manufacturer database that
 * callers set from outside, merges data profiles, and provides the library paths and base library
 * class loader for JRT code.
 */
package egr.eai.dsr;

import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageList;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public interface IPackageManager {

    IPackageGroupSet getPackageGroupSet();

    /**
     * Declares a separate exception for each failure: a bad profile, a missing directory,
     * conflicting packages, or data that cannot be locked when lockData is requested.
     */
    void registerPackages(Path dataDirectory, boolean lockData)
            throws PackageProfileException, DataDirectoryNotFoundException,
            ConflictingPackageException, CannotLockDataException;

    void unregisterPackages();

    List<Path> getNotLockablePaths();

    boolean checkDependencies();

    void initializeCatalogProfiles();

    List<Path> getLibraryPath();

    List<Path> getExtendedLibraryPath();

    List<? extends IPackageProfile> getPackageProfiles();

    /**
     * Declares CatalogProfileNotFoundException for a failed lookup, whereas the list and id-set
     * getters below select by PackageId.
     */
    ICatalogProfile getCatalogProfile(CatalogId catalogId)
            throws CatalogProfileNotFoundException;

    List<? extends ICatalogProfile> getCatalogProfiles();

    List<? extends ICatalogProfile> getCatalogProfiles(PackageId pkgId);

    Set<CatalogId> getCatalogProfileIds(PackageId pkgId);

    IPackage getPackage(PackageId packageId) throws PackageNotFoundException;

    List<? extends IPackage> getPackages(PackageId id);

    /**
     * Takes a partial PackageId and a preferred CatalogId and returns a single package, or throws
     * PackageNotFoundException.
     */
    IPackage resolvePartialPackageId(PackageId id, CatalogId preferredCatid)
            throws PackageNotFoundException;

    Charset getDefaultEncoding();

    SortedMap<PackageId, ? extends IPackage> getGlobalPackages();

    List<? extends IPackage> getDefaultPackages();

    ProductDbType getProductDbType(PackageId packageId) throws PackageNotFoundException;

    Set<String> getKnownManufacturerIds();

    Set<String> getKnownSeriesIds(String uid);

    String getManufacturerName(String uid, LanguageList languages);

    TranslationMap getManufacturerName(String uid);

    String getSeriesName(String articlePrefix, String seriesName,
                         LanguageList languages);

    TranslationMap getSeriesName(String articlePrefix, String seriesName);

    IManufacturerInfo getManufacturerInfo(String manufacturer);

    /**
     * The manufacturer database is set from outside and read back with getManufacturerDatabase.
     */
    void setManufacturerDatabase(IManufacturerDatabase db);

    IManufacturerDatabase getManufacturerDatabase();

    String queryDLM(String query);

    boolean validateConcernDLM(String concern, String manufacturer);

    List<Path> mergeDataProfiles(List<Path> profilePaths);

    List<Path> getBaseLibClassPath();

    IBaseLibClassLoader getBaseLibClassLoader();
}
