/*
 * Holds one package group entry: distribution package id, type, name and timestamp. mdUpdate feeds
 * a digest with the id's two halves and the timestamp's epoch seconds, as 24 bytes in total. Type,
 * name and the sub-second part of the timestamp do not affect the digest.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IDistributionPackage;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.UUID;

/* internal */ final class PackageGroupLine {

	// +---------------+---------------------------------------------------------
	// | attributes    |
	// +---------------+

	private final UUID                       m_distPkgId;
	private final IDistributionPackage.Type m_distPkgType;
	private final String                          m_name;
	
	private final Instant                    m_timestamp;

	
	// +-----------------+-------------------------------------------------------
	// | constructors    |
	// +-----------------+

	PackageGroupLine(
		UUID                     distPkgId,
		IDistributionPackage.Type distPkgType,
		String                   name,
		Instant                  timestamp) {

		assert distPkgId != null;
		assert distPkgType != null;
		assert name != null;
		assert timestamp != null;

		m_distPkgId   = distPkgId;
		m_distPkgType = distPkgType;
		m_name        = name;

		m_timestamp   = timestamp;
	}
	
	UUID getDistributionPackageId() {
		return m_distPkgId;
	}

	IDistributionPackage.Type getDistributionPackageType() {
		return m_distPkgType;
	}

	String getName() {
		return m_name;
	}

	Instant getTimestamp() {
		return m_timestamp;
	}

	
	// +---------------------+---------------------------------------------------
	// | Internal methods    |
	// +---------------------+

	void mdUpdate(MessageDigest md) {
		// Note: Bytes are stored in big-endian order.
		mdUpdate(md, m_distPkgId.getMostSignificantBits());
		mdUpdate(md, m_distPkgId.getLeastSignificantBits());
		// Only whole seconds are hashed, so timestamps within the same second give the same digest
		// input.
		mdUpdate(md, m_timestamp.getEpochSecond());
	}

	/**
	 * Shifts by 56, 48, ..., 0, emitting eight bytes with the most significant first; 1 becomes
	 * seven zero bytes followed by 0x01.
	 */
	private static void mdUpdate(MessageDigest md, long bytes) {
		for (int i=8*7; i>=0; i-=8) {
			md.update((byte)(bytes >>> i));
		}
	}

}
