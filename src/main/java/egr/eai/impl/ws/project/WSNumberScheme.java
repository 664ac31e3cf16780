/*
 * Converts a project number scheme to its SOAP form for output. For input, only the scheme ID is
 * taken back.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.ProjectNumberScheme;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP data structure representing a number scheme.
 * @see ProjectNumberScheme
 */
@XmlType(name = "ProjectNumberScheme")
public final class WSNumberScheme {
	@XmlAttribute(required = true)
	public String id;
	@XmlAttribute
	public String pattern;
	@XmlAttribute
	public Long minimumValue;
	@XmlAttribute
	public Long maximumValue;
	@XmlAttribute
	public Long nextValue;
	@XmlAttribute
	public Integer currentYear;
	@XmlAttribute
	public String zoneId;

	/**
	 * Constructs an empty number scheme object.
	 */
	public WSNumberScheme() {}

	WSNumberScheme(ProjectNumberScheme src) {
		this.id = src.getId();
		this.pattern = src.getPattern();
		this.minimumValue = src.getMinimumValue();
		this.maximumValue = src.getMaximumValue();
		this.nextValue = src.getNextValue();
		// Year and zone stay null when absent; the zone is sent as its ID string.
		src.getCurrentYear().ifPresent(year -> currentYear = year);
		src.getZoneId().ifPresent(id -> this.zoneId = id.getId());
	}

	/**
	 * An empty Optional maps to null.
	 */
	static WSNumberScheme convert(Optional<ProjectNumberScheme> src) {
		return src.map(WSNumberScheme::new).orElse(null);
	}

	/**
	 * Only the ID is read back; pattern, bounds, next value, year and zone are ignored. A null src
	 * gives empty, and a null id makes Optional.of throw.
	 */
	static Optional<String> convert(WSNumberScheme src) {
		return (src != null) ? Optional.of(src.id) : Optional.empty();
	}
}
