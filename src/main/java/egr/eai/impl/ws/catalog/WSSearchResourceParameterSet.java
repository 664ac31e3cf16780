/*
 * Holds a resource search request received as XML and turns it into a SearchResourceParameterSet.
 * The optional text attributes are parsed into typed values, and any parse failure is reported as
 * an ArgumentException.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.exceptions.ArgumentException;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Strings;
import egr.generic.Util;

import java.text.ParseException;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SearchResourceParameterSet")
public final class WSSearchResourceParameterSet extends WSBasicSearchParameterSet {

	@XmlAttribute
	public String catalogPackageId;

	@XmlAttribute
	public String language;

	@XmlAttribute
	public String resourceType;

	@XmlElement(required = true)
	String value;
	
    /**
     * A missing language attribute is replaced through gEnsureNonNull before
     * LanguageTag.getInstance runs. The package id and the resource type become Optional.empty
     * when they are absent.
     */
    SearchResourceParameterSet convert(LookupOptions options) throws ArgumentException {
        try {
            return new SearchResourceParameterSet(
                    options.displayMode,
                    new Flags(Util.gEnsureNonNull(this.flags)),
                    Util.gEnsureNonNull(this.views),
                    convertPackageId(this.catalogPackageId),
                    options.itemTypes,
                    LanguageTag.getInstance(Strings.gEnsureNonNull(this.language)),
                    convertResourceType(this.resourceType),
                    this.value);
        } 
        catch (IllegalArgumentException | ParseException e) {
            // IllegalArgumentException (from the resource type or the language tag) and
            // ParseException (from the package id) are both reported under the argument name
            // "search", keeping the original message.
            throw new ArgumentException("search", e.getMessage());
        }
    }

    /**
     * A null or empty id means there is no catalog restriction. VersionDetail.Any is passed to the
     * parser for any other value.
     */
    private static Optional<PackageId> convertPackageId(String packageIdText) throws ParseException {
        if (Strings.gIsNullOrEmpty(packageIdText)) {
            return Optional.empty();
        }

        return Optional.of(PackageId.parse(packageIdText, PackageId.VersionDetail.Any));
    }

    /**
     * A null or empty value gives Optional.empty(). If ResourceType.getInstance throws
     * IllegalArgumentException, convert catches it.
     */
    private Optional<ResourceType> convertResourceType(String resourceTypeText) throws IllegalArgumentException {
        if (Strings.gIsNullOrEmpty(resourceTypeText)) {
            return Optional.empty();
        }
        
        return Optional.of(ResourceType.getInstance(resourceTypeText));
    }
}
