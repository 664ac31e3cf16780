/*
 * Read-only view of one catalog inside a package profile: its id, manufacturers, brand, localized
 * names, validity dates, price profile data and the packages it uses. Localized getters take a
 * LanguageList to choose a translation. The profile also links back to its package profile, its
 * package manager and the class loader for its catalog code.
 */
package egr.eai.dsr;

import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.LanguageList;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

public interface ICatalogProfile {

    IPackageProfile getPackageProfile();

    CatalogId getCatalogId();

    List<String> getManufacturers();

    List<String> getManufacturerIds();

    String getBrand();

    String getBrandId();

    String getName(LanguageList languages);

    String getCatalogName(LanguageList languages);

    String getDescription(LanguageList languages);

    /**
     * Deprecated; the overload that takes an ImagePurpose selects the logo by purpose instead of
     * by a default flag.
     */
    @Deprecated
    Path getLogo(boolean useDefault);

    Path getLogo(ImagePurpose purpose);

    /**
     * Catalog packages form a separate list from getPackages, and each list has its own has-check
     * by PackageId.
     */
    List<? extends IPackage> getCatalogPackages();

    boolean hasCatalogPackage(PackageId packageId);

    List<? extends IPackage> getPackages();

    /**
     * Declares PackageNotFoundException for a failed lookup; hasPackage tests an id without that
     * exception.
     */
    IPackage getPackage(PackageId packageId) throws PackageNotFoundException;

    boolean hasPackage(PackageId packageId);

    String getDistributionRegion();

    String getPriceProfileRegionId();

    int getPriceProfileVersion();

    LocalDate getValidFrom();

    LocalDate getValidTo();

    LocalDate getReleaseDate();

    IPackageManager getPackageManager();

    IOFMLClassLoader getCatalogClassLoader();
}
