/*
 * JAXB adapter between ISO-8601 instant text and Instant. null passes through unchanged both ways,
 * and text that does not parse is reported as XMLStreamException.
 */
package egr.eai.impl.ws.types;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLStreamException;

@XmlTransient
public final class InstantXMLAdapter extends XmlAdapter<String, Instant>
{
	public Instant unmarshal(String value) throws Exception
	{
		try {
			return (value != null) ? Instant.parse(value) : null;
		} catch (DateTimeParseException err) {
			// Keeps the parser's message, which shows where parsing failed, but not the exception
			// itself as cause.
			throw new XMLStreamException("invalid dateTime: " + err.getMessage());
		}
	}

	public String marshal(Instant value) throws Exception {
        return (value != null) ? value.toString() : null;
	}
}
