/*
 * Builds a catalog profile from a package profile by checking the catalog section for brand,
 * brand_id and catalog_id, forming a CatalogId from the last two, and selecting the packages whose
 * type carries catalog data. While selecting, it requires all catalog packages to share one OFML
 * manufacturer and all non-empty commercial manufacturer ids to agree, and otherwise throws
 * InvalidCatalogProfileException. Package queries delegate to the wrapped package profile.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.InvalidCatalogProfileException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.ImmutableList;

import java.util.ArrayList;
import java.util.List;

//=================================================================================================
// RealCatalogProfile
//=================================================================================================

/*package*/ final class RealCatalogProfile extends CatalogProfile {
    /**
     * Delegates to the package profile, so the list holds all of its packages, not only the
     * catalog packages passed to the superclass.
     */
    public @Override ImmutableList<Package> getPackages() {
        return getPackageProfile().getPackages();
    }
    
    public @Override Package getPackage(PackageId pkgId) throws PackageNotFoundException {
        return getPackageProfile().getPackage(pkgId);
    }
    
    public @Override boolean hasPackage(PackageId pkgId) {
        return getPackageProfile().hasPackage(pkgId);
    }
    
    //---------------------------------------------------------------------------------------------
    
    /*package*/ RealCatalogProfile(
        PackageProfile pkgProf
    ) throws InvalidCatalogProfileException {
        // Both helpers are static because they run as super arguments before the instance exists;
        // Java evaluates them left to right, so identifier errors are reported before manufacturer
        // conflicts.
        super(pkgProf, getCatalogId(pkgProf), getCatalogPackages(pkgProf));
    }
    
    //---------------------------------------------------------------------------------------------
    
    static private CatalogId getCatalogId(
        PackageProfile pkgProf
    ) throws InvalidCatalogProfileException {
        // get catalog identifier
    	// get catalog section of package profile
        var catalogSec = pkgProf.getCatalogSection();
        // The brand is only checked for presence; it does not go into the CatalogId.
        if (catalogSec.getBrand().isEmpty()) {
            throw new InvalidCatalogProfileException(
                "'brand' missing in catalog profile %s", pkgProf.getConfigFileName()
            );
        }
        
        String manufacturerId = catalogSec.getBrandId();
        if (manufacturerId.isEmpty()) {
            throw new InvalidCatalogProfileException(
                "'brand_id' missing in catalog profile %s", pkgProf.getConfigFileName()
            );
        }
        
        String catalogName = catalogSec.getCatalogId();
        if (catalogName.isEmpty()) {
            throw new InvalidCatalogProfileException(
                "'catalog_id' missing in catalog profile %s", pkgProf.getConfigFileName()
            );
        }
        
        // An IllegalArgumentException from CatalogId is rethrown as InvalidCatalogProfileException
        // carrying the profile file name and the cause.
        try {
        	// create new catalog identifier
            return new CatalogId(manufacturerId, catalogName);
        } catch (IllegalArgumentException ex) {
            throw new InvalidCatalogProfileException(
                ex, "invalid 'catalog_id' in catalog profile %s",
                pkgProf.getConfigFileName()
            );
        }
    }
    
	//---------------------------------------------------------------------------------------------
	// getCatalogPackages
	//---------------------------------------------------------------------------------------------

    static private List<Package> getCatalogPackages(
        PackageProfile pkgProf
    ) throws InvalidCatalogProfileException {
        var catalogPkgs = new ArrayList<Package>();
        // null means no catalog package has set the manufacturer yet; each variable is passed
        // through the loop as the value later packages must match.
        String ofmlCatalogMfg = null, mfgCatalogMfg = null;
        for (var pkg: pkgProf.getPackages()) {
            var pkgType = pkg.getPackageType();
            if (pkgType.hasCatalogData()) {
                ofmlCatalogMfg = checkCatalogManufacturer(pkgProf, pkg, true, ofmlCatalogMfg);
                mfgCatalogMfg = checkCatalogManufacturer(pkgProf, pkg, false, mfgCatalogMfg);
                catalogPkgs.add(pkg);
            }
        }
        return catalogPkgs;
    }
    
    static private String checkCatalogManufacturer(
        PackageProfile pkgProf, Package pkg, boolean ofmlOnly, String catalogMfg
    ) throws InvalidCatalogProfileException {
        String pkgMfg;
        
        if (ofmlOnly) {
        	pkgMfg = pkg.getManufacturer();
        } else {
        	pkgMfg = pkgProf.getManufacturerId(pkg);
        	// An empty commercial id is skipped and leaves the expected value unchanged; ids "",
        	// "m1", "m1" yield "m1", while "m1", "m2" throw. OFML manufacturers are not skipped
        	// when empty.
        	if (pkgMfg.isEmpty()) return catalogMfg;
        }
        
        // The first manufacturer seen becomes the expected one for all later catalog packages.
        if (catalogMfg == null) {
            catalogMfg = pkgMfg;
        } else if (!catalogMfg.equals(pkgMfg)) {
            throw new InvalidCatalogProfileException(
                "catalog profile %s contains catalog pacakges for %s manufacturers '%s' and '%s'",
                pkgProf.getConfigFileName(), (ofmlOnly ? "OFML" : "commercial"),
                catalogMfg, pkgMfg
            );
        }
        
        return catalogMfg;
    }
}
