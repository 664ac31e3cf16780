/*
 * System and module information: details and versions of modules by key, and system attributes
 * filtered by a bit mask.
 */
package egr.eai.fw;

import egr.eai.types.Version;
import egr.generic.Pair;

import java.util.List;

public interface ISystemInfo
{
    public static final int GLOBAL_MEMORY = 1;
    public static final int CPU = 2;
    public static final int OS = 4;
    /**
     * Mask bits combine with OR, so ALL is 1|2|4 = 7 and selects memory, CPU and OS.
     */
    public static final int ALL = GLOBAL_MEMORY | CPU | OS;

    void initialize(final IApplication app);
    SysInfoModule getModuleInfo(final String key);
    List<SysInfoModule> getLoadedModuleInfo();
    Version getModuleVersion(final String key);
    Pair<Version, Version> getProductVersion(final String key);
    List<SysInfoAttr> getSystemInformation(final int mask);
}
