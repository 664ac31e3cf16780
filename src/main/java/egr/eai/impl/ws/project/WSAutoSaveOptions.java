/*
 * Mirrors AutoSaveOptions for SOAP: each Optional setting becomes a nullable attribute, and each
 * attribute becomes an Optional again. An absent value maps to null and null maps to
 * Optional.empty, so an unset option survives a round trip unchanged. The static convert overloads
 * pass null through in both directions.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.AutoSaveOptions;

import java.time.Duration;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP data type listing options that are relevant to the auto-save feature.
 * @see AutoSaveOptions
 */
@XmlType(name = "AutoSaveOptions")
public final class WSAutoSaveOptions {
	@XmlAttribute
	public Boolean onSessionClose;
	@XmlAttribute
	public Boolean onProjectClose;
	@XmlAttribute
	public Boolean periodical;
	@XmlAttribute
	public Duration interval;
	@XmlAttribute
	public Duration idleTime;

	/**
	 * Constructs a new instance with default settings.
	 */
	public WSAutoSaveOptions() {}

	private WSAutoSaveOptions(AutoSaveOptions src) {
		// orElse(null) keeps absent settings absent in the XML instead of filling in values.
		this.onSessionClose = src.getOnSessionClose().orElse(null);
		this.onProjectClose = src.getOnProjectClose().orElse(null);
		this.periodical = src.getPeriodical().orElse(null);
		this.interval = src.getInterval().orElse(null);
		this.idleTime = src.getIdleTime().orElse(null);
	}

	private AutoSaveOptions convert() {
		AutoSaveOptions dest = new AutoSaveOptions();
		// Every setter is called, so each null attribute sets its option to empty on the new
		// object.
		dest.setOnSessionClose(Optional.ofNullable(this.onSessionClose));
		dest.setOnProjectClose(Optional.ofNullable(this.onProjectClose));
		dest.setPeriodical(Optional.ofNullable(this.periodical));
		dest.setInterval(Optional.ofNullable(this.interval));
		dest.setIdleTime(Optional.ofNullable(this.idleTime));
		return dest;
	}

	static WSAutoSaveOptions convert(AutoSaveOptions src) {
		return (src != null) ? new WSAutoSaveOptions(src) : null;
	}

	static AutoSaveOptions convert(WSAutoSaveOptions src) {
		return (src != null) ? src.convert() : null;
	}
}
