/*
 * Immutable pairing of a module key and a Version, with no logic beyond construction-time null
 * checks.
 */
package egr.eai.dsr;

import egr.eai.types.Version;
import egr.generic.NullArgumentException;

public final class MaskedCatalog {

	public MaskedCatalog(String moduleKey, Version version) {
		// Each null check throws NullArgumentException naming the parameter, so both getters never
		// return null.
		if (moduleKey == null)
			throw new NullArgumentException("moduleKey");
		if (version == null)
			throw new NullArgumentException("version");

		m_moduleKey = moduleKey;
		m_version		= version;
	}

	public String getModuleKey() {
		return m_moduleKey;
	}

	public Version getVersion() {
		return m_version;
	}

	//==========================================================================
	// Private fields
	//

	private final String m_moduleKey;
	private final Version m_version;
	
}
