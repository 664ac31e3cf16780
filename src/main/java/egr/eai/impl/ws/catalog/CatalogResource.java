/*
 * Serializable form of one catalog resource, built by CatalogItem.makeCatalogResource; all fields
 * are fixed at construction.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.ResourceType;
import egr.epr.LanguageTag;

import java.net.URI;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * A catalog resource attached to a catalog item.
 * 
 */
@XmlType(name = "CatalogResource")
public final class CatalogResource
{
	@XmlAttribute(required = true)
	public final String language;

	@XmlAttribute(required = true)
	public final String type;

	@XmlAttribute
	public final String url;

	@XmlElement
	public final String value;

	CatalogResource(ResourceType resType, LanguageTag language, String rawValue, URI resURL)
	{
		// An undetermined language becomes an empty string. A null URL leaves url null, so JAXB
		// omits the optional attribute, and value is null in URL-only mode when the resource has
		// no prefix.
		this.language = language.isUndetermined() ? "" : language.toString();
		this.type = resType.toString();
		this.value = rawValue;
		this.url = resURL != null ? resURL.toASCIIString() : null;
	}
}
