/**
 * The catalog web service. The adapters map the service's date, time, package ID and version
 * fields to their XML text.
 */
@XmlJavaTypeAdapters({
	// Each adapter converts every field of its type in this package's classes between the Java
	// value and its XML text. So instants, dates, package IDs and versions need no annotation of
	// their own in the classes.
	@XmlJavaTypeAdapter(value = InstantXMLAdapter.class, type = Instant.class),
	@XmlJavaTypeAdapter(value = LocalDateXMLAdapter.class, type = LocalDate.class),
	@XmlJavaTypeAdapter(value = PackageIdXMLAdapter.class, type = PackageId.class),
	@XmlJavaTypeAdapter(value = VersionXMLAdapter.class, type = Version.class)
})
package egr.eai.impl.ws.catalog;

import egr.eai.impl.ws.types.InstantXMLAdapter;
import egr.eai.impl.ws.types.LocalDateXMLAdapter;
import egr.eai.impl.ws.types.PackageIdXMLAdapter;
import egr.eai.impl.ws.types.VersionXMLAdapter;
import egr.eai.types.Version;
import egr.eai.util.PackageId;

import java.time.Instant;
import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
