/*
 * Raw lookup options as received in XML, with every field nullable so that absence can be
 * detected. LookupOptions turns these into resolved settings, applying defaults and parsing the
 * string lists into typed values.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.DisplayMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LookupOptions", propOrder = { "itemTypes", "languages", "textPurposes",
    "imagePurposes", "resourceTypes" } )
public final class WSLookupOptions
{
    @XmlAttribute
    public DisplayMode displayMode;

    @XmlElement
    public List<CatalogItemType> itemTypes;

    // Language tags stay unparsed strings here; invalid ones are rejected when LookupOptions is
    // built.
    @XmlElement
    public List<String> languages;

    @XmlElement
    public List<String> textPurposes;

    @XmlElement
    public List<String> imagePurposes;

    @XmlElement
    public List<String> resourceTypes;

    // Boolean wrappers keep an omitted attribute as null; LookupOptions maps null to false.
    @XmlAttribute
    public Boolean descriptors;

    @XmlAttribute
    public Boolean subCategories;

    @XmlAttribute
    public Boolean synonyms;

    @XmlAttribute
    public Boolean resourceValues;

    @XmlAttribute
    public Boolean resourceURLs;
}
