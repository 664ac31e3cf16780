/*
 * Creates package managers and caches loaded manufacturer and package data in two caches keyed by
 * the real path of their directory, so repeated requests for one directory reuse the same object.
 * Package data is also reloaded when the directory's last-modified time changes. Directories whose
 * real path cannot be resolved are loaded fresh on every call and never cached.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.DSRCacheFactory;
import egr.eai.dsr.IDSRCache;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.fw.IStartupFile;
import egr.eai.types.Version;
import egr.generic.ConfigFile;
import egr.generic.NullArgumentException;
import egr.generic.WeakReferenceCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

///////////////////////////////////////////////////////////////////////////

/**
 * {@code DSRCache} caches {@link ManufacturerData} and {@link PackageData} objects.
 *
 *
 */
final class DSRCache implements IDSRCache {
	/**
	 * {@code Factory} constructs instances of {@link DSRCache}.
	 *
	 */
	public static final class Factory extends DSRCacheFactory {
		protected IDSRCache _newInstance(IApplication app) {
			return new DSRCache(app);
		}
	}

	/**
	 * The manufacturer database service looked up at construction is handed to every package
	 * manager created here; when the application has none, the managers are left without one.
	 */
	public IPackageManager newPackageManager(Version appVer, IStartupFile startfile) {
		PackageManager pkgMng = new PackageManager(m_app, this, appVer, startfile);

		IManufacturerDatabase mnfDb = m_manuDb;
		if (mnfDb != null)
			pkgMng.setManufacturerDatabase(mnfDb);

		return pkgMng;
	}

	ManufacturerData getManufacturerData(String mnfId, Path pkgMngDir) throws IOException, ConfigFile.FormatException {
		try {
			// Resolving the real path lets different spellings or links to one directory share a
			// cache entry; if resolving fails, the data is loaded directly and not cached.
			pkgMngDir = pkgMngDir.toRealPath();
		} catch (IOException ex) {
			return ManufacturerData.load(m_app, mnfId, pkgMngDir);
		}

		ManufacturerData profile = m_manuCache.get(pkgMngDir);
		if (profile == null) {
			ManufacturerData new_profile = ManufacturerData.load(m_app, mnfId, pkgMngDir);
			profile = m_manuCache.insert(pkgMngDir, new_profile);
		}

		return profile;
	}

	///////////////////////////////////////////////////////////////////////////

	PackageData getPackageData(Path pkgDir) throws IOException, ConfigFile.FormatException {
		FileTime pkgModTime;
		try {
			pkgDir = pkgDir.toRealPath();
			pkgModTime = Files.getLastModifiedTime(pkgDir);
		} catch (IOException ex) {
			// Null is passed as the time because none could be read; data loaded here bypasses the
			// cache.
			return PackageData.load(m_app, pkgDir, null);
		}

		PackageData profile = m_pkgCache.get(pkgDir);
		// A cached entry is stale when its recorded last-modified time differs from the
		// directory's current one; it is removed and loaded again with the new time.
		if (profile == null || !pkgModTime.equals(profile.getLastModifiedTime())) {
			if (profile != null)
				m_pkgCache.remove(pkgDir);
			PackageData new_profile = PackageData.load(m_app, pkgDir, pkgModTime);
			profile = m_pkgCache.insert(pkgDir, new_profile);
		}

		return profile;
	}

	///////////////////////////////////////////////////////////////////////////

	private DSRCache(IApplication app) {
		if (app == null)
			throw new NullArgumentException("app");

		m_app = app;
		// tryGetAppService may yield null, which newPackageManager checks before passing the
		// database on.
		m_manuDb = app.tryGetAppService(IManufacturerDatabase.class);
		m_manuCache = new WeakReferenceCache<>();
		m_pkgCache = new WeakReferenceCache<>();
	}

	///////////////////////////////////////////////////////////////////////////

	private final IApplication m_app;
	private final IManufacturerDatabase m_manuDb;
	private final WeakReferenceCache<Path, ManufacturerData> m_manuCache;
	private final WeakReferenceCache<Path, PackageData> m_pkgCache;
}

///////////////////////////////////////////////////////////////////////////
