/*
 * Defines the XML form of one package's metadata as returned by the catalog web service. The
 * package-private constructor copies from an IPackage only the properties whose flag is set in
 * GetPackageInfoOptions. Every other field stays null, and JAXB leaves null elements out of the
 * output. Dependencies and masked catalogs are mapped one element at a time into their own WS
 * types. The six display-text properties come from one of two paths: all languages when
 * options._languages is empty, or only the requested languages otherwise.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageCategory;
import egr.eai.dsr.PackageType;
import egr.eai.dsr.SeriesType;
import egr.eai.types.Version;
import egr.eai.util.PackageId;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the element order on the wire, not the field order, so releaseTimestamp is
 * written last even though it is declared earlier. JAXB requires every mapped element property to
 * be listed here. packageId is left out because it is an attribute.
 */
@XmlType(name = "PackageInfo", propOrder =
{
	"manufacturerId",
	"supplierId",
	"seriesIds",
	"releaseVersion",
	"releaseDate",
	"releaseState",
	"languages",
	"type",
	"category",
	"dependencies",
	"catalogs",
	"features",
	"seriesType",
	"priceProfileRegionId",
	"specialArticleScheme",
	"globalTradeItemNumber",
	"maskedCatalogs",
	"releaseText",
	"manufacturerName",
	"programName",
	"distributorName",
	"copyright",
	"description",
	"releaseTimestamp"
})
public final class WSPackageInfo {

	// The filling constructor always sets this field, whatever the options say, so every
	// marshalled instance carries this required attribute.
	@XmlAttribute(required = true)
	public PackageId packageId; 

	@XmlElement
	public String manufacturerId;

	@XmlElement
	public String supplierId;

	// With @XmlElementWrapper the list is written as a seriesIds element that holds one seriesId
	// child per entry. The other wrapped lists below follow the same pattern.
	@XmlElement(name = "seriesId")
	@XmlElementWrapper
	public List<String> seriesIds;

	@XmlElement
	public Version releaseVersion;

	@XmlElement
	@XmlSchemaType(name = "date")
	public LocalDate releaseDate;

	@XmlElement
	public String releaseState;

	@XmlElement
	@XmlSchemaType(name = "dateTime")
	public Instant releaseTimestamp;

	@XmlElement(name = "language")
	@XmlElementWrapper
	public List<String> languages;
	
	@XmlElement
	public PackageType type;

	@XmlElement
	public PackageCategory category;

	@XmlElement(name = "dependency")
	@XmlElementWrapper
	public List<WSPackageDependency> dependencies;
	
	@XmlElement(name = "catalog")
	@XmlElementWrapper
	public List<PackageId> catalogs;

	@XmlElement(name = "feature")
	@XmlElementWrapper
	public Set<String> features;

	@XmlElement
	public SeriesType seriesType;

	@XmlElement
	public String priceProfileRegionId;

	@XmlElement
	public String specialArticleScheme;

	@XmlElement
	public String globalTradeItemNumber;

	@XmlElement(name = "maskedCatalog")
	@XmlElementWrapper
	public List<WSMaskedCatalog> maskedCatalogs;

	// All six display-text lists use the same child name "text", so only the wrapper element name
	// (releaseText, manufacturerName, and so on) tells them apart.
	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> releaseText;

	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> manufacturerName;

	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> programName;

	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> distributorName;

	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> copyright;

	@XmlElement(name = "text")
	@XmlElementWrapper
	public List<WSDisplayText> description;
	
	// JAXB uses this no-argument constructor when it unmarshals. An instance made this way has
	// every field null.
	public WSPackageInfo () {
	}
	
	// Each property is copied only when its option flag is true, so a caller can ask for a small
	// subset and get a small response.
	WSPackageInfo (
			IPackage pkg, 
			GetPackageInfoOptions options ) {

    	this.packageId = pkg.getPackageId();

		if (options.manufacturerId) 
			this.manufacturerId = pkg.getManufacturerId();
		if (options.supplierId)
			this.supplierId = pkg.getSupplierId();

		if (options.seriesIds)
			this.seriesIds = pkg.getSeriesIds();
		if (options.releaseVersion)
			this.releaseVersion = pkg.getVersion();
		if (options.releaseDate)
			this.releaseDate = pkg.getReleaseDate();
		if (options.releaseState)
			this.releaseState = pkg.getReleaseState();
		if (options.releaseTimestamp)
			this.releaseTimestamp = pkg.getReleaseTimestamp();
		if (options.languages)
			this.languages =  pkg.getLanguages();
		
		if (options.type)
			this.type = pkg.getPackageType();
		if (options.category)
			this.category = pkg.getCategory();

		// Immutable.map builds the result by passing each package dependency to the
		// WSPackageDependency constructor. The masked catalogs below are mapped the same way.
		if (options.dependencies)
			this.dependencies = Immutable.map(pkg.getDependencies(), WSPackageDependency::new);
		if (options.catalogs)
			this.catalogs = pkg.getCatalogs();

        if (options.features)
            this.features = pkg.getFeatures();
		
		if (options.seriesType)
			this.seriesType = pkg.getSeriesType();
		if (options.priceProfileRegionId)
			this.priceProfileRegionId = pkg.getPriceProfileRegionId();
		if (options.specialArticleScheme)
			this.specialArticleScheme = pkg.getSpecialArticleScheme();
		if (options.globalTradeItemNumber)
			this.globalTradeItemNumber = pkg.getGlobalTradeItemNumber();
		if (options.maskedCatalogs)
			this.maskedCatalogs = Immutable.map(pkg.getMaskedCatalogs(), WSMaskedCatalog::new);
		
		boolean useManufacturerConfig = options.useManufacturerConfig;
		LanguageList languageList = options._languages;
		// With no requested languages, each text is fetched in full and converted with
		// WSDisplayText.convert.
		if (languageList.isEmpty()) {
			if (options.releaseText)
				this.releaseText = WSDisplayText.convert(pkg.getReleaseText());
			if (options.manufacturerName)
				this.manufacturerName = WSDisplayText.convert(pkg.getManufacturerName(useManufacturerConfig));
			if (options.programName)
				this.programName = WSDisplayText.convert(pkg.getProgramName());
			if (options.distributorName)
				this.distributorName = WSDisplayText.convert(pkg.getDistributorName(useManufacturerConfig));
			if (options.copyright)
				this.copyright = WSDisplayText.convert(pkg.getCopyright(useManufacturerConfig));
			if (options.description)
				this.description = WSDisplayText.convert(pkg.getDescription());
		}
		else {
			// With a language list, each getter receives that list and the result is passed
			// through WSDisplayText.wrap instead of convert.
			if (options.releaseText)
				this.releaseText = WSDisplayText.wrap(pkg.getReleaseText(languageList));
			if (options.manufacturerName)
				this.manufacturerName = WSDisplayText.wrap(pkg.getManufacturerName(languageList, useManufacturerConfig));
			if (options.programName)
				this.programName = WSDisplayText.wrap(pkg.getProgramName(languageList));
			if (options.distributorName)
				this.distributorName = WSDisplayText.wrap(pkg.getDistributorName(languageList, useManufacturerConfig));
			if (options.copyright)
				this.copyright = WSDisplayText.wrap(pkg.getCopyright(languageList, useManufacturerConfig));
			if (options.description)
				this.description = WSDisplayText.wrap(pkg.getDescription(languageList));
		}
	}
}
