/*
 * Builds one distribution package from a package group line: it copies type, ID, name and
 * timestamp, derives the data directory under the group manager's package pool, and checks or
 * converts the name by type. Manufacturer packages must carry a valid OFML manufacturer name or
 * construction fails, program packages try to turn their name into a full package ID, and
 * miscellaneous ones keep only their name. getManufacturer then answers from the name or the
 * converted ID.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IDistributionPackage;
import egr.eai.dsr.PackageGroupConstructionException;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.CType;

import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////

/**
 * Represents a distribution package within a package group.
 *
 */
final class DistributionPackage implements IDistributionPackage {
	///////////////////////////////////////////////////////////////////////////

	DistributionPackage(PackageGroupManager pkgGrpMng, UUID pkgGrpId, PackageGroupLine pkgGrpLine)
			throws PackageGroupConstructionException {
		m_pkgGrpMng = pkgGrpMng;

		m_type = pkgGrpLine.getDistributionPackageType();
		m_distPkgId = pkgGrpLine.getDistributionPackageId();
		m_name = pkgGrpLine.getName();
		m_timestamp = pkgGrpLine.getTimestamp();
		// The data directory is pool/lower-cased ID/formatted timestamp, so each timestamp of one
		// distribution package has its own directory.
		m_dataDir = pkgGrpMng.getPackagePoolDirectory().resolve(CType.asciiToLower(m_distPkgId.toString()))
				.resolve(PackageGroupUtils.formatTimeStamp(m_timestamp));

		////

		PackageId pkgId = null;
		switch (m_type) {
		case Manufacturer:
			if (!IDCheck.isValidOFMLManufacturer(m_name))
				throw new PackageGroupConstructionException("package name '%s' is not a valid OFML manufacturer",
						m_name);
			break;

		case Program:
			// A name that cannot be converted leaves the package ID null and is only logged at
			// info level, so construction still succeeds and getPackageId returns null.
			pkgId = PackageProfile.packageKeyToId(m_name);
			if (pkgId != null)
				assert !pkgId.isPartial();
			else {
				Logger.get(pkgGrpMng.getApp(), LOG_FACILITY.get()).info(
						"package group %s: package name '%s' cannot be converted to package ID", pkgGrpId, m_name);
			}
			break;

		case Miscellaneous:
			break;

		default:
			// Any enum constant not handled above fails here.
			throw new AssertionError(m_type);
		}
		m_pkgId = pkgId;
	}

	///////////////////////////////////////////////////////////////////////////

	public Type getType() {
		return m_type;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public Path getDataDirectory() {
		return m_dataDir;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public PackageId getPackageId() {
		return m_pkgId;
	}

	///////////////////////////////////////////////////////////////////////////

	public String getManufacturer() {
		// Never returns null: other types and unconvertible program names yield an empty string.
		switch (m_type) {
		case Manufacturer:
			return m_name;

		case Program:
			PackageId pkgId = m_pkgId;
			return pkgId != null ? pkgId.getManufacturer() : "";

		default:
			return "";
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private final PackageGroupManager m_pkgGrpMng;
	private final Type m_type;
	private final UUID m_distPkgId;
	private final String m_name;
	private final Instant m_timestamp;
	private final Path m_dataDir;
	private final PackageId m_pkgId;
}

///////////////////////////////////////////////////////////////////////////
