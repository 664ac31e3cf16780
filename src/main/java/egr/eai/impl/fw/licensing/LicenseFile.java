/*
 * Extends License with a file path: the path-taking load and loadTemplate overrides store the path
 * before delegating, and the no-path overloads reuse the stored one. The path is set at
 * construction and can never be null, and each override stores its new path even when the load
 * itself fails.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.fw.IApplication;
import egr.eai.fw.licensing.EnablerCode;
import egr.eai.fw.licensing.LicenseKey;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;

import java.nio.file.Path;

/**
* A license based on the regular {@link License} class that adds license
* file support.
**/
class LicenseFile extends License {
//private data:
	
	private Path m_path;
	
//construction:
	
	LicenseFile(IApplication application, boolean cloning, Path path) {
		super(application, cloning);
		if (path == null) {
			throw new NullArgumentException("path");
		}
		m_path = path;
	}
	
//methods:
	
	public @Override LicenseFile clone() {
		// Narrows the return type; the cast holds because super.clone keeps the runtime class.
		return (LicenseFile) super.clone();
	}
	
	Path getPath() {
		return m_path;
	}
	
//overrided methods:
	
	@Override boolean load(LicenseManager licenseManager, Path path) {
		if (path == null) {
			throw new NullArgumentException("path");
		}
		m_path = path;
		return super.load(licenseManager, path);
	}
	
	boolean load(LicenseManager licenseManager) {
		// Reloads from the path given at construction or by the last load or loadTemplate call.
		return super.load(licenseManager, m_path);
	}
	
	@Override boolean loadTemplate(Path path, LicenseKey licenseKey, EnablerCode
	enablerCode, DateTime expiryTime) {
		if (path == null) {
			throw new NullArgumentException("path");
		}
		m_path = path;
		return super.loadTemplate(path, licenseKey, enablerCode, expiryTime);
	}
	
	boolean loadTemplate(LicenseKey licenseKey, EnablerCode enablerCode, DateTime
	expiryTime) {
		return super.loadTemplate(m_path, licenseKey, enablerCode, expiryTime);
	}
	
}
