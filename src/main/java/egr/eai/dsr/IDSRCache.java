/*
 * Service that creates a package manager for a given version and startup file; DSRCacheFactory
 * hands out instances.
 */
package egr.eai.dsr;

import egr.eai.fw.IService;
import egr.eai.fw.IStartupFile;
import egr.eai.types.Version;

public interface IDSRCache extends IService {

    IPackageManager newPackageManager(Version version, IStartupFile startupFile);
}
