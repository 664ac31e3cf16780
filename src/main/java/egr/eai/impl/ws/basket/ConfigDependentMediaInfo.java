/*
 * Mutable XML bean describing one media entry: weight, media type, format, modifier list and URL,
 * each with a getter and setter. The string setters pass values through Strings.gEnsureNonNull.
 */
package egr.eai.impl.ws.basket;

import egr.generic.Algorithm;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConfigDependentMediaInfo")
public final class ConfigDependentMediaInfo
{
	public ConfigDependentMediaInfo()
	{
		// These are the initial values, so a getter for a field that was never set returns -1 or
		// an empty string, not null.
		m_weight = -1;
		m_mediaType = "";
		m_format = "";
		m_url = "";
	}

	@XmlElement(required = true)
	public int getWeight()
	{
		return m_weight;
	}

	public void setWeight(int value)
	{
		m_weight = value;
	}

	@XmlElement(required = true)
	public String getMediaType()
	{
		return m_mediaType;
	}

	public void setMediaType(String value)
	{
		m_mediaType = Strings.gEnsureNonNull(value);
	}

	@XmlElement(required = true)
	public String getFormat()
	{
		return m_format;
	}

	public void setFormat(String value)
	{
		m_format = Strings.gEnsureNonNull(value);
	}

	@XmlElement(nillable = false)
	public List<String> getModifiers()
	{
		// Callers get a read-only view of m_modifiers, not a separate list.
		return Collections.unmodifiableList(m_modifiers);
	}

	public void setModifiers(List<String> value)
	{
		// A null value clears the list; otherwise Algorithm.gCopy fills m_modifiers from value.
		// The final field means the list object itself is never replaced.
		if(value == null) {
			m_modifiers.clear();
		} else {
			Algorithm.gCopy(m_modifiers, value);
		}
	}

	@XmlElement(name = "url", required = true)
	public String getURL()
	{
		return m_url;
	}

	public void setURL(String value)
	{
		m_url = Strings.gEnsureNonNull(value);
	}


	private int m_weight;
	private String m_mediaType;
	private String m_format;
	private final ArrayList<String> m_modifiers = new ArrayList<>();
	private String m_url;
}
