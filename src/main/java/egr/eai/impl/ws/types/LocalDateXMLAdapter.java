/*
 * JAXB adapter between ISO-8601 date text and LocalDate. null maps to null both ways, and text
 * that does not parse is rethrown as XMLStreamException.
 */
package egr.eai.impl.ws.types;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLStreamException;

@XmlTransient
public final class LocalDateXMLAdapter extends XmlAdapter<String, LocalDate>
{
	public LocalDate unmarshal(String value) throws Exception
	{
		try {
			return (value != null) ? LocalDate.parse(value) : null;
		} catch (DateTimeParseException err) {
			// The parser's message is copied into the new exception; the original exception is not
			// attached.
			throw new XMLStreamException("invalid date: " + err.getMessage());
		}
	}

	public String marshal(LocalDate value) throws Exception
	{
		return (value != null) ? value.toString() : null;
	}
}
