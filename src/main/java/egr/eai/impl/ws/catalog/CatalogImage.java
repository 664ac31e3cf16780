/*
 * Turns one ICatalogImage into public final fields that JAXB writes as required XML attributes,
 * converting the language tag and the image file path to strings at construction.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.ICatalogImage;
import egr.epr.LanguageTag;

import java.net.URI;
import java.nio.file.Path;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * A catalog image attached to a catalog item.
 * 
 */
@XmlType(name = "CatalogImage")
public final class CatalogImage
{
    @XmlAttribute(required = true)
    public final String purpose;

    @XmlAttribute(required = true)
    public final String language;

    @XmlAttribute(required = true)
    public final boolean highRes;

    @XmlAttribute(required = true)
    public final int width;

    @XmlAttribute(required = true)
    public final int height;

    @XmlAttribute(required = true)
    public final String name;

    @XmlAttribute(required = true)
    public final String url;



    CatalogImage(ICatalogImage image, LookupOptions lookupOptions)
    {
        this.purpose = image.getPurpose().toString();
        this.language = toString(image.getLanguage());
        this.highRes = image.isHighRes();
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.name = image.getName();
        final Path path = image.getPath();
        // Only an image with a file path gets a URL, which lookupOptions.getOFMLDataFileURL
        // derives from that path; a missing path or a null URI leaves url as an empty string so
        // the required attribute still has a value.
        final URI uri = path != null ? lookupOptions.getOFMLDataFileURL(path) : null;
        this.url = uri != null ? uri.toASCIIString() : "";
    }

    /**
     * An undetermined tag becomes an empty string; any other tag is written in its own string
     * form.
     */
    private static String toString(LanguageTag tag) 
    {
        return tag.isUndetermined() ? "" : tag.toString();
    }
}
