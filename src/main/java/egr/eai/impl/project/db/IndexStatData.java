/*
 * Carries statistics of one index as public fields: attribute, address type, contact type and case
 * flag identify the index, while the rest record when it was measured and the counts and bounds
 * found.
 */
package egr.eai.impl.project.db;

import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ProjectAttribute;

import java.time.Instant;

/**
 * Statistics of a particular index.
 */
public final class IndexStatData {

	public IndexStatData() {
	}

	public ProjectAttribute attr_type;
	public AddressType addr_type;
	public ContactType contact_type;
	public boolean ignore_case;

	public Instant tstamp;
	public long total_entries;
	public long distinct_entries;
	public String min_value;
	public String max_value;
}
