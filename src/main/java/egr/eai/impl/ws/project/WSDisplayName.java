/*
 * Carries one language-tagged display string for SOAP and converts a list of them into a
 * LanguageMap.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * SOAP data type representing an entry in a {@link LanguageMap LanguageMap&lt;String>} with a public constructor.
 */
@XmlType(name = "DisplayName")
public final class WSDisplayName {
	@XmlAttribute(required = true)
	public String language;
	@XmlValue
	public String text;

	/**
	 * Constructs a "blank" instance.
	 */
	public WSDisplayName() {}

	/**
	 * Used for output; the language tag is written in its string form.
	 */
	WSDisplayName(Map.Entry<LanguageTag, String> src) {
		this.language = src.getKey().toString();
		this.text = src.getValue();
	}

	/**
	 * Builds a LanguageMap sized to the list and keyed by the parsed language tag. A null list
	 * yields null rather than an empty map. An IllegalArgumentException from parsing the tag or
	 * from put becomes an ArgumentException labelled with name. A null text fails in
	 * requireNonNull with a NullPointerException, which this catch does not handle.
	 */
	static LanguageMap<String> convert(String name, List<WSDisplayName> src) throws ArgumentException {
		if (src == null) return null;
		LanguageMap<String> dest = new LanguageMap<>(src.size());
		for (WSDisplayName elem : src) {
			try {
				dest.put(LanguageTag.getInstance(elem.language), Objects.requireNonNull(elem.text));
			} catch (IllegalArgumentException e) {
				throw new ArgumentException(name, e.getMessage());
			}
		}
		return dest;
	}
}
