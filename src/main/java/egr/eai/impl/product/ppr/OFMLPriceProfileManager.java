package egr.eai.impl.product.ppr;

import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.ofml.PriceProfileInformation;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.product.ppr.IOFMLPriceProfileCache;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.product.ppr.InvalidArticlePriceDataException;
import egr.eai.product.ppr.OFMLPriceProfileManagerFactory;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.util.CatalogId;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the {@link IOFMLPriceProfileManager} interface.
 */
final class OFMLPriceProfileManager implements IOFMLPriceProfileManager {

    /**
     * Main application instance.
     */
    private final IApplication m_app;
    /**
     * Package manager.
     */
    private final IPackageManager m_pkgMng;
    /**
     * Price profile cache.
     */
    private final IOFMLPriceProfileCache m_pprCache;
    /**
     * Paths of loaded price profile databases.
     */
    private final Map<PriceProfileInformation,Path> m_pprDbPaths;
    /**
     * Paths of accessed price profile databases.
     */
    private final Set<Path> m_usedDbPaths;


    /**
     * Instances are created only through Factory, which calls initialize() and binds dispose() to
     * the returned DispRef.
     */
    private OFMLPriceProfileManager(IApplication app, IPackageManager pkgMng, IOFMLPriceProfileCache pprCache) {
        if(app == null) {
            throw new NullArgumentException("app");
        }
        if(pkgMng == null) {
            throw new NullArgumentException("pkgMng");
        }
        if(pprCache == null) {
            throw new NullArgumentException("pprCache");
        }

        m_app = app;
        m_pkgMng = pkgMng;
        m_pprCache = pprCache;
        // Both collections are wrapped as synchronized because the manager may be called from
        // several threads. Iterating a synchronized set still needs a lock on the set itself,
        // which getUsedDatabasePaths() takes.
        m_pprDbPaths = Collections.synchronizedMap(new HashMap<>());
        m_usedDbPaths = Collections.synchronizedSet(new HashSet<>());
    }


    private void initialize() {
    }


    private void dispose() {
        // Closes only the databases this manager resolved. It works on a copy, so the live set is
        // never iterated while the cache is closing.
        m_pprCache.closePriceProfileDatabases(getUsedDatabasePaths());
    }


    /**
     * Applies all the necessary price profiles to the given purchase price and returns the adjusted price.
     * If no price profile exists, the result is {@code null}.
     * 
     * @param information information about the desired price profile.
     * @param manu manufacturer id of the article.
     * @param series series id of the article.
     * @param article article id of the article.
     * @param varCode variant code of the article.
     * @param currency currency of the purchase price.
     * @param purchPrice purchase price.
     * @return the adjusted purchase price (or {@code null}).
     * 
     * @throws CatalogProfileNotFoundException if no catalog profile with the catalog id information exists.
     * @throws InvalidArticlePriceDataException if the purchase price data has an invalid format.
     * @throws OfmlPPrDatabaseException if a price profile database access error occurs.
     */
    @Override
    public ArticlePrice applyPriceProfiles(PriceProfileInformation information, String manu, String series, String article, String varCode,
                                           Currency currency, ArticlePrice purchPrice)
                        throws CatalogProfileNotFoundException, InvalidArticlePriceDataException, OfmlPPrDatabaseException {
        // A null path means no price profile directory exists. The caller then gets null and the
        // price is left unadjusted.
        Path dbPath = getPriceProfileDatabasePath(information);
        if(dbPath == null) {
            return null;
        } else {
            return m_pprCache.applyPriceProfiles(dbPath, manu, series, article, varCode, information.getPriceProfileRegionId(),
                                                 currency, purchPrice);
        }
    }


    /**
     * 
     * @param information information about the desired price profile.
     * @return the path of the price profile database or {@code null} if none exists.
     * @throws CatalogProfileNotFoundException if no catalog profile exists for the catalog id of the given information.
     */
    private Path getPriceProfileDatabasePath(PriceProfileInformation information) throws CatalogProfileNotFoundException {
        Path dbPath = m_pprDbPaths.get(information);
        // containsKey separates "looked up, nothing found" (a stored null) from "never looked up".
        // Without it, a missing profile would be searched on disk on every call.
        if(dbPath != null || m_pprDbPaths.containsKey(information)) {
            // path has already been retrieved or found out to be not available
        } else {
            CatalogId catalogId = information.getCatalogId();
            String distrRegion = information.getDistributionRegion(),
                   priceProfileRegionId = information.getPriceProfileRegionId(),
                   priceProfileRegion = priceProfileRegionId;
            // A version of 0 or less means the path has no version directory.
            int ppVersion = information.getPriceProfileVersion();
            String version = ppVersion > 0 ? Integer.toString(ppVersion) : "";
            ICatalogProfile catProfile = m_pkgMng.getCatalogProfile(catalogId);
            String brand = catProfile.getBrand();
            List<Path> libraryPath = catProfile.getPackageProfile().getLibraryPath();

            // The search narrows in three steps: distribution region plus price profile region,
            // then distribution region alone, then no region. Example: regions "DE" and "A" with
            // version 3 try <lib>/<brand>/priceprofiles/3/DE_A, then .../3/DE, then .../3.
            dbPath = lookupPriceProfile(libraryPath, brand, version, distrRegion, priceProfileRegion);
            if(dbPath == null) {
                priceProfileRegion = "";
                dbPath = lookupPriceProfile(libraryPath, brand, version, distrRegion, priceProfileRegion);
                if(dbPath == null) {
                    distrRegion = "";
                    dbPath = lookupPriceProfile(libraryPath, brand, version, distrRegion, priceProfileRegion);
                }
            }

            // A null result is cached as well, so the fallback search runs at most once per
            // information value.
            m_pprDbPaths.put(information, dbPath);
            if(dbPath != null) {
                // Only paths that exist are recorded, so dispose() never asks the cache to close a
                // database that was not found.
                m_usedDbPaths.add(dbPath);
            }
        }
        return dbPath;
    }


    private Path lookupPriceProfile(List<Path> libPaths, String brand, String version, String distrRegion, String ppRegion) {
        // Library paths are tried in list order, and the first one with a matching directory wins.
        // Earlier entries therefore take precedence.
        for(Iterator<Path> iPath = libPaths.iterator(); iPath.hasNext(); ) {
            Path libPath = iPath.next();

            Path pprDbPath = lookupPriceProfile(libPath, brand, version, distrRegion, ppRegion);
            if(pprDbPath != null) {
                return pprDbPath;
            }
        }
        return null;
    }


    private Path lookupPriceProfile(Path libPath, String brand, String version, String distrRegion, String ppRegion) {
        // The layout is <libPath>/<brand>/priceprofiles[/<version>][/<distrRegion>[_<ppRegion>]].
        Path pprDbPath = libPath.resolve(brand).resolve("priceprofiles");
        if(!version.isEmpty()) {
            pprDbPath = pprDbPath.resolve(version);
        }
        if(!distrRegion.isEmpty()) {
            // ppRegion is ignored when distrRegion is empty, because the region directory needs a
            // distribution region.
            pprDbPath = pprDbPath.resolve(ppRegion.isEmpty() ? distrRegion : distrRegion + '_' + ppRegion);
        }

        // Only a directory counts. A plain file at that path yields null.
        return Files.isDirectory(pprDbPath) ? pprDbPath : null;
    }


    /**
     * 
     * @return a copy of the used price profile database paths.
     */
    private Collection<Path> getUsedDatabasePaths() {
        // ensure atomic access to m_usedDbPaths
        synchronized(m_usedDbPaths) {
            return new ArrayList<>(m_usedDbPaths);
        }
    }


    /**
     * Factory of {@link OFMLPriceProfileManager} instances.
     */
    public static final class Factory extends OFMLPriceProfileManagerFactory {

        /**
         * 
         * Creates a new OFMLPriceProfileManager instance.
         * 
         * @param app main application instance.
         * @param pkgMng package manager.
         * @param pprCache price profile cache.
         * 
         * @return the new OFMLPriceProfileManager instance.
         */
        @Override
        protected DispRef<IOFMLPriceProfileManager> _newInstance(IApplication app, IPackageManager pkgMng,
                                                                 IOFMLPriceProfileCache pprCache) {
            OFMLPriceProfileManager ppMng = new OFMLPriceProfileManager(app, pkgMng, pprCache);
            ppMng.initialize();
            // dispose() runs when the DispRef is disposed and closes the databases opened for this
            // manager.
            return DispRef.wrap(ppMng, OFMLPriceProfileManager::dispose);
        }
    }
}
