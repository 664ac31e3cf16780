/*
 * Describes one ISO 3166-2 subdivision for XML. The package-private constructor fills it from a
 * Subdivision, sending the category and languages as strings and deriving the region code from the
 * full code.
 */
package egr.eai.impl.ws.project;

import egr.epr.LanguageTag;
import egr.epr.iso3166.Subdivision;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SubdivisionData", propOrder = {
    "iso3166names",
    "localVariants",
    "languageCodes",
    "displayName"
})
public final class WSSubdivision {

    @XmlAttribute(required = true)
    String category;

    @XmlAttribute(required = true)
    String iso3166code;
    
    @XmlAttribute(required = true)
    String regionCode;
    
    @XmlAttribute(required = false)
    String parentSubdivision;
    
    @XmlElement(required = true)
    List<String> iso3166names;
    
    @XmlElement(required = false)
    List<String> localVariants;
    
    @XmlElement(required = true)
    List<String> languageCodes;
    
    @XmlElement(required = true)
    String displayName;
    
    public WSSubdivision() {
        // only used by JAXB
    }
    
    WSSubdivision(Subdivision sd) {
        this.category = sd.getCategory().toString();
        this.iso3166code = sd.getCode();
        // Drops the first three characters of the code, that is, the country code and the hyphen.
        // For FR-75, the region code is 75. The code must be at least three characters long, or
        // substring throws an exception.
        this.regionCode = iso3166code.substring(3);
        this.parentSubdivision = sd.getParentSubdivision();
        this.iso3166names = sd.getNames();
        this.localVariants = sd.getLocalVariants();
        this.languageCodes = Immutable.map(sd.getLanguages(), LanguageTag::toString);
    }
    
}
