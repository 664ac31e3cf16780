/**
 * The project web service. The adapters map the service's date, time and duration fields to their XML text.
 */
@XmlJavaTypeAdapters({
	// Each adapter converts every field of its type in this package's classes between the Java
	// value and its XML text. So instants, dates and durations need no annotation of their own in
	// the classes.
	@XmlJavaTypeAdapter(value = InstantXMLAdapter.class, type = Instant.class),
	@XmlJavaTypeAdapter(value = LocalDateXMLAdapter.class, type = LocalDate.class),
	@XmlJavaTypeAdapter(value = DurationXMLAdapter.class, type = Duration.class)
})
package egr.eai.impl.ws.project;

import egr.eai.impl.ws.types.DurationXMLAdapter;
import egr.eai.impl.ws.types.InstantXMLAdapter;
import egr.eai.impl.ws.types.LocalDateXMLAdapter;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
