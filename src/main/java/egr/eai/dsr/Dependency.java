/*
 * Immutable pair of a package id and a version that describes one dependency;
 * IPackage.getDependencies returns a list of these.
 */
package egr.eai.dsr;

import egr.eai.types.Version;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

public final class Dependency {

    public final PackageId packageId;

    public final Version version;

    /**
     * Rejects null for either argument with NullArgumentException, so both public fields are never
     * null afterwards.
     */
    public Dependency(PackageId packageId, Version version) {
        if (packageId == null) {
            throw new NullArgumentException("packageId");
        }
        if (version == null) {
            throw new NullArgumentException("version");
        }
        this.packageId = packageId;
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints only the package id and omits the version.
        return this.packageId.toString();
    }
}
