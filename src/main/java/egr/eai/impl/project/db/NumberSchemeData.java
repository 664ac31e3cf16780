/*
 * Holds one project number scheme row as public fields and converts it into a ProjectNumberScheme.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectNumberScheme;

import java.time.ZoneId;
import java.util.Optional;
import java.util.OptionalInt;

public final class NumberSchemeData {
	public NumberSchemeData() {
	}

	public ProjectNumberScheme toProjectNumberScheme() {
		// Null curr_year and zone_id become empty optionals; dbid and ddom_id are not passed on.
		OptionalInt curr_year = this.curr_year != null ? OptionalInt
			.of(this.curr_year.shortValue()) : OptionalInt.empty();
		return new ProjectNumberScheme(pns_id, pattern, min_value, max_value, next_value, curr_year,
			Optional.ofNullable(zone_id));
	}

	public Integer dbid;
	public short ddom_id;
	public String pns_id;
	public String pattern;
	public long min_value, max_value, next_value;
	public Short curr_year;
	public ZoneId zone_id;
}
