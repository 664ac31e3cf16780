/*
 * Registers data package profiles and answers lookups over the packages they contain. Registering
 * a profile reads the file, takes shared file locks on its library directories, loads each
 * package's config file, rejects id conflicts, and then indexes the packages globally or per
 * catalog profile. The expected order is one registerPackages call per profile, then
 * checkDependencies, then initializeCatalogProfiles, which fills the catalog map used by the
 * catalog lookups. Manufacturer and series names come from three sources: manufacturer config
 * files, an optional manufacturer database, and names gathered from packages. Data module (DLM)
 * licences are read from dlm directories. Per-instance state is cleared by unregisterPackages,
 * while the static lock and licensed-catalog maps are shared by every instance in the JVM.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.CannotLockDataException;
import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.dsr.ConflictingPackageException;
import egr.eai.dsr.DataDirectoryNotFoundException;
import egr.eai.dsr.Dependency;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageGroupManager;
import egr.eai.dsr.IPackageGroupSet;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.JRTLibType;
import egr.eai.dsr.ManufacturerDatabaseException;
import egr.eai.dsr.PackageManagerFactory;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.dsr.PackageProfileException;
import egr.eai.dsr.PackageProfileFormatException;
import egr.eai.dsr.PackageProfileIOException;
import egr.eai.dsr.PackageProfileNotFoundException;
import egr.eai.dsr.ProductDbType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IOFMLClassLoaderManager;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.eai.util.Translator;
import egr.epr.EPR;
import egr.epr.EPRException;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The instance collections have no locking of their own. Only the two static maps are guarded by
 * synchronized blocks, and the lazily built caches are volatile fields.
 */
final class PackageManager implements IPackageManager
{
    /**
     * Supplies directories, app services, properties, the licence manager and the logging context
     * used throughout.
     */
    private final IApplication m_app;
    /**
     * The Factory at the end of this class passes null here, so this value can be null.
     */
    private final DSRCache m_dsrCache;
    /**
     * Null when the application does not support the package group service.
     */
    private final IPackageGroupSet m_pkgGrpSet;
    /**
     * Null when the application has no user directory or the directory could not be created;
     * mergeDataProfiles then returns its input unchanged.
     */
    private final Path m_mergedProfilePath;
    private final Charset m_defaultEncoding;
    /**
     * Copied once at construction, so later changes to the startup file's list are not seen here.
     */
    private final ImmutableList<Pair<Pattern, String>> m_dataPathSubstitutions;
    /**
     * Ordered library directories of all registered profiles, without duplicates; adding entries
     * triggers a rescan of their dlm subdirectories.
     */
    private final ArrayList<Path> m_libPath;
    private final ArrayList<Path> m_extLibPath;
    /**
     * Directories whose shared lock this instance holds; unregisterPackages releases one lock
     * count for each entry.
     */
    private final HashSet<Path> m_lockedLibDirs;
    /**
     * Directories whose lock attempt failed; a later registration naming one of them fails without
     * retrying the lock.
     */
    private final HashSet<Path> m_notLockableLibDirs;
    /**
     * Compared against each registered package's GF version; if either version is null the
     * comparison is skipped.
     */
    private Version m_gfVersion;
    /**
     * Zero means not yet computed; see getSupportedVisibilities.
     */
    private int m_supportedVisibilities;

    /**
     * Memo keyed by data directory and package id. A null value records a failed or missing config
     * file so that it is not read again.
     */
    private final HashMap<Pair<Path, PackageId>, Package> m_loadedPkgCfgs = new HashMap<>();

    /**
     * Profiles in registration order; a profile is added only after its registration has fully
     * succeeded.
     */
    private final ArrayList<PackageProfile> m_pkgProfiles;
    /**
     * For each catalog id, the first catalog profile that passed the licence check; later profiles
     * with the same id are ignored.
     */
    private final HashMap<CatalogId, CatalogProfile> m_catProfMap;
    private ImmutableList<CatalogProfile> m_catProfList;

    /* maps for global packages */
    private final TreeMap<PackageId, Package> m_globPkgMap;

    /* cache of global and catalog profile packages by id */
    private volatile SortedArrayMap<PackageId, Package> m_pkgByIdCache;

    /* maps to determine a manufacturers alternative names */
    private final SortedArrayMap<String, ManuNameInfo> m_manuNameMap;

    /* data module licensing related fields */
    private final HashMap<String, Boolean> m_dlmStatus;
    /**
     * A single ManufacturerCfg can be stored under both its manufacturer id and an alternative id.
     */
    private final HashMap<String, ManufacturerCfg> m_manuCfgs;
    /**
     * Config files that failed to parse, so that later lookups return null instead of reading them
     * again.
     */
    private final HashSet<Path> m_failedManuCfgs;
    /**
     * Fallback source of manufacturer info and names when no config file is loaded for an id.
     */
    private IManufacturerDatabase m_manuDb;
    /**
     * Candidate DLM group names, built lazily. tryDLMModuleKeys moves a matching key to the front,
     * so the order changes at run time.
     */
    private final ArrayList<String> m_dlmModuleKeys;
    /**
     * dlm directories already scanned; updateDLMs compares this set with the current directories.
     */
    private final HashSet<Path> m_dlmDirectories;
    /**
     * Maps a DLM group key to the set of ids it licenses, for example manufacturer ids, host ids
     * or IPv4 addresses.
     */
    private final HashMap<String, HashSet<String>> m_dlmModules;
    /**
     * A value of -1 means not yet determined, 1 means a private DLM matched this host, and 0 means
     * none did.
     */
    private int m_privateDLM;

    /**
     * Built lazily on the first request; the volatile field publishes the finished immutable list
     * to other threads.
     */
    private volatile ImmutableList<Path> m_baseLibClassPath;
    private volatile IBaseLibClassLoader m_baseLibClassLoader;

    /**
     * Name of the application property read by getSupportedVisibilities.
     */
    private static final String SUPPORTED_VISIBILITIES =
            "egr.eai.dsr.SupportedVisibilities";

    /**
     * One reference-counted lock per library directory, shared by all instances; every access
     * synchronizes on this map.
     */
    private static final HashMap<Path, SharedLock> s_locks = new HashMap<>();
    /**
     * For each profile path, the licensed catalog ids with the licence id locked for each. It is
     * shared by all instances, guarded by synchronizing on itself, and not cleared by
     * unregisterPackages.
     */
    private static final HashMap<Path, Map<CatalogId, UUID>> s_licensedCatalogs =
            new HashMap<>();


    /**
     * startupFile is dereferenced without a null check. The closing updateDLMs call reads the root
     * etc/dlm and data/dlm directories before any profile is registered, because the library path
     * is still empty.
     */
    PackageManager(IApplication app, DSRCache dsrCache,
            Version gfVersion, IStartupFile startupFile)
    {
        if(app == null)
            throw new NullArgumentException("app");
        if(gfVersion == null)
            throw new NullArgumentException("gfVersion");
        m_app = app;
        m_dsrCache = dsrCache;
        // Resolved once at construction; it stays null if the service is not supported.
        m_pkgGrpSet = getPackageGroupSet(m_app);
        // Creates the merged-profile directories on disk right away; any failure is reported here,
        // and merging is disabled for this instance.
        m_mergedProfilePath = initializedMergedProfilePath(app);
        m_defaultEncoding = startupFile.getDefaultEncoding();
        m_dataPathSubstitutions = Immutable.copy(startupFile.getDataPathSubstitutions());
        m_libPath = new ArrayList<>();
        m_extLibPath = new ArrayList<>();
        m_lockedLibDirs = new HashSet<>();
        m_notLockableLibDirs = new HashSet<>();
        m_gfVersion = gfVersion;
        m_pkgProfiles = new ArrayList<>();
        m_catProfMap = new HashMap<>();
        m_catProfList = Immutable.emptyList();
        m_globPkgMap = new TreeMap<>();
        m_manuNameMap = new SortedArrayMap<>();
        m_dlmStatus = new HashMap<>();
        m_manuCfgs = new HashMap<>();
        m_failedManuCfgs = new HashSet<>();
        m_dlmModuleKeys = new ArrayList<>();
        m_dlmDirectories = new HashSet<>();
        m_dlmModules = new HashMap<>();
        // Private DLM detection is deferred until the first licence check needs it.
        m_privateDLM = -1;
        updateDLMs();
    }

    @Override
    public IPackageGroupSet getPackageGroupSet()
    {
        return m_pkgGrpSet;
    }

    /**
     * Registration order matters. The profile is loaded and validated first, then its library
     * directories are locked, then package configs are loaded and checked for conflicts, and only
     * then do shared paths, maps and caches change. A failure before the path extension leaves the
     * package indexes untouched, although any directories locked so far stay locked until
     * unregisterPackages.
     */
    @Override
    public void registerPackages(Path profilePath, boolean isCatalogProfile)
            throws PackageProfileException, DataDirectoryNotFoundException,
            ConflictingPackageException, CannotLockDataException
    {
        // A relative path with no root is resolved under the etc directory's data folder, so
        // "a/b.cfg" becomes <etc>/data/a/b.cfg. A relative path that still has a root component is
        // rejected.
        if(!profilePath.isAbsolute()) {
            if(profilePath.getRoot() != null)
                throw new IllegalArgumentException("invalid profile path: " + profilePath);
            profilePath = m_app.getEtcDir().resolve("data").resolve(profilePath);
        }

        PackageProfile pkgProf = new PackageProfile(m_app, this);
        // Byte-order-mark detection runs only for catalog profiles; traditional profiles pass null
        // as the charset.
        try(SeekableByteChannel sbc = Files.newByteChannel(profilePath)) {
            pkgProf.load(profilePath, (isCatalogProfile ? guessCharset(sbc) : null));
        } catch(FileNotFoundException | NoSuchFileException ex) {
            throw new PackageProfileNotFoundException(ex, "package profile '%s' not found",
                    profilePath);
        } catch(IOException ex) {
            throw new PackageProfileIOException(ex, "I/O exception reading package profile '%s'",
                    profilePath);
        } catch(ConfigFile.FormatException ex) {
            throw new PackageProfileFormatException(ex, "package profile '%s' has invalid format",
                    profilePath);
        }

        // The caller's flag must agree with the profile's content. A catalog profile needs a
        // catalog section, and a traditional profile must not have one.
        if(isCatalogProfile != pkgProf.isCatalogProfile()) {
            throw new PackageProfileFormatException(isCatalogProfile ?
                    "%s: catalog section missing" :
                    "%s: traditional data profile must not have a catalog section",
                    profilePath);
        }
            /* lock the library directories before loading the package configuration files */
        List<Path> libPath = pkgProf.getLibraryPath();
        List<Path> extLibPath = pkgProf.getExtendedLibraryPath();
        // Locking happens before the config files are loaded. One unlockable directory aborts the
        // registration, but directories already locked in this call stay recorded.
        if(!lockLibraryDirectories(libPath)) {
            throw new CannotLockDataException("locking of library directory failed");
        }

        PackageProfile.PkgList pkgList = pkgProf.loadPackageConfigFiles();
        // This check builds the package-by-id cache if it is missing, and it runs before any
        // shared state is changed.
        checkForConflictingPackages(pkgProf, pkgList);
        // DLM directories are rescanned only when the profile adds library directories that were
        // not already known.
        if(extendLibPath(libPath, m_libPath)) {
            updateDLMs();
        }
        extendLibPath(extLibPath, m_extLibPath);
        pkgProf.registerPackages(pkgList);

        // Each package gets a GF-version notice if needed, a notice for a non-final release state,
        // name-map entries, and a cache entry.
        for(Package pkg : pkgProf.getPackages()) {
            PackageId pkgId = pkg.getPackageId();
            if(!isCatalogProfile) {
                    /* only packages of traditional data profiles are global */
                m_globPkgMap.put(pkgId, pkg);
            }
            Version gfVersion = pkg.getGFVersion();
            // Example: with an application GF version of 2.1 and a package requiring 2.3,
            // compareTo is negative and a notice is issued; registration still continues.
            if(!m_gfVersion.isNull() && !gfVersion.isNull()) {
                if(m_gfVersion.compareTo(gfVersion) < 0) {
                    MsgStr str = i18n("Dependencies not satisfied. Application should be updated." +
                            "\n%1: GFVersion %2 < %3");
                    str.arg(pkg.getConfigFileName()).arg(m_gfVersion.toString())
                            .arg(gfVersion.toString());
                    Notification.notice(log(), str);
                }
            }
            String relState = pkg.getReleaseState();
            // An empty release state or "final" produces no notice. Any other value is reported
            // using the release text, or a generic text naming the state.
            if(!relState.isEmpty() && !relState.equals("final")) {
                String relText = pkg.getReleaseText(LanguageList.DEFAULT);
                if(relText.isEmpty())
                    relText = i18n("Non-official state: %1").arg(relState).toString();
                String manuName = pkg.getManufacturerName(LanguageList.DEFAULT);
                if(manuName.isEmpty())
                    manuName = pkg.getManufacturer();
                String prgName = pkg.getProgramName(LanguageList.DEFAULT);
                if(prgName.isEmpty())
                    prgName = pkg.getProgram();
                Notification.notice(log(), i18n("%1 - %2:\n%3")
                        .arg(manuName, prgName, relText));
            }
            // Adds this package's manufacturer and series names to the fallback name maps.
            initNameMaps(pkg);
            // The cache was built by checkForConflictingPackages above, so the new package is
            // added to it directly instead of rebuilding it.
            m_pkgByIdCache.put(pkgId, pkg);
        }
        m_pkgProfiles.add(pkgProf);
    }

    /**
     * Clears the registration state of this instance and releases one lock count for each
     * directory it locked. Licensed catalogs stay recorded in the static map, so registering the
     * same profile path again does not lock another licence for catalogs already recorded.
     */
    @Override
    public void unregisterPackages()
    {
        m_libPath.clear();
        m_extLibPath.clear();
        m_dlmDirectories.clear();
        m_dlmModules.clear();
        // The lock objects are shared with other instances. The file lock is released only when
        // the last holder's count drops to zero.
        synchronized(s_locks) {
            for(Path path : m_lockedLibDirs) {
                SharedLock lock = s_locks.get(path);
                if(lock != null) {
                    lock.release();
                }
            }
        }
        m_lockedLibDirs.clear();
        m_notLockableLibDirs.clear();
        m_pkgProfiles.clear();
        m_catProfMap.clear();
        m_catProfList = Immutable.emptyList();
        m_globPkgMap.clear();
        m_manuNameMap.clear();
        m_dlmStatus.clear();
        m_manuCfgs.clear();
        m_failedManuCfgs.clear();
        m_manuDb = null;
        m_pkgByIdCache = null;
    }

    /**
     * Returns a copy, so later registrations do not change the list the caller holds.
     */
    @Override
    public List<Path> getNotLockablePaths()
    {
        return (new ArrayList<Path>(m_notLockableLibDirs));
    }

    /**
     * Global packages are checked first, and failing ones are removed. Catalog profiles then check
     * their own packages against the reduced global map, and their result does not affect the
     * return value, which is false only if a default global package was removed.
     */
    @Override
    public boolean checkDependencies()
    {
        boolean rc = checkGlobalPackageDependencies();
        for(PackageProfile pkgProf : m_pkgProfiles) {
            if(pkgProf.isCatalogProfile())
                pkgProf.checkDependencies();
        }
        return (rc);
    }

    /**
     * Collects catalog profiles from every registered profile in registration order. A duplicate
     * catalog id keeps the first profile, and a profile that fails the licence check is left out
     * of both the map and the list.
     */
    @Override
    public void initializeCatalogProfiles()
    {
        ArrayList<CatalogProfile> catProfList = new ArrayList<>();
        for(PackageProfile pkgProf : m_pkgProfiles) {
            pkgProf.initializeCatalogProfiles();
            for(CatalogProfile catProf : pkgProf.getCatalogProfiles()) {
                CatalogId catalogId = catProf.getCatalogId();
                if(m_catProfMap.containsKey(catalogId)) {
                    log().info("duplicate catalog profile id '%s', additional catalog profile is ignored",
                            catalogId);
                } else {
                    // The licence check runs only for catalog ids not seen before, so a duplicate
                    // never consumes a licence.
                    if(checkOFMLCatalogLicense(catProf)) {
                        m_catProfMap.put(catalogId, catProf);
                        catProfList.add(catProf);
                    }
                }
            }
        }
        m_catProfList = Immutable.copy(catProfList);
    }

    @Override
    public List<Path> getLibraryPath()
    {
        return (Collections.unmodifiableList(m_libPath));
    }

    @Override
    public List<Path> getExtendedLibraryPath()
    {
        return (Collections.unmodifiableList(m_extLibPath));
    }

    @Override
    public List<PackageProfile> getPackageProfiles()
    {
        return (Collections.unmodifiableList(m_pkgProfiles));
    }

    /**
     * Looks only at the map filled by initializeCatalogProfiles; it throws rather than returning
     * null.
     */
    @Override
    public ICatalogProfile getCatalogProfile(CatalogId id) throws CatalogProfileNotFoundException
    {
        ICatalogProfile catProf = m_catProfMap.get(id);
        if(catProf == null)
            throw new CatalogProfileNotFoundException("catalog profile '%s' not found", id);

        return catProf;
    }

    @Override
    public List<CatalogProfile> getCatalogProfiles()
    {
        return (Immutable.wrap(m_catProfList));
    }

    /**
     * A profile that is itself a catalog profile matches whenever it contains the package. A
     * traditional profile shared by several catalog profiles matches only through the package's
     * catalog ids, which are computed on first need and reused for the rest of the loop.
     */
    @Override
    public List<ICatalogProfile> getCatalogProfiles(PackageId pkgId)
    {
        ArrayList<ICatalogProfile> catProfs = new ArrayList<>(2);
        List<PackageId> catalogIds = null;
        for(ICatalogProfile catProf : m_catProfList) {
            IPackageProfile dataProf = catProf.getPackageProfile();
            if(!dataProf.hasPackage(pkgId))
                continue;
            if(dataProf.isCatalogProfile())
                catProfs.add(catProf);
            else {
                // A traditional profile with exactly one catalog profile matches without looking
                // at catalog ids.
                switch(dataProf.getCatalogProfiles().size()) {
                case 0:
                        /* should not happen */
                    throw new AssertionError();
                case 1:
                        /* regardless of package type (product with/without catalog, catalog only,
                         * or attribute selection) just use catalog profile */
                    catProfs.add(catProf);
                    break;
                default:
                        /* more than one catalog profile; match via the package's catalog ids */
                    if(catalogIds == null) {
                        try {
                            IPackage pkg = dataProf.getPackage(pkgId);
                            switch(pkg.getPackageType()) {
                            case CatalogOnly:
                            case ProductWithCatalog:
                            case AttributeSelection:
                                    /* catalog identification via catalog package ids */
                                catalogIds = pkg.getCatalogs();
                                // Example: package P with catalogs [C1] yields [P, C1], and P with
                                // no catalogs yields [P], so the package's own id is always tried.
                                if(catalogIds.isEmpty()) {
                                        /* if catalog ids were not specified use the package id */
                                    catalogIds = Collections.singletonList(pkgId);
                                } else if(!catalogIds.contains(pkgId)) {
                                    ArrayList<PackageId> list =
                                            new ArrayList<>(1 + catalogIds.size());
                                    list.add(pkgId);
                                    list.addAll(catalogIds);
                                    catalogIds = list;
                                }
                                break;
                            // A product without a catalog matches only its listed catalogs; with
                            // none listed it matches no shared catalog profile.
                            case ProductWithoutCatalog:
                                catalogIds = pkg.getCatalogs();
                                break;
                            default:
                                catalogIds = Collections.emptyList();
                                break;
                            }
                        } catch(PackageNotFoundException ex) {
                            log().debug(ex);
                            catalogIds = Collections.emptyList();
                        }
                    }
                    for(PackageId catId : catalogIds) {
                        if(catProf.hasCatalogPackage(catId)) {
                            catProfs.add(catProf);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Results are ordered by ascending release date, oldest first.
        if(catProfs.size() > 1) {
                /* sort catalog profiles according to release date */
            Collections.sort(catProfs, (c1, c2) -> {
                return (c1.getReleaseDate().compareTo(c2.getReleaseDate()));
            });
        }
        return (catProfs);
    }

    /**
     * Returns the distinct catalog ids of getCatalogProfiles; the zero and one cases avoid
     * building a set.
     */
    @Override
    public Set<CatalogId> getCatalogProfileIds(PackageId id)
    {
        List<ICatalogProfile> catProfs = getCatalogProfiles(id);
        final int cnt = catProfs.size();
        switch(cnt) {
        case 0:
            return (Collections.emptySet());
        case 1:
            return (Collections.singleton(catProfs.get(0).getCatalogId()));
        default:
            HashSet<CatalogId> catIds = new HashSet<>(cnt);
            for(ICatalogProfile catProf : catProfs)
                catIds.add(catProf.getCatalogId());
            return (Collections.unmodifiableSet(catIds));
        }
    }

    /**
     * The lookup covers global packages and packages of catalog profiles, but not those of
     * traditional profiles beyond the global map.
     */
    @Override
    public Package getPackage(PackageId id) throws PackageNotFoundException
    {
        Package pkg = getPackageByIdCache().get(id);
        if(pkg == null)
            throw new PackageNotFoundException("package %s not found", id);

        return (pkg);
    }

    /**
     * Relies on the sorted order placing every package whose id partially matches forId
     * contiguously from forId onward. The scan stops at the first id that does not match.
     */
    @Override
    public List<? extends IPackage> getPackages(PackageId forId)
    {
        ArrayList<Package> packages = new ArrayList<>();
        for(Package pkg : getPackageByIdCache().tailMap(forId).values()) {
            if(!pkg.getPackageId().isPartialMatch(forId))
                break;
            packages.add(pkg);
        }
        return (packages);
    }

    /**
     * Lookup order: a full id with no catalog goes straight to getPackage. Otherwise the catalog
     * profile named by a non-compatibility catalog id is tried, then the global packages.
     */
    @Override
    public IPackage resolvePartialPackageId(PackageId pkgId, CatalogId catId)
            throws PackageNotFoundException
    {
        if(!pkgId.isPartial() && catId == null)
            return (getPackage(pkgId));

        if(catId != null && !catId.isCompatibilityId()) {
            ICatalogProfile catProf = m_catProfMap.get(catId);
            if(catProf != null) {
                IPackage pkg = catProf.getPackageProfile().tryGetPackage(pkgId);
                if(pkg != null)
                    return (pkg);
            }
        }

        // The ceiling entry is the smallest global id not below pkgId; only that single entry is
        // tested for a partial match.
        Map.Entry<PackageId, Package> entry = m_globPkgMap.ceilingEntry(pkgId);
        if(entry != null && entry.getKey().isPartialMatch(pkgId))
            return (entry.getValue());

        if(catId == null)
            throw new PackageNotFoundException("package %s not found", pkgId);
        else
            throw new PackageNotFoundException("package %s not found for catalog %s", pkgId, catId);
    }

    @Override
    public Charset getDefaultEncoding()
    {
        return (m_defaultEncoding);
    }

    @Override
    public SortedMap<PackageId, Package> getGlobalPackages()
    {
        return (Collections.unmodifiableSortedMap(m_globPkgMap));
    }

    /**
     * Returns the default packages among the global ones, in package id order.
     */
    @Override
    public List<Package> getDefaultPackages()
    {
        ArrayList<Package> pkgList = new ArrayList<>();
        for(Package pkg : m_globPkgMap.values()) {
            if(pkg.isDefaultPkg())
                pkgList.add(pkg);
        }
        return (pkgList);
    }

    @Override
    public ProductDbType getProductDbType(PackageId pkgId) throws PackageNotFoundException
    {
        return (getProductDbType(getPackage(pkgId)));
    }

    @Override
    public Set<String> getKnownManufacturerIds()
    {
        return (Collections.unmodifiableSet(m_manuNameMap.keySet()));
    }

    /**
     * The result is sorted and joins series ids known from the manufacturer config with those
     * gathered from packages. An invalid manufacturer id throws.
     */
    @Override
    public Set<String> getKnownSeriesIds(String manuId)
    {
        if(!IDCheck.isValidManufacturerId(manuId))
            throw new IllegalArgumentException("manuId: invalid manufacturer id");

        SortedArraySet<String> seriesIds = new SortedArraySet<>();
        ManufacturerCfg manuCfg = m_manuCfgs.get(manuId);
        if(manuCfg != null) {
            seriesIds.addAll(manuCfg.getKnownSeriesIds());
        }
        ManuNameInfo info = m_manuNameMap.get(manuId);
        if(info != null) {
            seriesIds.addAll(info.seriesMap.keySet());
        }
        return (seriesIds);
    }

    @Override
    public String getManufacturerName(String manuId, LanguageList langs)
    {
        return getManufacturerName(manuId).lookup(langs, "");
    }

    /**
     * Precedence: names from the manufacturer info come first, then the database name as a single
     * untagged entry. Names gathered from packages only fill missing language tags. Example: info
     * names {de, en} and package names {en, fr} give {de, en, fr}, with en taken from the info.
     */
    @Override
    public TranslationMap getManufacturerName(String manuId)
    {
        if(!IDCheck.isValidManufacturerId(manuId))
            throw new IllegalArgumentException("manuId: invalid manufacturer id");

        TranslationMap manuName = TranslationMap.EMPTY;
        IManufacturerInfo manuInfo = getManufacturerInfo(manuId);
        if(manuInfo != null) {
            manuName = manuInfo.getTranslatedValue("manufacturer_name");
        } else {
            IManufacturerDatabase manuDb = m_manuDb;
            if(manuDb != null) {
                try {
                    IManufacturerData manuData = manuDb.getManufacturerData(manuId, true);
                    if(manuData != null) {
                        String name = manuData.getName(LanguageList.DEFAULT);
                        if(!name.isEmpty())
                            manuName = TranslationMap.singletonMap(name);
                    }
                } catch(ManufacturerDatabaseException ex) {
                    log().debug(ex);
                }
            }
        }
        ManuNameInfo info = m_manuNameMap.get(manuId);
        if(info != null && !info.trName.isEmpty()) {
            // When the package names add nothing new, the existing map is returned unchanged and
            // no mutable copy is made.
            if(manuName.isEmpty())
                manuName = info.trName.asImmutableMap();
            else if(!manuName.keySet().containsAll(info.trName.keySet())) {
                TranslationMap builder = manuName.asMutableMap();
                info.trName.forEach((tag, text) -> builder.putIfAbsent(tag, text));
                manuName = builder;
            }
        }
        return (manuName);
    }

    @Override
    public String getSeriesName(String manuId, String seriesId, LanguageList langs)
    {
        return getSeriesName(manuId, seriesId).lookup(langs, "");
    }

    /**
     * The manufacturer config's series name has priority. If it is empty, the program names of the
     * best-weighted package for this series are used.
     */
    @Override
    public TranslationMap getSeriesName(String manuId, String seriesId)
    {
        if(!IDCheck.isValidManufacturerId(manuId))
            throw new IllegalArgumentException("manuId: invalid manufacturer id");
        if(!IDCheck.isValidSeriesId(seriesId))
            throw new IllegalArgumentException("seriesId: invalid series id");

        ManufacturerCfg manuCfg = m_manuCfgs.get(manuId);
        TranslationMap seriesName = (manuCfg != null ? manuCfg.getSeriesName(seriesId) :
                TranslationMap.EMPTY);
        if(seriesName.isEmpty()) {
            ManuNameInfo info = m_manuNameMap.get(manuId);
            if(info != null) {
                SeriesNameInfo sInfo = info.seriesMap.get(seriesId);
                if(sInfo != null) {
                    seriesName = sInfo.trName;
                    assert (seriesName.isImmutable());
                }
            }
        }
        return (seriesName);
    }

    /**
     * An empty id gives null. A loaded manufacturer config takes priority over the database, and
     * null is returned when neither exists.
     */
    @Override
    public IManufacturerInfo getManufacturerInfo(String manuId)
    {
        if(manuId.isEmpty())
            return (null);

        ManufacturerCfg manuCfg = m_manuCfgs.get(manuId);
        if(manuCfg != null)
            return (manuCfg);

        if(m_manuDb != null)
            return (m_manuDb.getManufacturerInfo(manuId, 0));

        return (null);
    }

    @Override
    public void setManufacturerDatabase(IManufacturerDatabase manufacturerDb)
    {
        m_manuDb = manufacturerDb;
    }

    @Override
    public IManufacturerDatabase getManufacturerDatabase()
    {
        return (m_manuDb);
    }

    /**
     * Expects the form "group::id". For example, "X::m1" tests whether group X lists m1. The
     * result is "1.0" when licensed and empty otherwise; a null name or one without "::" throws
     * NullArgumentException.
     */
    @Override
    public String queryDLM(String name)
    {
        int pos;

        if(name == null || (pos = name.indexOf("::")) == -1)
            throw new NullArgumentException("name");

        return (queryDLM(name.substring(0, pos), name.substring(pos + 2)) ? "1.0" : "");
    }

    /**
     * A concern is licensed for a manufacturer when the group "CONCERN_" + concernId lists that
     * manufacturer id.
     */
    @Override
    public boolean validateConcernDLM(String concernId, String manuId)
    {
        return queryDLM("CONCERN_" + concernId, manuId);
    }

    /**
     * Only traditional profiles that use versions are merged. They are grouped by a unique
     * concern, or else by a unique manufacturer, and each group keeps the position of its first
     * profile. Profiles that cannot be loaded, cannot be merged, or have neither id are passed
     * through unchanged.
     */
    @Override
    public List<Path> mergeDataProfiles(List<Path> paths)
    {
            /* without a directory for merged profiles the paths are used as is */
        if(m_mergedProfilePath == null)
            return (paths);

        ArrayList<Pair<Path, MergeablePackageProfile>> profiles = new ArrayList<>();
        HashMap<String, MergeablePackageProfile> concernProfileMap = new HashMap<>();
        HashMap<String, MergeablePackageProfile> manuProfileMap = new HashMap<>();

        /* file has to be analyzed; try to merge it with an already existing data module */
        for(Path path : paths) {
            MergeablePackageProfile mergeable = new MergeablePackageProfile(m_app);
            try {
                mergeable.load(path);
                // The concern takes priority, so profiles sharing a concern merge even when their
                // manufacturers differ.
                if(!mergeable.isCatalogProfile() && mergeable.isUsingVersion()) {
                    String concernId = mergeable.getUniqueConcern();
                    if(!concernId.isEmpty()) {
                        mergePackageProfile(profiles, concernProfileMap, path, concernId,
                                mergeable);
                    } else {
                        String manuId = mergeable.getUniqueManufacturer();
                        if(!manuId.isEmpty()) {
                            mergePackageProfile(profiles, manuProfileMap, path, manuId, mergeable);
                        } else {
                                /* package profile mergeable but no concern and no manufacturer;
                                 * use as is */
                            profiles.add(new Pair<>(path, mergeable));
                        }
                    }
                } else {
                        /* package profile not mergeable; use as is */
                    profiles.add(new Pair<>(path, mergeable));
                }
            } catch(IOException | ConfigFile.FormatException ex) {
                    /* no valid MergeablePackageProfile; use it as is */
                profiles.add(new Pair<>(path, null));
            }
        }

        // A null path marks a group that actually merged more than one profile. A single profile
        // stays under its own path.
        ArrayList<Path> paths2 = new ArrayList<>(profiles.size());
        for(Pair<Path, MergeablePackageProfile> pair : profiles) {
            Path path = pair.getFirst();
            if(path == null) {
                MergeablePackageProfile mergedPkgProf = pair.getSecond();
                byte[] digest = mergedPkgProf.computeDigest();
                String id = mergedPkgProf.getUniqueConcern();
                if(id.isEmpty()) {
                    id = mergedPkgProf.getUniqueManufacturer();
                    assert (!id.isEmpty());
                }
                // The file name combines the group id with a URL-safe Base64 digest, so identical
                // merged content maps to the same existing file and is not written again.
                String name = String.format(Locale.ROOT, "%s.%s.cfg", id,
                        Base64.toString(digest, Base64FormatFlag.URL));
                path = m_mergedProfilePath.resolve(name);
                if(!Files.exists(path)) {
                    try {
                        mergedPkgProf.write(path);
                    } catch(IOException ex) {
                        MsgStr str = i18n("Failed to write merged package profile '%1'.");
                        Notification.error(log(), ex, str.arg(path));
                        // If the write fails, the whole group is dropped from the result,
                        // including every original profile merged into it.
                        continue;
                    }
                }
            }
            paths2.add(path);
        }
        return (paths2);
    }

    /**
     * The LinkedHashSet keeps first-seen order and removes duplicates. Each class path entry of a
     * base library package is resolved against that package's directory.
     */
    @Override
    public List<Path> getBaseLibClassPath()
    {
        ImmutableList<Path> classPath = m_baseLibClassPath;
        if(classPath == null) {
            LinkedHashSet<Path> set = new LinkedHashSet<>();
            for(PackageProfile pkgProf : m_pkgProfiles) {
                for(Package pkg : pkgProf.getPackages()) {
                    if(pkg.getJRTLibType() == JRTLibType.Base) {
                        Path baseDir = pkg.getOfmlPath();
                        for(Path path : pkg.getJRTClassPath())
                            set.add(baseDir.resolve(path));
                    }
                }
            }
            classPath = Immutable.copy(set);
            m_baseLibClassPath = classPath;
        }
        return (classPath);
    }

    /**
     * The loader is cached only on success. After a class loading failure null is returned and
     * later calls try again; after an unsupported-service failure null is returned and nothing is
     * cached.
     */
    @Override
    public IBaseLibClassLoader getBaseLibClassLoader()
    {
        IBaseLibClassLoader classLoader = m_baseLibClassLoader;
        if(classLoader == null) {
            try {
                IOFMLClassLoaderManager clMgr =
                        m_app.getAppService(IOFMLClassLoaderManager.class);
                classLoader = clMgr.getBaseClassLoader(this);
                m_baseLibClassLoader = classLoader;
            } catch(ClassNotFoundException ex) {
                log().warn(ex, "failed to initialize OFML base lib class loader");
            } catch(ServiceNotSupportedException ex) {
                log().warnp("OFML class loading not supported");
                return (null);
            }
        }
        return (classLoader);
    }



    IApplication getApp()
    {
        return (m_app);
    }

    DSRCache getDSRCache()
    {
        return (m_dsrCache);
    }

    List<Pair<Pattern, String>> getDataPathSubstitutions()
    {
        return (m_dataPathSubstitutions);
    }

    /**
     * Prefix checks are case-sensitive. Examples: "OCD_4.1" gives OCD; "NULL" gives None; an empty
     * format gives None without a product database and Undefined with one; any other value gives
     * Other.
     */
    ProductDbType getProductDbType(IPackage pkg)
    {
        String productDataFormat = pkg.getProductDataFormat();
        if(productDataFormat.isEmpty()) {
            return (pkg.getProductDb().isEmpty() ? ProductDbType.None : ProductDbType.Undefined);
        }

        if(productDataFormat.startsWith("EPDF_"))
            return (ProductDbType.EPDF);
        if(productDataFormat.startsWith("EPL_"))
            return (ProductDbType.EPL);
        if(productDataFormat.startsWith("OCD_"))
            return (ProductDbType.OCD);
        if(productDataFormat.equals("NULL"))
            return (ProductDbType.None);

        return (ProductDbType.Other);
    }

    /**
     * The property is decoded once and cached. A missing property, or one that decodes to 0, falls
     * back to 65535, so the cached value is never 0 after the first call.
     */
    int getSupportedVisibilities()
    {
        int rc = m_supportedVisibilities;
        if(rc == 0) {
            String value = Funcs.getProperty(m_app, SUPPORTED_VISIBILITIES, "");
            if(!value.isEmpty())
                rc = PackageData.decodeVisibility(value);
            if(rc == 0)
                rc = 65535;
            m_supportedVisibilities = rc;
        }
        return (rc);
    }

    boolean hasCatalogProfile(CatalogId catalogId)
    {
        return (m_catProfMap.containsKey(catalogId));
    }

    /**
     * The file read is <dataDir>/registry/<manufacturer>_<program>_<region>_<version>.cfg. When
     * the package is already cached, the default and catalog flags can only be switched on by
     * later calls, never off.
     */
    Package loadPackageConfigFile(Path dataDir, PackageId pkgId, boolean isDefault,
            boolean forCatalog)
    {
        Pair<Path, PackageId> key = new Pair<>(dataDir, pkgId);
        Package pkg = m_loadedPkgCfgs.get(key);
        if(pkg != null) {
            if(isDefault && !pkg.isDefaultPkg()) {
                pkg.setDefaultPkg(true);
            }
            if(forCatalog && !pkg.isUsingVersion()) {
                pkg.setUsingVersion(true);
            }
            return (pkg);
        }
        // containsKey tells a cached failure, stored as null, apart from a key that was never
        // loaded.
        if(m_loadedPkgCfgs.containsKey(key))
            return (null);
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(pkgId.getManufacturer()).append('_').append(pkgId.getProgram())
                .append('_').append(pkgId.getRegion()).append('_').append(pkgId.getVersion())
                .append(".cfg");
        Path path = dataDir.resolve("registry").resolve(fileNameBuilder.toString());
        try {
            pkg = new Package(this, dataDir, isDefault, forCatalog, path);
            // The id stored in the file must equal the id encoded in its name; on a mismatch the
            // failure is cached like a read error.
            if(!pkgId.equals(pkg.getPackageId())) {
                MsgStr str = i18n("OFML manufacturer, program, region and/or major version stored in %1 "
                        + "do not match file name.");
                Notification.error(log(), str.arg(path));
                pkg = null;
            }
        } catch(ConfigFile.FormatException ex) {
            Notification.error(log(), ex, i18n("Error reading %1.").arg(path));
            pkg = null;
        } catch(NoSuchFileException ex) {
                /* missing configuration files are silently ignored */
            pkg = null;
        } catch(IOException ex) {
            Notification.error(log(), ex, i18n("I/O error reading %1.").arg(path));
            pkg = null;
        }
        // The result is cached even when it is null, so a missing or broken file is attempted only
        // once per directory and id.
        m_loadedPkgCfgs.put(key, pkg);
        return (pkg);
    }

    /**
     * Both ids are looked up in the cache and then on disk. A parsed config is cached under the
     * given id, or its own id when none was given, and also under the alternative id. A file that
     * failed to parse is remembered by path and skipped afterwards.
     */
    ManufacturerCfg loadManufacturerConfig(List<Path> paths, String manuId, String manuAltId)
    {
        if(manuId.isEmpty() && manuAltId.isEmpty())
            return (null);

        ManufacturerCfg manuCfg = null;
        if(!manuId.isEmpty()) {
            manuCfg = m_manuCfgs.get(manuId);
        }
        if(manuCfg == null && !manuAltId.isEmpty()) {
            manuCfg = m_manuCfgs.get(manuAltId);
        }
        if(manuCfg == null) {
            Path cfgFile = null;
            if(!manuId.isEmpty()) {
                cfgFile = lookupManufacturerConfig(paths, manuId);
            }
            if(cfgFile == null && !manuAltId.isEmpty()) {
                cfgFile = lookupManufacturerConfig(paths, manuAltId);
            }
            if(cfgFile == null)
                return (null);
            if(m_failedManuCfgs.contains(cfgFile))
                return (null);
            try {
                manuCfg = new ManufacturerCfg(this, manuId, cfgFile);
            } catch(ConfigFile.FormatException ex) {
                Notification.error(log(), MsgStr.wrap(ex.getLocalizedMessage()));
                m_failedManuCfgs.add(cfgFile);
                return (null);
            } catch(IOException ex) {
                Notification.error(log(), ex, i18n("IO error reading %1.").arg(cfgFile));
                m_failedManuCfgs.add(cfgFile);
                return (null);
            }
            if(manuId.isEmpty()) {
                manuId = manuCfg.getManufacturerId();
            }
            if(!manuId.isEmpty()) {
                m_manuCfgs.put(manuId, manuCfg);
            }
            if(!manuAltId.isEmpty()) {
                m_manuCfgs.put(manuAltId, manuCfg);
            }
        }
        return (manuCfg);
    }

    /**
     * The status is computed once per manufacturer and cached. The unlicensed warning appears only
     * when the status is first computed and the package is visible; otherwise it is skipped.
     */
    boolean checkDLM(Package pkg)
    {
        String manuId = pkg.getManufacturer();
        Boolean dlmStatus = m_dlmStatus.get(manuId);
        if(dlmStatus == null) {
            dlmStatus = checkDLM(manuId);
            // putIfAbsent keeps any entry stored while the status was being computed. If the two
            // disagree, the stored value wins and is returned.
            Boolean existing = m_dlmStatus.putIfAbsent(manuId, dlmStatus);
            if(existing != null) {
                if(!dlmStatus.equals(existing)) {
                    log().debug("conflicting DLM state for manufacturer '%s'", manuId);
                    dlmStatus = existing;
                }
            } else if(!dlmStatus && pkg.isVisible()) {
                    /* only issue warning for visible packages */
                String manuName = pkg.getManufacturerName(LanguageList.DEFAULT);
                if(manuName.isEmpty()) {
                    manuName = pkg.getManufacturer();
                }
                MsgStr str = i18n("Use of product data of manufacturer %1 (%2) not licensed.");
                Notification.warning(log(), str.arg(manuName, manuId));
            }
        }
        return (dlmStatus);
    }

    /**
     * The root data directory is returned as its real path when that can be resolved, otherwise as
     * its absolute path. The result is empty when the directory does not exist.
     */
    ImmutableList<Path> getDefaultLibraryPath()
    {
        Path path = m_app.getRootDir().resolve("data");
        if(!Files.isDirectory(path))
            return (Immutable.emptyList());

        try {
            path = path.toRealPath();
        } catch(IOException ex) {
            path = path.toAbsolutePath();
        }
        return (Immutable.singletonList(path));
    }

    /**
     * Each dependency is matched against global packages only. The found package must partially
     * match the full dependency id. If the dependency version has at least two components, the
     * package's minor version must not be lower, so requiring 1.3 fails against 1.2 but passes
     * against 1.5. The first failure is logged and ends the check.
     */
    boolean checkDependencies(PackageId pkgId, List<Dependency> dependencies)
    {
        for(Dependency dependency : dependencies) {
            PackageId dependId = dependency.packageId;
            PackageId dependId2 = dependId.getPartialId(false);
                /* only the global map is searched */
            Map.Entry<PackageId, Package> entry = m_globPkgMap.ceilingEntry(dependId2);
            Package dependPkg = (entry != null && entry.getKey().isPartialMatch(dependId2)) ?
                    entry.getValue() : null;
            String failureReason = null;
            if(dependPkg == null) {
                failureReason = String.format(Locale.ROOT, "%s is not available", dependId);
            } else {
                PackageId packageId2 = dependPkg.getPackageId();
                if(!packageId2.isPartialMatch(dependId)) {
                    failureReason = String.format(Locale.ROOT,
                            "%s differs in major version and/or region from available package %s",
                            dependId, packageId2);
                } else {
                        /* all major version numbers and the region id match; check package version */
                    Version pkgVersion = dependPkg.getVersion();
                    if(dependency.version.precision() >= 2 &&
                            dependency.version.minor() > pkgVersion.minor()) {
                        failureReason = String.format(Locale.ROOT,
                            "version %s of %s required, but only version %s available",
                            dependency.version.format(2), dependId, pkgVersion.format(2));
                    }
                }
            }
            if(failureReason != null) {
                log().info("dependency check failed for %s: %s", pkgId, failureReason);
                return (false);
            }
        }
        return (true);
    }

    /**
     * The next getPackageByIdCache call rebuilds the cache from the global map and the catalog
     * profiles.
     */
    void invalidatePackageByIdCache()
    {
        m_pkgByIdCache = null;
    }



    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Built from the global packages, then overlaid with catalog-profile packages, so a catalog
     * package replaces a global one with the same id. The volatile field is read once into a local
     * variable.
     */
    private SortedMap<PackageId, Package> getPackageByIdCache()
    {
        SortedArrayMap<PackageId, Package> cache = m_pkgByIdCache;
        if(cache == null) {
            cache = new SortedArrayMap<>(m_globPkgMap);
            for(PackageProfile pkgProf : m_pkgProfiles) {
                if(!pkgProf.isCatalogProfile())
                    continue;
                for(Package pkg : pkgProf.getPackages()) {
                    cache.put(pkg.getPackageId(), pkg);
                }
            }
            m_pkgByIdCache = cache;
        }
        return (cache);
    }

    /**
     * Only a different instance counts as a conflict. The same package loaded again from the same
     * directory is shared through the config memo, so it passes.
     */
    private void checkForConflictingPackages(PackageProfile profile, PackageProfile.PkgList packages)
            throws ConflictingPackageException
    {
        Map<PackageId, Package> cache = getPackageByIdCache();
        for(Package pkg : packages) {
            PackageId pkgId = pkg.getPackageId();
            Package existing = cache.get(pkgId);
            if(existing != null && existing != pkg) {
                throw new ConflictingPackageException(
                        "%s: package %s in data directory %s conflicts with already registered "
                        + "package %s in data directory %s", profile.getConfigFileName(), pkgId,
                        pkg.getDataDir(), existing.getPackageId(), existing.getDataDir());
            }
        }
    }

    /**
     * Appends the new entries in order and skips those already present. For example, path [A, B]
     * with input [B, C] becomes [A, B, C] and the method returns true. Empty input returns false.
     */
    private boolean extendLibPath(List<Path> inPath, ArrayList<Path> path)
    {
        if(inPath.isEmpty())
            return (false);

        boolean changed = false;
        if(path.isEmpty()) {
            path.addAll(inPath);
            changed = true;
        } else {
            for(Path p : inPath) {
                if(path.indexOf(p) == -1) {
                    path.add(p);
                    changed = true;
                }
            }
        }
        return (changed);
    }

    /**
     * Repeats until a full pass removes nothing, because removing one package can break packages
     * that depend on it.
     */
    private boolean checkGlobalPackageDependencies()
    {
        boolean rc = true;
        boolean changed;
        do {
            changed = false;
            Iterator<Package> iterator = m_globPkgMap.values().iterator();
            while(iterator.hasNext()) {
                Package pkg = iterator.next();
                if(!checkDependencies(pkg.getPackageId(), pkg.getDependencies())) {
                    // Only the removal of a default package makes the overall result false; other
                    // failing packages are dropped silently apart from the log entry.
                    if(pkg.isDefaultPkg())
                        rc = false;
                        /* remove the package from the global map */
                    iterator.remove();
                        /* and from all non-catalog profiles */
                    for(PackageProfile pkgProf : m_pkgProfiles) {
                        if(!pkgProf.isCatalogProfile() && pkgProf.containsPackage(pkg))
                            pkgProf.removePackage(pkg);
                    }
                    changed = true;
                }
            }
        } while(changed);
        return (rc);
    }

    /**
     * Manufacturer names are merged per language tag, with the first package to supply a tag
     * winning. For series, each id is scored against the lower-cased program name, and the
     * highest-scoring package supplies the series' names.
     */
    private void initNameMaps(Package pkg)
    {
            /* init the manu name map */
        String manuId = pkg.getManufacturerId();
        if(manuId.isEmpty())
            return;
        ManuNameInfo manuInfo = m_manuNameMap.computeIfAbsent(manuId, ManuNameInfo::new);
        pkg.getManufacturerNames().forEach((tag, text) -> manuInfo.trName.putIfAbsent(tag, text));
            /* init the series name map */
        String program = pkg.getProgram();
        if(program.isEmpty())
            return;
        String prgName = Strings.gToLower(program);
        List<String> seriesIds = pkg.getSeriesIds();
        if(seriesIds.isEmpty())
            return;
        for(String seriesId : seriesIds) {
            String seriesName = Strings.gToLower(seriesId);
            // Score: 1000 minus the edit distance, plus 100 when the series is a prefix of the
            // program or plus 50 when only the first characters match. For example, distance 2
            // with a prefix gives 1098, and distance 4 with a shared first character gives 1046.
            int weight = 1000 - Strings.gEditDistance(seriesName, prgName);
            if(prgName.startsWith(seriesName))
                weight += 100;
            else if(prgName.charAt(0) == seriesName.charAt(0))
                weight += 50;
            SeriesNameInfo seriesInfo = manuInfo.seriesMap.computeIfAbsent(seriesId,
                    SeriesNameInfo::new);
            // The comparison is strict, so on equal weights the package registered first keeps its
            // names.
            if(seriesInfo.weight < weight) {
                seriesInfo.trName = pkg.getProgramNames().asImmutableMap();
                seriesInfo.weight = weight;
            }
        }
    }

    /**
     * The first profile for an id goes into the list unchanged. When a second one arrives, the
     * first's entry gets a null path to mark it as merged; isMerged ensures this replacement
     * happens only once, and the group keeps the first profile's position.
     */
    private void mergePackageProfile(
            ArrayList<Pair<Path, MergeablePackageProfile>> profiles,
            HashMap<String, MergeablePackageProfile> mergedPkgProfs,
            Path path, String id, MergeablePackageProfile mergeable)
    {
        MergeablePackageProfile mergedPkgProf = mergedPkgProfs.putIfAbsent(id, mergeable);
        if(mergedPkgProf == null) {
            profiles.add(new Pair<>(path, mergeable));
            return;
        }
        if(!mergedPkgProf.isMerged()) {
            ListIterator<Pair<Path, MergeablePackageProfile>> iter = profiles.listIterator();
            while(iter.hasNext()) {
                Pair<Path, MergeablePackageProfile> pair = iter.next();
                if(pair.getSecond() == mergedPkgProf) {
                    iter.set(new Pair<>(null, mergedPkgProf));
                    break;
                }
            }
        }
        mergedPkgProf.merge(mergeable);
    }

    /**
     * Searches each directory's registry folder in order for "<id>.cfg". If nothing is found, it
     * retries once with the lower-cased id, so "ABC" tries ABC.cfg and then abc.cfg. A second
     * retry cannot happen because lower-casing an already lower-case id leaves it unchanged.
     */
    private Path lookupManufacturerConfig(List<Path> paths, String manuId)
    {
        String fileName = manuId + ".cfg";
        for(Path path : paths) {
            path = path.resolve("registry");
            path = Paths.gResolveFileName(path, fileName);
            if(Files.isRegularFile(path))
                return (path);
        }
        String nextManuId = Strings.gToLower(manuId);
        if(nextManuId.equals(manuId))
            nextManuId = null;
        return (nextManuId != null ? lookupManufacturerConfig(paths, nextManuId) : null);
    }

    /**
     * Takes a shared lock on each directory's ".lock" file, using one reference-counted lock
     * object per directory across all instances. Every directory is attempted even after a
     * failure. A lock file that cannot be opened leaves the directory recorded as locked and does
     * not make the result false.
     */
    private boolean lockLibraryDirectories(List<Path> paths)
    {
        boolean result = true;
        for(Path dir : paths) {
            try {
                if(m_lockedLibDirs.contains(dir))
                    continue;
                if(m_notLockableLibDirs.contains(dir)) {
                    result = false;
                    continue;
                }
                synchronized(s_locks) {
                    SharedLock lock = s_locks.get(dir);
                    if(lock == null) {
                        lock = new SharedLock(FileChannel.open(dir.resolve(".lock")));
                        s_locks.put(dir, lock);
                    }
                    if(lock.lock()) {
                        m_lockedLibDirs.add(dir);
                    } else {
                        result = false;
                        m_notLockableLibDirs.add(dir);
                    }
                }
            } catch(IOException ex) {
                m_lockedLibDirs.add(dir);
            }
        }
        return (result);
    }

    /**
     * The dlm directories are the root etc/dlm, the root data/dlm, and the dlm folder of each
     * library directory.
     */
    private void updateDLMs()
    {
        // A load factor of 1.0 with this capacity holds every entry without rehashing.
        HashSet<Path> dirs = new HashSet<>(2 + m_libPath.size(), 1.0f);
        Path rootDir = m_app.getRootDir();
        dirs.add(rootDir.resolve("etc").resolve("dlm"));
        dirs.add(rootDir.resolve("data").resolve("dlm"));
        for(Path path : m_libPath) {
            dirs.add(path.resolve("dlm"));
        }

        // If any scanned directory is no longer listed, all module data is dropped and every
        // directory is rescanned. If only directories were added, only the new ones are read.
        boolean added = !m_dlmDirectories.containsAll(dirs);
        boolean removed = !dirs.containsAll(m_dlmDirectories);
        if(removed) {
            m_dlmDirectories.clear();
            m_dlmModules.clear();
        }
        // Added directories can only grant licences, so only cached negative results are dropped;
        // removed directories can only revoke them, so only positive results are dropped.
        if(added && removed) {
            m_dlmStatus.clear();
        } else if(added) {
            m_dlmStatus.values().removeIf((value) -> !value);
        } else if(removed) {
            m_dlmStatus.values().removeIf((value) -> value);
        } else {
                /* no changes in DLMs */
            return;
        }

        // The reader is created on the first .dlm file and reused for every later directory.
        DLMReader dlmReader = null;
        for(Path dir : dirs) {
            if(m_dlmDirectories.add(dir)) {
                if(Files.exists(dir)) {
                    dlmReader = readDLMDirectory(dlmReader, dir);
                }
            }
        }
    }

    /**
     * Reads each *.dlm file and adds its second collection, the licensed ids, under every key in
     * its first collection. Files the reader returns null for are skipped, and a listing failure
     * is only logged.
     */
    private DLMReader readDLMDirectory(DLMReader reader, Path dir)
    {
        try(DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.dlm")) {
            for(Path file : stream) {
                if(reader == null)
                    reader = new DLMReader(m_app, m_app.getLogHandler());
                Pair<Collection<String>, Collection<String>> pair = reader.read(file);
                if(pair == null)
                    continue;
                for(String dlmKey : pair.getFirst()) {
                    HashSet<String> set = m_dlmModules.get(dlmKey);
                    if(set == null) {
                        set = new HashSet<>();
                        m_dlmModules.put(dlmKey, set);
                    }
                    set.addAll(pair.getSecond());
                }
            }
        } catch(IOException | DirectoryIteratorException ex) {
            log().info(ex, "failed to list content of '%s'", dir);
        }
        return (reader);
    }

    /**
     * The check order is: a private DLM for this host licenses everything; then a valid concern of
     * the manufacturer is tried against the module keys; then the manufacturer id itself.
     */
    private boolean checkDLM(String manuId)
    {
        if(manuId == null)
            throw new NullArgumentException("manu");

        if(m_dlmModuleKeys.isEmpty())
            initDLMModuleKeys();
        // Detection happens once per instance, and unregisterPackages does not reset it.
        if(m_privateDLM == -1) {
            m_privateDLM = (lookupPrivateDLM() ? 1 : 0);
        }
        if(m_privateDLM != 0)
            return (true);

        String concernId = getValidConcern(manuId);
        if(!concernId.isEmpty()) {
            try {
                if(tryDLMModuleKeys(concernId))
                    return (true);
            } catch(Exception ex) {
                // A failure during the concern lookup is only logged, and the manufacturer id is
                // still tried.
                log().debug(ex, "concern DLM lookup failed for '%s'", concernId);
            }
        }

        return (tryDLMModuleKeys(manuId));
    }

    /**
     * Returns true when any module key group lists the id, and moves that key to the front so that
     * the next lookup finds it first.
     */
    private boolean tryDLMModuleKeys(String manuId)
    {
        final int cnt = m_dlmModuleKeys.size();
        for(int i = 0; i < cnt; ++i) {
            String dlmKey = m_dlmModuleKeys.get(i);
            if(queryDLM(dlmKey, manuId)) {
                    /* move match to front so that later lookups find it faster */
                if(i != 0) {
                    m_dlmModuleKeys.remove(i);
                    m_dlmModuleKeys.add(0, dlmKey);
                }
                return (true);
            }
        }
        return (false);
    }

    /**
     * A concern counts only if the manufacturer info names one and the group "CONCERN_<concern>"
     * lists this manufacturer. Otherwise an empty string is returned.
     */
    private String getValidConcern(String manuId)
    {
        IManufacturerInfo manuInfo = getManufacturerInfo(manuId);
        if(manuInfo == null)
            return ("");
        String concernId = manuInfo.getConcernId();
        if(concernId.isEmpty())
            return ("");
        if(!validateConcernDLM(concernId, manuId))
            return ("");
        return (concernId);
    }

    private boolean lookupPrivateDLM()
    {
        if(lookupPrivateHostIdDLM())
            return (true);

        if(lookupPrivateIPAddrDLM())
            return (true);

        return (false);
    }

    /**
     * The host id is tested against the "PRIVATE" group first and then against every module key
     * group.
     */
    private boolean lookupPrivateHostIdDLM()
    {
        String hostId;
        try {
            hostId = EPR.getHostId().toString();
        } catch(EPRException ex) {
            MsgStr str = i18n("Failed to get host ID." +
                    " Host ID based private DLMs will not be available");
            Notification.warning(log(), ex, str);
            return (false);
        }

        ArrayList<String> keys = new ArrayList<>(1 + m_dlmModuleKeys.size());
        keys.add("PRIVATE");
        keys.addAll(m_dlmModuleKeys);
        for(String key : keys) {
            if(queryDLM(key, hostId)) {
                // The warning is shown unless the property is explicitly false. The IP-address
                // path has no such switch.
                if(!Funcs.isPropertyFalse(m_app, "egr.eai.fw.ShowPrivateDLMWarning"))
                    showPrivateDLMWarning();
                return (true);
            }
        }
        return (false);
    }

    /**
     * A private DLM applies only if every non-loopback IPv4 address of the host is listed under
     * "PRIVATE" and the host has no non-IPv4 address. For example, two IPv4 addresses with one
     * listed gives 1 < 2, so a notice is issued and the result is false.
     */
    private boolean lookupPrivateIPAddrDLM()
    {
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        } catch(UnknownHostException ex) {
            MsgStr str = i18n("Host lookup failed." +
                    " IP address based private DLMs will not be available.");
            Notification.warning(log(), ex, str);
            return (false);
        }

        int ipv4Cnt = 0;
        int dlmCnt = 0;
        boolean hasNonIPv4 = false;
        for(InetAddress addr : addrs) {
            if(!(addr instanceof Inet4Address)) {
                hasNonIPv4 = true;
                continue;
            }
            if(addr.isLoopbackAddress()) {
                    /* ignore loopback addresses */
                continue;
            }
            ++ipv4Cnt;
            byte[] raw = addr.getAddress();
            if(raw.length != 4) {
                    /* should not happen */
                log().debug("invalid length of IPv4 address (%d)", raw.length);
                continue;
            }
            // The masks turn signed bytes into 0 to 255, so the byte -64 prints as 192.
            int i0 = raw[0] & 0xFF;
            int i1 = raw[1] & 0xFF;
            int i2 = raw[2] & 0xFF;
            int i3 = raw[3] & 0xFF;
            String ipv4 = String.format(Locale.ROOT, "%d.%d.%d.%d", i0, i1, i2, i3);
            if(queryDLM("PRIVATE", ipv4)) {
                ++dlmCnt;
            }
        }

        // When no address matched, the method returns false without a notice, even on hosts with
        // non-IPv4 addresses.
        if(dlmCnt == 0)
            return (false);

        if(dlmCnt < ipv4Cnt) {
            MsgStr str = i18n("Existing private DLMs are ignored as the host has at least\none "
                    + "IPv4 address without a matching private DLM.");
            Notification.notice(log(), str);
            return (false);
        }
        if(hasNonIPv4) {
            MsgStr str = i18n("Private DLMs are not supportoed for hosts with non-IPv4 addresses.");
            Notification.notice(log(), str);
            return (false);
        }
        showPrivateDLMWarning();
        return (true);
    }

    private void showPrivateDLMWarning()
    {
        MsgStr str = i18n("Attention: This is a special private licenses version. DO NOT DISTRIBUTE!");
        Notification.warning(log(), str);
    }

    /**
     * Keys run from most to least specific. For example, application key A, vendor key V and
     * version 3.2 give A_V_3, A_V_3.2, A_3, A_3.2, A_V, A.
     */
    private void initDLMModuleKeys()
    {
        String appKey = m_app.getApplicationKey();
        String venKey = m_app.getVendorKey();
        Version appVersion = m_app.getVersion();
        String majorVersion = String.format("%d", appVersion.major());
        String majorMinorVersion = String.format("%d.%d",
                appVersion.major(), appVersion.minor());

        addDLMModuleKey(appKey, venKey, majorVersion);
        addDLMModuleKey(appKey, venKey, majorMinorVersion);
        addDLMModuleKey(appKey, null, majorVersion);
        addDLMModuleKey(appKey, null, majorMinorVersion);
        addDLMModuleKey(appKey, venKey, null);
        addDLMModuleKey(appKey, null, null);
            /* Basket specific keys for version 1.0 */
        if(appVersion.major() == 1 && appVersion.minor() > 0) {
            // For one specific application and vendor pair on version 1.x with a minor version
            // above 0, the keys "<app>_<vendor>_1.0" and "<app>_1.0" are also accepted.
            if(appKey.equals("OFMLBasket") && venKey.equals("EasternGraphics")) {
                String key = String.format("%d.0", appVersion.major());
                addDLMModuleKey(appKey, venKey, key);
                addDLMModuleKey(appKey, null, key);
            }
        }
    }

    /**
     * Joins the parts with underscores and leaves out any null part.
     */
    private void addDLMModuleKey(String appKey, String venKey, String versionKey)
    {
        StringBuilder builder = new StringBuilder(32);
        builder.append(appKey);
        if(venKey != null)
            builder.append('_').append(venKey);
        if(versionKey != null)
            builder.append('_').append(versionKey);
        m_dlmModuleKeys.add(builder.toString());
    }

    /**
     * An exact, case-sensitive membership test; an unknown group gives false.
     */
    private boolean queryDLM(String group, String manuId)
    {
        HashSet<String> manu = m_dlmModules.get(group);
        return (manu != null && manu.contains(manuId));
    }

    /**
     * No licence manager, or both features enabled, means the catalog is allowed without being
     * recorded. A catalog already recorded for the same profile path is allowed again. Without the
     * multiple-catalogs feature, any catalog recorded by any instance blocks all others. Otherwise
     * a licence is locked (or NIL_UUID is used when catalogs are unlimited) and recorded; any
     * exception rejects the catalog.
     */
    private boolean checkOFMLCatalogLicense(CatalogProfile catProf)
    {
        try {
            ILicenseManager licMgr = m_app.getLicenseManager();
            if(licMgr == null)
                return (true);
            boolean noCatLimit = Funcs.isFeatureEnabled(m_app, "egr.eai.dsr.NoCatalogLimit");
            boolean multCats = Funcs.isFeatureEnabled(m_app, "egr.eai.dsr.MultipleCatalogs");
            if(noCatLimit && multCats)
                return (true);
            synchronized(s_licensedCatalogs) {
                UUID licId;
                CatalogId catId = catProf.getCatalogId();
                Path profPath = catProf.getPackageProfile().getProfilePath();
                Map<CatalogId, UUID> licCats = s_licensedCatalogs.get(profPath);
                if(licCats != null && licCats.containsKey(catId))
                    return (true);

                if(!multCats && !s_licensedCatalogs.isEmpty()) {
                    Map.Entry<Path, Map<CatalogId, UUID>> entry =
                            s_licensedCatalogs.entrySet().iterator().next();
                        /* there is already a catalog profile registered and the application can not
                         * handle multiple catalogs, so this profile is rejected */
                    Path existingProfPath = entry.getKey();
                    // The HashMap's first entry is used only to name the existing catalog in the
                    // log message.
                    CatalogId existingCatId = entry.getValue().keySet().iterator().next();
                    log().info("catalog %s from profile %s not available because another catalog " +
                            "(%s from %s) is already registered and the application feature " +
                            "'egr.eai.dsr.MultipleCatalogs' is not enabled (or the license for " +
                            "this feature is not available)", catId, profPath, existingCatId,
                            existingProfPath);
                    return (false);
                }
                if(noCatLimit) {
                    licId = Util.NIL_UUID;
                } else {
                    String featureName = "egr.eai.dsr.ofml_catalog";
                    List<LicAttribute> emptyList = Collections.emptyList();
                    // The first element of the returned pair is taken as the licence id, and null
                    // means no licence was available.
                    licId = (UUID) licMgr.lockFeature(featureName, Version.NULL, emptyList).getFirst();
                    if(licId == null) {
                        log().info("catalog %s from profile %s not available due to " +
                                "insufficient OFML catalog licenses", catId, profPath);
                        return (false);
                    }
                }
                if(licCats == null) {
                    licCats = new HashMap<>(2);
                    s_licensedCatalogs.put(profPath, licCats);
                }
                licCats.put(catId, licId);
            }
            return (true);
        } catch(ArgumentException | LicenseManagementException ex) {
            log().debug(ex);
            return (false);
        }
    }

    /**
     * Returns null when the application does not offer the package group service.
     */
    private static IPackageGroupSet getPackageGroupSet(IApplication app)
    {
        try {
            IPackageGroupManager pkgGrpMgr = app.getAppService(IPackageGroupManager.class);
            return (pkgGrpMgr.getPackageGroupSet());
        } catch(ServiceNotSupportedException ex) {
            return (null);
        }
    }

    /**
     * Creates <userAppDir>/edsr/profiles one level at a time, because createDirectory does not
     * create parent directories. A failure is reported and gives null, which disables merging.
     */
    private static Path initializedMergedProfilePath(IApplication app)
    {
        Path dataProfilePath = app.getUserAppDir();
        if(dataProfilePath == null)
            return (null);

        try {
            dataProfilePath = dataProfilePath.resolve("edsr");
            if(!Files.isDirectory(dataProfilePath))
                Files.createDirectory(dataProfilePath);

            dataProfilePath = dataProfilePath.resolve("profiles");
            if(!Files.isDirectory(dataProfilePath)) {
                Files.createDirectory(dataProfilePath);
            }
            return (dataProfilePath);
        } catch(IOException ex) {
            Notification.error(Logger.get(app, LOG_FACILITY.get()), ex,
                    i18n("Failed to create directory '%1' for merged package profiles.")
                    .arg(dataProfilePath));
            return (null);
        }
    }

    /**
     * Only three bytes are read. A UTF-8 byte-order mark is left consumed at position 3, and the
     * UTF-16 marks are skipped by moving to position 2. Any other start rewinds to 0 and assumes
     * UTF-8; for example, a file starting FF FE is read as UTF-16LE from position 2.
     */
    private static Charset guessCharset(SeekableByteChannel sbc) throws IOException
    {
        assert (sbc.position() == 0);
        byte[] bom = new byte[3];
        int bomLen = sbc.read(ByteBuffer.wrap(bom));
        Charset charset;
        if(bomLen == 3 && bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF) {
            charset = StandardCharsets.UTF_8;
        } else if(bomLen >= 2 && bom[0] == (byte)0xFE && bom[1] == (byte)0xFF) {
            charset = StandardCharsets.UTF_16BE;
            sbc.position(2);
        } else if(bomLen >= 2 && bom[0] == (byte)0xFF && bom[1] == (byte)0xFE) {
            charset = StandardCharsets.UTF_16LE;
            sbc.position(2);
        } else {
            charset = StandardCharsets.UTF_8;
            sbc.position(0);
        }
        return (charset);
    }

    /**
     * Message ids are translated in the context of this class.
     */
    private static MsgStr i18n(String msgid)
    {
        return Translator.i18n(PackageManager.class, msgid);
    }



    /**
     * Holds the manufacturer and series names gathered from registered packages, used as a
     * fallback when configs and the database lack them.
     */
    private static final class ManuNameInfo
    {
        final String id;
        final TranslationMap trName = new TranslationMap();
        final SortedArrayMap<String, SeriesNameInfo> seriesMap = new SortedArrayMap<>();

        ManuNameInfo(String id)
        {
            this.id = id;
        }
    }

    /**
     * Holds the program names of the best-scoring package for a series. It starts at weight 0 with
     * empty names, so any positive score replaces it.
     */
    private static final class SeriesNameInfo
    {
        final String id;
        TranslationMap trName = TranslationMap.EMPTY;
        int weight;

        SeriesNameInfo(String id)
        {
            this.id = id;
        }
    }

    /**
     * A reference-counted shared lock on one directory's lock file. It is an inner class so that
     * it can log, and one instance is shared through the static map by every manager that locks
     * the same directory.
     */
    private final class SharedLock
    {
        private final FileChannel m_channel;
        private FileLock m_lock;
        private int m_lockCnt;


        SharedLock(FileChannel channel)
        {
            m_channel = channel;
        }


        /**
         * The first successful call takes an OS-level shared lock over the whole file; later calls
         * only increase the count. A null lock from tryLock or an I/O error means failure, and the
         * count is left unchanged.
         */
        boolean lock()
        {
            if(m_lock == null) {
                try {
                    m_lock = m_channel.tryLock(0L, Long.MAX_VALUE, true);
                } catch(IOException ex) {
                    log().debug(ex);
                }
                if(m_lock == null)
                    return (false);
            }
            ++m_lockCnt;
            return (true);
        }

        /**
         * Each release undoes one successful lock() call. When the count reaches zero the OS lock
         * is freed, but the channel stays open so a later lock() can acquire it again.
         */
        void release()
        {
            if(m_lock == null) {
                log().debug("attempt to release invalid lock");
                return;
            }
            if(--m_lockCnt == 0) {
                try {
                    m_lock.release();
                } catch(IOException ex) {
                    log().debug(ex);
                }
                m_lock = null;
            }
        }
    }

    /**
     * Factory class creating package manager instances.
     */
    public final static class Factory extends PackageManagerFactory
    {
        /**
         * Creates managers without a DSR cache.
         */
        protected @Override IPackageManager _newInstance(IApplication app, Version gfVersion,
                IStartupFile startupFile)
        {
            return new PackageManager(app, null, gfVersion, startupFile);
        }
    }
}
