/*
 * Carries one language-tagged text together with its TextFormat for SOAP, and converts a list of
 * them into a LanguageMap of FormattedText.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * SOAP data type representing an entry in a {@link LanguageMap LanguageMap&lt;FormattedText>}
 * with a public constructor.
 */
@XmlType(name = "FormattedText")
public final class WSFormattedText {
	@XmlAttribute(required = true)
	public String language;

	@XmlAttribute(required = true)
	public TextFormat format;

	@XmlValue
	public String text;

	/**
	 * Constructs a "blank" instance.
	 */
	public WSFormattedText() {}

	/**
	 * Splits the FormattedText value into separate format and text attributes.
	 */
	WSFormattedText(Map.Entry<LanguageTag, FormattedText> src) {
		this.language = src.getKey().toString();
		FormattedText data = src.getValue();
		this.format = data.getFormat();
		this.text = data.getText();
	}

	/**
	 * A null list yields null. Each element becomes a FormattedText under its parsed language tag.
	 * Unlike WSDisplayName, the text is not null-checked here. Any IllegalArgumentException from
	 * the tag parser, the FormattedText constructor or put is reported as an ArgumentException
	 * labelled with name.
	 */
	static LanguageMap<FormattedText> convert(String name, List<WSFormattedText> src) throws ArgumentException {
		if (src == null) return null;
		LanguageMap<FormattedText> dest = new LanguageMap<>(src.size());
		for (WSFormattedText elem : src) {
			try {
				dest.put(LanguageTag.getInstance(elem.language), new FormattedText(elem.format, elem.text));
			} catch (IllegalArgumentException e) {
				throw new ArgumentException(name, e.getMessage());
			}
		}
		return dest;
	}
}
