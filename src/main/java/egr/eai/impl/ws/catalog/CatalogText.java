/*
 * Serializable form of one text chosen for a catalog item, built by CatalogItem.getTexts from a
 * purpose and the language entry picked for it.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.TextPurpose;
import egr.epr.LanguageTag;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * A catalog text associated with a catalog item.
 * 
 */
@XmlType(name = "CatalogText")
public final class CatalogText
{
	@XmlAttribute(required = true)
	public final String purpose;

	@XmlAttribute(required = true)
	public final String language;

	@XmlElement(required = true)
	public final String text;



	CatalogText(TextPurpose purpose, LanguageTag language, String text)
	{
		this.purpose = purpose.toString();
		// An undetermined language tag is written as an empty string, since the attribute is
		// required; any other tag uses its string form.
		this.language = language.isUndetermined() ? "" : language.toString();
		this.text = text;
	}
}
