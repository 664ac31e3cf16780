package egr.eai.impl.dsr;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.SortedArraySet;
import egr.generic.io.Paths;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

///////////////////////////////////////////////////////////////////////////

/**
 * Abstract base class for {@link CatalogProfile} implementations.
 *
 */
abstract class CatalogProfile implements ICatalogProfile {
	/**
	 * Constructs a {@link CatalogProfile} initialized from the sections of a package profile.
	 *
	 * @param pkgProf
	 *            The package profile from which this catalog profile originated. Must not be {@code null}.
	 * @param catId
	 *            The catalog ID whose corresponding catalog data will be made available by this catalog profile. Must
	 *            not be {@code null}.
	 * @param catPkgs
	 *            The catalog packages of this catalog.
	 */
	protected CatalogProfile(PackageProfile pkgProf, CatalogId catId, List<Package> catPkgs) {
		PackageProfileBase.ConfigSection configSect = pkgProf.getConfigSection();
		PackageProfileBase.CatalogSection catSect = pkgProf.getCatalogSection();

		// m_pkgProf is assigned first because fixReleaseDate, the manufacturer helpers,
		// makeCompleteCatalogNames and fetchLogos all read it or its packages.
		m_pkgProf = pkgProf;
		m_catId = catId;

		m_catNames = configSect.getNames();
		m_descrs = configSect.getDescriptions();

		m_distRegion = catSect.getDistributionRegion();
		m_pprRegionId = catSect.getPriceProfileRegionId();
		m_pprVersion = catSect.getPriceProfileVersion();
		m_validFrom = catSect.getValidFrom();
		m_validTo = catSect.getValidTo();
		// A release date equal to the default is replaced by the latest release date among the
		// profile's packages, so the catalog is never dated before its newest package.
		m_releaseDate = fixReleaseDate(catSect.getReleaseDate());

		// m_catPkgs must be set before getAllManufacturers runs below, which reads its first
		// element.
		m_catPkgs = Immutable.copy(catPkgs);
		// The IDs are kept sorted so that hasCatalogPackage can look up partial IDs with ceiling.
		m_catPkgIds = new SortedArraySet<>(Immutable.map(m_catPkgs, p -> p.getPackageId()));

		// Both lists start with the first catalog package's value, followed by the distinct
		// non-empty values of all profile packages in profile order.
		m_manus = getAllManufacturers();
		m_manuIds = getAllManufacturerIds();
		m_brand = catSect.getBrand();
		m_brandId = catSect.getBrandId();
		// This must follow the m_brandId assignment, because the brand ID selects the brand name
		// used as the prefix of each name.
		m_names = makeCompleteCatalogNames(m_catNames);

		// This stays last because the logo search reads m_catId and m_brand.
		m_logos = fetchLogos();
	}

	/**
	 * Constructs a {@link CatalogProfile} initialized from a real catalog.
	 *
	 * @param pkgProf
	 *            The package profile from which this catalog profile originated. Must not be {@code null}.
	 * @param catId
	 *            The catalog ID whose corresponding catalog data will be made available by this catalog profile. Must
	 *            not be {@code null}.
	 * @param manus
	 *            The manufacturers of this catalog; the first one is used as the brand. Must not be empty.
	 *
	 */
	protected CatalogProfile(PackageProfile pkgProf, CatalogId catId, List<String> manus, List<String> manuIds,
			TrStrSet names, List<Package> realPkgs) {
		m_pkgProf = pkgProf;
		m_catId = catId;

		m_manus = Immutable.copy(manus);
		m_manuIds = Immutable.copy(manuIds);

		// An empty manus list throws here, hence the non-empty precondition. manuIds may be empty,
		// in which case the brand ID is "".
		m_brand = manus.get(0);
		m_brandId = manuIds.isEmpty() ? "" : manuIds.get(0);

		// This variant has no configuration section, so the catalog names and descriptions stay
		// empty. The complete names are taken from names unchanged instead of being built by
		// makeCompleteCatalogNames.
		m_catNames = new TrStrSet();
		m_descrs = new TrStrSet();

		m_names = names;

		m_distRegion = "";
		m_pprRegionId = "";
		m_pprVersion = 0;
		m_validFrom = PackageProfileBase.DEFAULT_VALID_FROM;
		m_validTo = PackageProfileBase.DEFAULT_VALID_TO;
		// Passing the default date through fixReleaseDate makes this the latest package release
		// date whenever some package is newer.
		m_releaseDate = fixReleaseDate(PackageProfileBase.DEFAULT_RELEASE_DATE);

		m_catPkgs = Immutable.copy(realPkgs);
		m_catPkgIds = new SortedArraySet<>(Immutable.map(realPkgs, p -> p.getPackageId()));

		// This must come after m_brand and m_catId are set.
		m_logos = fetchLogos();
	}

	@Override
	public PackageProfile getPackageProfile() {
		return m_pkgProf;
	}

	@Override
	public CatalogId getCatalogId() {
		return m_catId;
	}

	public List<String> getManufacturers() {
		return m_manus;
	}

	public List<String> getManufacturerIds() {
		return m_manuIds;
	}

	public String getBrand() {
		return m_brand;
	}

	public String getBrandId() {
		return m_brandId;
	}

	public List<Package> getCatalogPackages() {
		return m_catPkgs;
	}

	@Override
	public boolean hasCatalogPackage(PackageId catPkg) {
		// A complete ID needs an exact member. For a partial ID only the ceiling is tested, which
		// is the smallest stored ID not below catPkg.
		if (!catPkg.isPartial())
			return m_catPkgIds.contains(catPkg);
		PackageId id = m_catPkgIds.ceiling(catPkg);
		return id != null && id.isPartialMatch(catPkg);
	}

	@Override
	public abstract ImmutableList<Package> getPackages();

	public String getDistributionRegion() {
		return m_distRegion;
	}

	public String getPriceProfileRegionId() {
		return m_pprRegionId;
	}

	public int getPriceProfileVersion() {
		return m_pprVersion;
	}

	public LocalDate getValidFrom() {
		return m_validFrom;
	}

	public LocalDate getValidTo() {
		return m_validTo;
	}

	@Override
	public LocalDate getReleaseDate() {
		return m_releaseDate;
	}

	/**
	 * Returns the name of the catalog, which may include the brand name.
	 *
	 * @param defLangs
	 *            A list of languages that shall be tried in order to find a name in one of these languages.
	 *
	 * @return The name in one of the requested languages.
	 */
	public String getName(LanguageList defLangs) {
		return m_names.get(defLangs);
	}

	/**
	 * Returns a translated catalog name.
	 *
	 * @param lang
	 *            A list of languages that shall be tried in order to find a catalog name in one of these languages.
	 *            Must not be {@code null}.
	 *
	 * @return The catalog name in one of the requested languages.
	 */
	public String getCatalogName(LanguageList lang) {
		return m_catNames.get(lang);
	}

	/**
	 * Returns a translated catalog description.
	 *
	 * @param lang
	 *            A list of languages that shall be tried in order to find a catalog description in one of these
	 *            languages. Must not be {@code null}.
	 *
	 * @return The catalog description in one of the requested languages.
	 */
	public String getDescription(LanguageList lang) {
		return m_descrs.get(lang);
	}

	/**
	 * Returns the path to a catalog logo. The method makes a "best effort" to find a logo. If no logo could be found,
	 * or if a path is invalid, the method returns {@code null}.
	 *
	 * <p>
	 * Files are searched first in the {@code catalogs/images} subdirectories of the data directories, using the base
	 * name {@code <brand>_<id>}, and then in the {@code registry/<brand>} subdirectories, using the base name
	 * {@code <brand>}, where {@code <brand>} is the {@linkplain #getBrand() catalog brand}. The base name is followed
	 * by {@code _} for the small logo, nothing for the normal logo and {@code _l} for the large logo, and then by one
	 * of the suffixes {@code .png} and {@code .jpg}.
	 *
	 * @param smallSize
	 *            If {@code true}, the small logo is requested; otherwise, the normal logo is requested.
	 *
	 * @return The path of the logo file or {@code null} if no suitable logo could be found.
	 */
	@Deprecated
	public Path getLogo(boolean smallSize) {
		// true maps to SmallIcon and false to Icon, so the large logo cannot be reached through
		// this overload.
		return getLogo(smallSize ? ImagePurpose.SmallIcon : ImagePurpose.Icon);
	}

	public Path getLogo(ImagePurpose purpose) {
		Logos logos = m_logos;
		// Purposes other than Icon, Image and SmallIcon have no logo and yield null.
		if (purpose == ImagePurpose.Icon)
			return logos.normal;
		else if (purpose == ImagePurpose.Image)
			return logos.large;
		else if (purpose == ImagePurpose.SmallIcon)
			return logos.small;
		else
			return null;
	}

	@Override
	public PackageManager getPackageManager() {
		return m_pkgProf.getPackageManager();
	}

	public IOFMLClassLoader getCatalogClassLoader() {
		return m_pkgProf.getCatalogClassLoader();
	}

	/**
	 * Determines if the names of this catalog profile differ from the given names.
	 *
	 * <p>
	 * The names differ only if there is at least one common language whose associated name is different. In all other
	 * cases, including the case when there is no common language, this method returns {@code false}.
	 *
	 * @param that
	 *            The names to which the names of this profile must be compared. Must not be {@code null}.
	 *
	 * @return {@code true} if the names differ.
	 *
	 * @see #getName
	 */
	boolean differsInName(TrStrSet that) {
		// Only languages present in both sets are compared. For example, this {de:"A", en:"B"}
		// against {en:"C"} gives true, but against {fr:"X"} it gives false.
		TrStrSet thisNames = m_names;
		int size = thisNames.getSize();
		for (int i = 0; i < size; ++i) {
			String thisLang = thisNames.getLang(i);
			String thisName = thisNames.getStr(i);

			if (!that.contains(thisLang, false))
				continue;
			String thatName = that.get(thisLang);
			if (!thatName.equals(thisName)) {
				return true;
			}
		}
		return false;
	}

	///////////////////////////////////////////////////////////////////////////

	private IApplication getApp() {
		return m_pkgProf.getApp();
	}

	private ILogger log() {
		return Logger.get(getApp(), LOG_FACILITY.get());
	}

	///////////////////////////////////////////////////////////////////////////

	private LocalDate fixReleaseDate(LocalDate date) {
		// Only the default date is replaced. With package dates d1 < d2, the result is d2 if d2 is
		// later than the default. Otherwise the default is kept.
		if (date.equals(PackageProfileBase.DEFAULT_RELEASE_DATE)) {
			for (Package pkg : m_pkgProf.getPackages()) {
				LocalDate pkgDate = pkg.getReleaseDate();
				if (date.compareTo(pkgDate) < 0)
					date = pkgDate;
			}
		}
		return date;
	}

	///////////////////////////////////////////////////////////////////////////

	private ImmutableList<String> getAllManufacturers() {
		return getAllManufacturerIds(Package::getManufacturer);
	}

	///////////////////////////////////////////////////////////////////////////

	private ImmutableList<String> getAllManufacturerIds() {
		return getAllManufacturerIds(pkg -> m_pkgProf.getManufacturerId(pkg));
	}

	///////////////////////////////////////////////////////////////////////////

	private ImmutableList<String> getAllManufacturerIds(Function<Package, String> func) {
		// LinkedHashSet keeps the first-seen order and drops duplicates, so index 0 stays the
		// first catalog package's value.
		Set<String> manus = new LinkedHashSet<>();
		if (!m_catPkgs.isEmpty()) {
			Package catPkg = m_catPkgs.get(0);
			// This value is added even when empty, unlike the values from the loop below, so it
			// leads the list whenever catalog packages exist.
			manus.add(func.apply(catPkg));
		}
		for (Package pkg : m_pkgProf.getPackages()) {
			String manu = func.apply(pkg);
			if (!manu.isEmpty())
				manus.add(manu);
		}

		return Immutable.copy(manus);
	}

	///////////////////////////////////////////////////////////////////////////

	private Logos fetchLogos() {
		// Slot 0 holds the small logo, 1 the normal one and 2 the large one. A filled slot is
		// never overwritten, so earlier directories and the catalog-specific base name take
		// precedence.
		Path[] paths = new Path[3];

		try {
			if (!m_catId.isCompatibilityId()) {
				String id = m_catId.toString();
				// This drops everything up to and including the first ':'. Without a ':', indexOf
				// gives -1 and the whole string is kept.
				id = id.substring(id.indexOf(':') + 1);

				// For example, brand "b" and ID "x:c1" give the base name "b_c1".
				String base = m_brand + "_" + id;

				for (Path dir : getCatalogResourceDirectories())
					fetchLogos(dir, base, paths);
			}

			// The brand-only name is tried only for sizes that are still missing.
			if (paths[0] == null || paths[1] == null || paths[2] == null) {
				String base = m_brand;

				for (Path dir : getManufacturerResourceDirectories(base))
					fetchLogos(dir, base, paths);
			}
		} catch (InvalidPathException ex) {
			// An invalid path stops the rest of the search. Logos found up to that point are still
			// returned, and missing ones stay null.
			log().debug(ex);
		}
		return new Logos(paths);
	}

	///////////////////////////////////////////////////////////////////////////

	private List<Path> getCatalogResourceDirectories() {
		List<Path> allDirs = new ArrayList<>(2);
		for (Path dataDir : m_pkgProf.getDataDirectories()) {
			Path catalogDir = dataDir.resolve("catalogs").resolve("images");
			// Only existing directories are searched, in data-directory order.
			if (Files.isDirectory(catalogDir))
				allDirs.add(catalogDir);
		}
		return allDirs;
	}

	///////////////////////////////////////////////////////////////////////////

	private List<Path> getManufacturerResourceDirectories(String brand) {
		List<Path> allDirs = new ArrayList<>(2);
		for (Path dataDir : m_pkgProf.getDataDirectories()) {
			Path resourceDir = dataDir.resolve("registry");
			Path manuDir = Paths.gResolveFileName(resourceDir, brand);
			if (Files.isDirectory(manuDir))
				allDirs.add(manuDir);
		}
		return allDirs;
	}

	///////////////////////////////////////////////////////////////////////////

	private void fetchLogos(Path resourceDir, String base, Path[] paths) {
		// The suffix loop is the outer one, so within one directory ".png" wins over ".jpg" for
		// every size. With base "b" the order is "b_.png", "b.png", "b_l.png", then the same names
		// ending in ".jpg".
		StringBuilder sb = null;
		for (String suffix : LOGO_SUFFIXES) {
			for (int iSize = 0; iSize < 3; ++iSize) {
				if (paths[iSize] != null)
					continue;

				if (sb == null) {
					sb = new StringBuilder();
					sb.append(base);
				} else {
					// Truncating back to the base name lets one builder serve every candidate
					// name.
					sb.setLength(base.length());
				}

				// index 0 is the small logo, 1 the normal one, 2 the large one
				if (iSize != 1)
					sb.append(iSize == 0 ? "_" : "_l");
				sb.append(suffix);

				Path path = Paths.gResolveFileName(resourceDir, sb.toString());
				if (Files.isRegularFile(path))
					paths[iSize] = path;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private TrStrSet makeCompleteCatalogNames(TrStrSet catalogNames) {
		String brandId = m_brandId;

		IPackageManager pkgMng = getPackageManager();
		TrStrSet names = new TrStrSet();

		// Languages without a catalog name get no complete name. Each entry becomes "<brand name>,
		// <catalog name>", e.g. "B, Chairs".
		int nNames = catalogNames.getSize();
		for (int i = 0; i < nNames; ++i) {
			String lang = catalogNames.getLang(i);
			String traCatalogName = catalogNames.getStr(i);

			String brandName = getBrandName(pkgMng, brandId, LanguageList.getInstance(lang));

			names.set(lang, brandName + ", " + traCatalogName);
		}
		return names;
	}

	///////////////////////////////////////////////////////////////////////////

	private static String getBrandName(IPackageManager pkgMng, String brandId, LanguageList lang) {
		// An ID that fails the manufacturer check is used verbatim as the name, and so is a valid
		// ID whose looked-up name is empty.
		if (!IDCheck.isValidManufacturerId(brandId))
			return brandId;

		String brandName = pkgMng.getManufacturerName(brandId, lang.withDefault());
		if (brandName.isEmpty())
			brandName = brandId;
		return brandName;
	}

	///////////////////////////////////////////////////////////////////////////

	private final PackageProfile m_pkgProf;
	private final CatalogId m_catId;
	private final ImmutableList<String> m_manus;
	private final ImmutableList<String> m_manuIds;
	private final String m_brand;
	private final String m_brandId;
	private final TrStrSet m_catNames;
	private final TrStrSet m_descrs;
	private final TrStrSet m_names;
	private final String m_distRegion;
	private final String m_pprRegionId;
	private final int m_pprVersion;
	private final LocalDate m_validFrom;
	private final LocalDate m_validTo;
	private final LocalDate m_releaseDate;
	private final Logos m_logos;
	private final ImmutableList<Package> m_catPkgs;
	private final SortedArraySet<PackageId> m_catPkgIds;

	private static record Logos(Path small, Path normal, Path large) {
		/**
		 * The array must hold at least three elements, ordered small, normal, large.
		 */
		Logos(Path[] paths) {
			this(paths[0], paths[1], paths[2]);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private static final List<String> LOGO_SUFFIXES = Immutable.asList(".png", ".jpg");
}

///////////////////////////////////////////////////////////////////////////
