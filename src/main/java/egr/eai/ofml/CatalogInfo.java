package egr.eai.ofml;

import egr.eai.types.Version;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

/**
 * Information about the catalog package used to create an object.
 *
 *
 */
public final class CatalogInfo
{
	private final boolean	m_ignoreCatalog;
	private final PackageId m_catPkgId;
	private final Version m_catPkgVersion;
	private final String m_baseArtNr;
	private final String m_varCode;

	/**
	 * Null catalog info instance (catalog info was not specified).
	 */
	public static final CatalogInfo NULL = new CatalogInfo(false);

	/**
	 * Instance to create an object without any reference to a catalog.
	 */
	public static final CatalogInfo IGNORE_CATALOG = new CatalogInfo(true);

	/**
	 * Only used for the two sentinels NULL and IGNORE_CATALOG. The package id stays null, so
	 * isSpecified is false, while the version and strings get non-null defaults.
	 */
	private CatalogInfo(boolean ignoreCatalog)
	{
		m_ignoreCatalog = ignoreCatalog;
		m_catPkgId = null;
		m_catPkgVersion = Version.NULL;
		m_baseArtNr = m_varCode = ""; //$NON-NLS-1$
	}

	/**
	 * Create a new catalog info instance.
	 * 
	 * @param catPkgId				The catalog package id. Must not have a version number.
	 * @param catPkgVersion			The catalog package version number.
	 * @param baseArtNr				The base article number.
	 * @param varCode				The variant code used when creating the object.
	 */
	public CatalogInfo(PackageId catPkgId, Version catPkgVersion, String baseArtNr, String varCode)
	{
		if (catPkgId == null)
			throw new NullArgumentException("catPkgId"); //$NON-NLS-1$
		if (catPkgVersion == null)
			throw new NullArgumentException("catPkgVersion"); //$NON-NLS-1$
		if (baseArtNr == null)
			throw new NullArgumentException("baseArtNr"); //$NON-NLS-1$
		if (varCode == null)
			throw new NullArgumentException("varCode"); //$NON-NLS-1$
		// Id and version are kept apart, so an id carrying its own version is rejected and the
		// version lives only in m_catPkgVersion.
		if (catPkgId.hasVersion())
			throw new IllegalArgumentException("catPkgId: must not have version number"); //$NON-NLS-1$

		m_ignoreCatalog = false;
		m_catPkgId = catPkgId;
		m_catPkgVersion = catPkgVersion;
		m_baseArtNr = baseArtNr;
		m_varCode = varCode;
	}

	/**
	 * Create a new catalog info instance.
	 * 
	 * @param catPkg				The catalog package id and its version (package id must not have a version number).
	 * @param baseArtNr				The base article number.
	 * @param varCode				The variant code for the object.
	 */
	public CatalogInfo(Pair<PackageId,Version> catPkg, String baseArtNr, String varCode)
	{
		// catPkg itself must not be null; its two parts get the same checks as in the main
		// constructor.
		this(catPkg.getFirst(), catPkg.getSecond(), baseArtNr, varCode);
	}

	/**
	 * @return The flag "ignore catalog".
	 *         A true value indicates to ignore the catalog used to create the object.
	 */
	public boolean getIgnoreCatalog()
	{
		return m_ignoreCatalog;
	}

	/**
	 * @return The id of the catalog package of the object (without version).
	 */
	public PackageId getCatalogPackage()
	{
		return m_catPkgId;
	}

	/**
	 * @return The version number of the catalog package.
	 */
	public Version getCatalogPackageVersion()
	{
		return m_catPkgVersion;
	}

	/**
	 * @return The base article number.
	 */
	public String getBaseArticleNumber()
	{
		return m_baseArtNr;
	}

	/**
	 * @return The variant code that is used when the object was created.
	 */
	public String getVariantCode()
	{
		return m_varCode;
	}

	/**
	 * @return		{@code true} if a catalog package is specified.
	 */
	public boolean isSpecified()
	{
		// False only for NULL and IGNORE_CATALOG, since the public constructors reject a null id.
		return m_catPkgId != null;
	}

}
