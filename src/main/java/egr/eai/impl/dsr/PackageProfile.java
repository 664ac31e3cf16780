/*
 * Loads one package profile and keeps the packages that pass its checks. loadPackageConfigFiles
 * finds the data directories and reads the registry file of each listed library. registerPackages
 * then reconciles encodings, attaches manufacturer configuration, applies the DLM check and fills
 * the id map. checkDependencies drops packages whose dependencies fail, and
 * initializeCatalogProfiles groups what remains into catalog profiles. The sorted id map serves
 * exact and partial lookups, and a null value in it marks an id that is listed but has no usable
 * package.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.DataDirectoryNotFoundException;
import egr.eai.dsr.Dependency;
import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.InvalidCatalogProfileException;
import egr.eai.dsr.JRTLibType;
import egr.eai.dsr.ManufacturerDatabaseException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.jrt.IOFMLClassLoaderManager;
import egr.eai.util.CatalogId;
import egr.eai.util.DefaultEncodings;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.eai.util.Translator;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class PackageProfile extends PackageProfileBase implements IPackageProfile {
	private final PackageManager m_pkgMng;
	private Charset m_encoding;
	private ImmutableList<Path> m_dataDirs = Immutable.emptyList();
	private ImmutableList<Package> m_packages = Immutable.emptyList();
	private ImmutableList<CatalogProfile> m_catProfiles = Immutable.emptyList();
	/**
	 * Computed lazily on first call and then reused; volatile so a value stored by one thread is
	 * visible to others.
	 */
	private volatile ImmutableList<Path> m_catalogClassPath;
	private volatile IOFMLClassLoader m_catalogClassLoader;
	/**
	 * Sorted by PackageId so ceiling lookups can find full ids from partial ones. A null value
	 * comes from addPackageId or removePackage and means the id is known but unusable.
	 */
	private final TreeMap<PackageId,Package> m_pkgMap = new TreeMap<PackageId,Package>();
	
	PackageProfile(IApplication application, PackageManager pkgMng) {
		super(application);
		
		m_pkgMng = pkgMng;
	}

	public PackageManager getPackageManager() {
		return m_pkgMng;
	}

	public Path getProfilePath() {
		return Paths.gURItoPath(getConfigFileURI ());
	}

	@Override
	public List<Path> getLibraryPath() {
		return super.getLibraryPath();
	}

	@Override
	public List<Path> getExtendedLibraryPath() {
		return super.getExtendedLibraryPath();
	}

	/**
	 * Set by registerPackages, which falls back to the manager's default encoding when no package
	 * supplies one.
	 */
	public Charset getEncoding() {
		if (m_encoding == null)
			throw new IllegalStateException("packages haven't been loaded yet");
		
		return m_encoding;
	}
	
	@Override
	public boolean isUsingVersion() {
		return super.isUsingVersion();
	}
	
	@Override
	public boolean isCatalogProfile() {
		return super.isCatalogProfile();
	}

	@Override
	public ImmutableList<Package> getPackages() {
		return m_packages;
	}

	@Override
	public List<CatalogProfile> getCatalogProfiles() {
		return m_catProfiles;
	}

	@Override
	public boolean hasPackage(PackageId pkgId) {
		// A full id needs an exact key. A partial id takes the smallest key at or above it, which
		// must partially match it. A key mapped to null counts as absent.
		if (!pkgId.isPartial())
			return m_pkgMap.get(pkgId) != null;
		else {
			Map.Entry<PackageId,Package> e = m_pkgMap.ceilingEntry(pkgId);
			return (e != null && e.getKey().isPartialMatch(pkgId) && e.getValue() != null);
		}
	}

	@Override
	public Package getPackage(PackageId pkgId) throws PackageNotFoundException {
		Package pkg;
		if (!pkgId.isPartial())
			pkg = m_pkgMap.get(pkgId);
		else {
			Map.Entry<PackageId,Package> e = m_pkgMap.ceilingEntry(pkgId);
			pkg = (e != null && e.getKey().isPartialMatch(pkgId)) ? e.getValue() : null;
		}
		
		if (pkg == null)
			throw new PackageNotFoundException("package %s not found", pkgId);
		else
			return pkg;
	}

	@Override
	public Package tryGetPackage(PackageId pkgId) throws PackageNotFoundException {
		// Always uses the ceiling lookup, even for full ids. An id with no matching key yields
		// null, while a matching key whose value is null throws.
		Map.Entry<PackageId,Package> e = m_pkgMap.ceilingEntry(pkgId);
		if (e == null || !e.getKey().isPartialMatch(pkgId)) return null;
		if (e.getValue() == null) throw new PackageNotFoundException("package %s found, but disabled", pkgId);
		return e.getValue();
	}

	public List<Path> getCatalogClassPath() {
		ImmutableList<Path> cp = m_catalogClassPath;
		
		if (cp == null) {
			// LinkedHashSet drops jars listed by several packages and keeps them in package order.
			LinkedHashSet<Path> jars = new LinkedHashSet<Path>();
			
			for (Package p : m_packages) {
				if (p.getJRTLibType() == JRTLibType.Catalog) {
					Path ofmlPath = p.getOfmlPath();
					// Each class path entry is relative to its package's OFML directory.
					for (Path path : p.getJRTClassPath()) {
						jars.add(ofmlPath.resolve(path));
					}
				}
			}
			
			cp = Immutable.copy(jars);
			m_catalogClassPath = cp;
		}
		
		return cp;
	}

	public IOFMLClassLoader getCatalogClassLoader() {
		IOFMLClassLoader l = m_catalogClassLoader;
		
		// Nothing is cached when the service is unsupported, so each later call asks the service
		// again and logs the warning again.
		if (l == null)
			try {
				l = getApp().getAppService(IOFMLClassLoaderManager.class).getCatalogClassLoader(this);
				m_catalogClassLoader = l;
			}
			catch (ServiceNotSupportedException e) {
				log().warnp("OFML class loading not supported");
				return null;
			}
		
		return l;
	}

	List<Path> getDataDirectories() {
		return Immutable.wrap(m_dataDirs);
	}

	/**
	 * Must run before registerPackages, which reads the data directories stored at its end. Throws
	 * if no library path entry has a registry subdirectory.
	 */
	PkgList loadPackageConfigFiles() throws DataDirectoryNotFoundException {
		ArrayList<Path> dataDirs = findDataDirectories();
		if (dataDirs.isEmpty())
			throw new DataDirectoryNotFoundException("no registry directory found for package profile '%s'", getConfigFileName());

		boolean useVersion = isUsingVersion();
		
		ArrayList<Package> pkgs = new ArrayList<Package>();
		for (Section s : getSections()) {
			boolean defEnabled;
			Package p;
			
			// Only library sections list packages; other sections are skipped.
			if (!(s instanceof LibSection)) continue;
			LibSection ls = (LibSection) s;

			defEnabled = ls.isDefaultSection ();
			for (PackageId pkgId : ls.getLibraries ()) {
				p = null;
				// Data directories are searched in library path order, and the first directory
				// that yields a package wins.
				for (Path d : dataDirs) {
					p = m_pkgMng.loadPackageConfigFile(d, pkgId, defEnabled, useVersion);
					if (p != null) break;
				}

				// A missing registry file is reported, but the remaining libraries still load.
				if (p == null) {
					MsgStr msg = i18n("No registry file found for package %1.").arg(pkgId);
					Notification.error(log(), msg);
				}
				else
					pkgs.add(p);
			}
		}
		
		m_dataDirs = Immutable.copy(dataDirs);
		return new PkgList(pkgs);
	}
	
	/**
	 * Removes rejected packages from pl through its iterator, so pl ends up holding only the
	 * registered packages.
	 */
	void registerPackages(PkgList pl) {
		assert pl.origin() == this;
		
		Iterator<Package> iterator = pl.iterator();
		while (iterator.hasNext()) {
			Package p = iterator.next();

			Charset encoding = p.getEncoding();
			// A package without an encoding leaves the profile encoding unchanged, and the first
			// known encoding is adopted. Example: with the profile at A and a package at B,
			// commonEncoding(A, B) either replaces the profile encoding or, on null, drops the
			// package.
			if (m_encoding == null || encoding == null) {
				if (encoding != null)
					m_encoding = encoding;
			}
			else if (!m_encoding.equals(encoding)) {
				Charset common = DefaultEncodings.commonEncoding(m_encoding, encoding);
				if (common == null) {
					MsgStr msg = i18n("Package %1 is ignored because it uses a different encoding (%2) than previous packages of the same package profile (%3)").arg(p.getPackageId().toString(),encoding.name(),m_encoding.name());
					Notification.error(log(), msg);
					iterator.remove();
					continue;
				}
				else
					m_encoding = common;
			}
			
			// Only packages that pass the encoding check are linked back to this profile.
			p.addPackageProfile(this);
		}
		
		for (Package p : pl) {
			String manuId = p.getManufacturerId();
			String manu = p.getManufacturer();
			// Uses the data directories from loadPackageConfigFiles; a null result leaves the
			// package without a manufacturer configuration.
			ManufacturerCfg mfr = m_pkgMng.loadManufacturerConfig(m_dataDirs, manuId, manu);
			if (mfr != null) p.setManufacturerConfig(mfr);
		}
		
		for (iterator = pl.iterator(); iterator.hasNext(); ) {
			Package p = iterator.next();
			
			PackageId pkgId = p.getPackageId();
			
			if (m_pkgMng.checkDLM(p)) {
				m_pkgMap.put(pkgId, p);
			}
			else {
				// A package failing the DLM check is removed from the list and never enters the id
				// map, so lookups find nothing for it.
				iterator.remove();
				log().info("package %s ignored due to missing DLM", pkgId);
			}
		}
		
		m_packages = pl.toImmutableList();
		
		if (m_encoding == null)
			m_encoding = m_pkgMng.getDefaultEncoding();
	}
	
	boolean containsPackage(Package pkg) {
		return m_packages.contains(pkg);
	}
	
	/**
	 * Repeats whole passes until one removes nothing, because disabling a package can break the
	 * dependencies of packages already checked in that pass.
	 */
	void checkDependencies() {
		ArrayList<Package> pkgs = new ArrayList<Package>(m_packages);
		boolean hasRemovals = true;
		
		while (hasRemovals) {
			hasRemovals = false;
			
			for (Iterator<Package> iterator = pkgs.iterator(); iterator.hasNext(); ) {
				Package pkg = iterator.next();
				PackageId pkgId = pkg.getPackageId();
	
				boolean disable = false;
				
				ArrayList<Dependency> deps = new ArrayList<Dependency>(pkg.getDependencies());
				// Dependencies are walked from last to first. One with no matching id in this
				// profile stays in the list and is checked by the manager. One matched here is
				// accepted and removed only if the region agrees and the entry is not null;
				// otherwise the package is disabled.
				for (Iterator<Dependency> iteratorDep = Util.gNewReverseIterator(deps); iteratorDep.hasNext(); ) {
					PackageId depId = iteratorDep.next().packageId;
	
					PackageId partialId = depId.getPartialId(false);
					Map.Entry<PackageId,Package> e = m_pkgMap.ceilingEntry(partialId);
					if (e == null || !e.getKey().isPartialMatch(partialId)) continue;
						
					if (!e.getKey().getRegion().equals(depId.getRegion()) || e.getValue() == null) {
						log().info("dependency check failed for %s: %s is not available", pkgId, depId);
						disable = true;
						break;
					}
					
					iteratorDep.remove();
				}
				
				// Only the dependencies left unresolved here are passed to the manager.
				if (!disable && !deps.isEmpty())
					disable = !m_pkgMng.checkDependencies(pkgId, deps);
	
				if (disable) {
					iterator.remove();
					removePackage(pkg);
					hasRemovals = true;
				}
			}			
		}
	}
	
	/**
	 * Compares by identity. If pkg is not in the profile, only a debug message is logged.
	 * Otherwise the list is rebuilt without it and its map entry becomes null, so lookups report
	 * the id as disabled rather than unknown. The manager's id cache is then invalidated.
	 */
	void removePackage(Package pkg) {
		List<Package> pkgs = m_packages;
		
		int size = pkgs.size();
		Package arr[] = new Package[size];
		int len = 0;
		
		for (Package p : pkgs)
			if (p != pkg)
				arr[len++] = p;
		
		if (len == size) {
			log().debug("package %s to be removed not found in package profile %s", pkg.getPackageId(), getConfigFileName());
			return;
		}

		m_packages = Immutable.wrap(arr, len);
		m_pkgMap.put(pkg.getPackageId(), null);
		pkg.removePackageProfile(this);
		m_pkgMng.invalidatePackageByIdCache();
	}
	
	void initializeCatalogProfiles() {
		// A catalog profile yields one real catalog profile, or none if it is invalid.
		if (isCatalogProfile()) {
			try {
				m_catProfiles = Immutable.singletonList(new RealCatalogProfile(this));
			}
			catch (InvalidCatalogProfileException e) {
				log().info("%s (profile ignored)", e.getMessage());
			}
		}
		else {
			LinkedHashMap<CatalogId,FakeCatalogProfile.Data> catalogs = new LinkedHashMap<CatalogId,FakeCatalogProfile.Data>();
			HashSet<PackageId> unmappedProducts = new HashSet<PackageId>();
			
			// Every product package starts out unassigned and is cleared once some catalog claims
			// it.
			for (Package p : m_packages)
				if (p.getPackageType().hasProductData())
					unmappedProducts.add(p.getPackageId());
			
			for (Package p : m_packages) {
				if (!p.getPackageType().hasCatalogData()) continue;
				
				FakeCatalogProfile.Data cat;
				String manu = p.getManufacturer();
				String manuId = getManufacturerId(p);
				TrStrSet manuNames = getManufacturerNames(p);
				
				if (manuId.isEmpty()) {
					log().info("ignoring catalog of package %s due to failure to obtain commercial manufacturer ID", p.getPackageId());
					continue;
				}

				cat = null;
				// Packages share a catalog when manufacturer and manufacturer ID are equal and
				// their names per language do not conflict.
				for (FakeCatalogProfile.Data cpd : catalogs.values()) {
					if (cpd.manu.equals(manu) && cpd.manuId.equals(manuId) &&
							!cpd.manuNames.hasConflictingEntries(manuNames)) {
						cat = cpd;
						break;
					}
				}
				
				if (cat == null) {
					CatalogId catId; 
					int ver = 0;
						
					// Takes the lowest version not used by the manager or in this pass. Example:
					// if (manu, 0) and (manu, 1) already exist, the new catalog gets version 2.
					for (catId = new CatalogId(manu, ver); m_pkgMng.hasCatalogProfile(catId) ||
							catalogs.containsKey(catId); ) {
						catId = new CatalogId(manu, ++ver);
					}
					
					cat = new FakeCatalogProfile.Data(catId, manu, manuId);
					catalogs.put(catId, cat);
				}

				cat.manuNames.merge(manuNames);
				cat.catPkgs.add(p);
				unmappedProducts.remove(p.getPackageId());
			}
			
			ArrayList<CatalogProfile> catProfiles = new ArrayList<CatalogProfile>(catalogs.size());
			for (FakeCatalogProfile.Data cpd : catalogs.values()) {
				// The constructed profile may include product packages beyond the catalog
				// packages, so each of its packages is also cleared from the unassigned set.
				CatalogProfile cp = FakeCatalogProfile.construct(this, cpd);
				for (Package p : cp.getPackages())
					unmappedProducts.remove(p.getPackageId());
				catProfiles.add(cp);
			}
			m_catProfiles = Immutable.copy(catProfiles);
			
			if (!unmappedProducts.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (PackageId pkgId : unmappedProducts) {
					if (sb.length() != 0) sb.append(", ");
					sb.append(pkgId.toString());
				}
				log().info("the following product packages of data profile %s could not be assigned to a catalog: %s", getConfigFileName(), sb.toString());
			}
		}
	}
	
	/**
	 * Returns the package's own ID when set, or when the package has no catalog data. Otherwise it
	 * asks the manufacturer database, whose errors are logged and ignored. Finally it takes the ID
	 * used by other packages of the same manufacturer. An empty result makes
	 * initializeCatalogProfiles skip the package.
	 */
	String getManufacturerId(Package p) {
		String id = p.getManufacturerId();
		if (!id.isEmpty() || !p.getPackageType().hasCatalogData()) return id;
		
		String manu = p.getManufacturer();
		
		try {
			IManufacturerDatabase manuDb = m_pkgMng.getManufacturerDatabase();
			if (manuDb != null) {
				IManufacturerData manuData = manuDb.getManufacturerData(manu);
				if (manuData != null)
					id = manuData.getManufacturerId();
			}
		}
		catch (ManufacturerDatabaseException e) {
			log().debug(e);
		}
		
		if (id.isEmpty()) {
			// fall back to the ID used by other packages of the same manufacturer, if unambiguous
			for (Package p2 : m_packages) {
				if (!p2.getManufacturer().equals(manu)) continue;

				String id2 = p2.getManufacturerId();
				if (id2.isEmpty()) continue;
				
				if (id.isEmpty())
					id = id2;
				else if (!id.equals(id2))
					return "";
			}
		}
		
		return id;
	}
	
	/**
	 * Fills an empty library path first with the catalog default derived from the profile
	 * location, then with the manager default.
	 */
	protected void finishedLoading(boolean success) throws ConfigFile.FormatException {
		if (!success) return;

		ConfigSection config = getConfigSection();
		
		if (config.getLibPath().isEmpty()) {
			ImmutableList<Path> libPath = Immutable.emptyList();
			if (isCatalogProfile())
				libPath = getDefaultCatalogLibraryPath();
			if (libPath.isEmpty())
				libPath = m_pkgMng.getDefaultLibraryPath();
			
			config.setLibPath(libPath);
		}
		
		if (isCatalogProfile()) {
			CatalogSection catSection = getCatalogSection();
			
			String regionId = catSection.getPriceProfileRegionId();
			int version = catSection.getPriceProfileVersion();
			
			// Region and version must be given together. Example: region "" with version 3 throws
			// the ppr_version message.
			if (regionId.isEmpty() != (version == 0)) {
				if (version == 0)
					throw new ConfigFile.FormatException("ppr_region_id, if specified, requires valid ppr_version");
				else
					throw new ConfigFile.FormatException("ppr_version, if specified, requires valid ppr_region_id");
			}
		}
	}
	
	@Override
	protected ImmutableList<Path> fixLibPath(String s) throws FormatException {
		// Substitutions run in order, and each one rewrites the output of the one before.
		for (Pair<Pattern,String> subst : m_pkgMng.getDataPathSubstitutions())
			s = subst.getFirst().matcher(s).replaceAll(subst.getSecond());
		return super.fixLibPath(s);
	}
	
	@Override
	protected PackageId findMatchingPackageId(PackageId pkgId) {
		PackageId partialId = pkgId.getPartialId(false);

		// Matches by partial id, so a listed library can resolve to an already registered package
		// with a different full id.
		PackageId matchingId = m_pkgMap.ceilingKey(partialId);
		if (matchingId == null || !matchingId.isPartialMatch(partialId)) return null;
		
		return matchingId;
	}

	@Override
	protected void addPackageId(PackageId pkgId) {
		// Marks the id as known with no package yet.
		assert !m_pkgMap.containsKey(pkgId);
		
		m_pkgMap.put(pkgId, null);
	}
	
	// for a profile at <root>/catalogs/profiles/<file>, the default library path is <root>
	private ImmutableList<Path> getDefaultCatalogLibraryPath() {
		Path profilePath = getProfilePath();
		Path profileDir = profilePath.getParent();
		if (profileDir == null || !profileDir.endsWith("profiles"))
			return Immutable.emptyList();

		profileDir = profileDir.getParent();
		if (profileDir == null || !profileDir.endsWith("catalogs"))
			return Immutable.emptyList();

		profileDir = profileDir.getParent();
		if (profileDir == null) return Immutable.emptyList();
		
		try {
			// toRealPath fails if the directory does not exist; the absolute path is used in that
			// case.
			profileDir = profileDir.toRealPath();
		}
		catch (IOException e) {
			profileDir = profileDir.toAbsolutePath();
		}

		return Immutable.singletonList(profileDir);
	}
	
	private ArrayList<Path> findDataDirectories() {
		ArrayList<Path> result = new ArrayList<Path>();
		
		// Keeps library path entries that contain a registry subdirectory, in path order.
		for (Path p : getLibraryPath())
			if (Files.isDirectory(p.resolve("registry")))
				result.add(p);
		
		return result;
	}
	
	private TrStrSet getManufacturerNames(Package p) {
		TrStrSet manuNames = new TrStrSet();
		// Collects the manufacturer name for each package language and the default, skipping
		// languages with no name.
		for (String languageTag : p.getLanguages().withDefault()) {
			String manuName = p.getManufacturerName(LanguageList.getInstance(languageTag));
			if (manuName.isEmpty()) continue;
			manuNames.set(languageTag, manuName);
		}
		return manuNames;
	}
	
	private static MsgStr i18n(String transl) {
		return Translator.i18n(PackageProfile.class, transl);
	}
	
	/**
	 * Carries packages from loadPackageConfigFiles to registerPackages. origin lets
	 * registerPackages assert that the list came from the same profile, and the shared mutable
	 * list lets it drop rejected packages through the iterator.
	 */
	final class PkgList implements Iterable<Package> {
		private final ArrayList<Package> m_pkgs;
		
		private PkgList(ArrayList<Package> pkgs) {
			m_pkgs = pkgs;
		}
		
		public Iterator<Package> iterator() {
			return m_pkgs.iterator();
		}
		
		PackageProfile origin() {
			return PackageProfile.this;
		}
		
		ImmutableList<Package> toImmutableList() {
			return Immutable.copy(m_pkgs);
		}
	}
}
