/*
 * JAXB adapter between package ID strings and PackageId. It parses with VersionDetail.Any and
 * writes back with toString. null passes through both ways, and unparsable text becomes an
 * XMLStreamException.
 */
package egr.eai.impl.ws.types;

import egr.eai.util.PackageId;

import java.text.ParseException;
import java.util.Locale;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLStreamException;

@XmlTransient
public final class PackageIdXMLAdapter extends XmlAdapter<String, PackageId>
{
	public PackageId unmarshal(String value) throws Exception
	{
		PackageId packageId;
		try {
			packageId = (value != null) ? PackageId.parse(value, PackageId.VersionDetail.Any) : null;
		}
		catch (ParseException err) {
			// Locale.ROOT keeps the message locale-independent; the raw value is quoted, and the
			// ParseException stays attached as cause.
			final String message = String.format(Locale.ROOT, "invalid package ID '%s'", value);
			throw new XMLStreamException(message, err);
		}
		return packageId;
	}

	public String marshal(PackageId value) throws Exception {
        return (value != null) ? value.toString() : null;
	}
}
