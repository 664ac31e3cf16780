/*
 * JAXB adapter between version strings and Version objects, parsed by Version.parse and written
 * with toString. null passes through in both directions.
 */
package egr.eai.impl.ws.types;

import egr.eai.types.Version;

import java.text.ParseException;
import java.util.Locale;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLStreamException;

@XmlTransient
public final class VersionXMLAdapter extends XmlAdapter<String, Version>
{
	public Version unmarshal(String value) throws Exception
	{
		Version version;
		try {
			version = (value != null) ? Version.parse(value) : null;
		}
		catch (ParseException err) {
			// Quoting the raw input shows exactly what failed to parse, and the original
			// ParseException is passed on as the cause.
			final String message = String.format(Locale.ROOT, "invalid version number '%s'", value);
			throw new XMLStreamException(message, err);
		}
		return version;
	}

	public String marshal(Version value) throws Exception {
        return (value != null) ? value.toString() : null;
	}
}
