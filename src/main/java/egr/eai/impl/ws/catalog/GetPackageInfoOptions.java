package egr.eai.impl.ws.catalog;

import egr.eai.project.IProject;
import egr.generic.LanguageList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * Controls the amount of data to retrieve with a package info.
 *
 */
@XmlType(name = "GetPackageInfoOptions")
public class GetPackageInfoOptions
{
    // The user may control a number of behaviours with these options.
    //
    @XmlAttribute
    public Boolean useManufacturerConfig;   // may be null

    // The user may control precisely which container meta data items are to be made available.
    //
    @XmlAttribute
    public Boolean allData; // may be null. Controls the missing data items. Explicit values take precedence.

    /**
     * When this resolves to true, _languages is empty; otherwise the project's effective languages
     * with their default are used.
     */
    @XmlAttribute
    public Boolean allLanguages; // may be null. Controls which languages get returned.


    // These are the actual data flags. Missing values are filled in from allData above.
    //
    @XmlAttribute
    public Boolean manufacturerId;

    @XmlAttribute
    public Boolean supplierId;

    @XmlAttribute
    public Boolean seriesIds;

    @XmlAttribute
    public Boolean releaseVersion;

    @XmlAttribute
    public Boolean releaseDate;

    @XmlAttribute
    public Boolean releaseState;

    @XmlAttribute
    public Boolean releaseTimestamp;

    @XmlAttribute
    public Boolean languages;

    @XmlAttribute
    public Boolean type;

    @XmlAttribute
    public Boolean category;

    @XmlAttribute
    public Boolean dependencies;

    @XmlAttribute
    public Boolean catalogs;

    @XmlAttribute
    public Boolean features;

    @XmlAttribute
    public Boolean seriesType;

    @XmlAttribute
    public Boolean priceProfileRegionId;

    @XmlAttribute
    public Boolean specialArticleScheme;

    @XmlAttribute
    public Boolean globalTradeItemNumber;

    @XmlAttribute
    public Boolean maskedCatalogs;

    @XmlAttribute
    public Boolean releaseText;

    @XmlAttribute
    public Boolean manufacturerName;

    @XmlAttribute
    public Boolean programName;

    @XmlAttribute
    public Boolean distributorName;

    @XmlAttribute
    public Boolean copyright;

    @XmlAttribute
    public Boolean description;

    /**
     * This is only set by validate and is null before it.
     */
    LanguageList _languages; // The fully qualified language list, derived from params and project.



    /**
     * Always returns non-null options with every flag set. A null argument yields fresh options
     * holding only defaults. The passed object is modified in place and returned, not copied.
     */
    static GetPackageInfoOptions validate(GetPackageInfoOptions options, IProject project)
    {
        if (options == null) options = new GetPackageInfoOptions();

        options.setDefaults(project);

        return options;
    }

    private void setDefaults(IProject project)
    {
        // allData must be resolved first because allLanguages and every missing data flag take
        // their default from it. For example, allData=true with catalogs=false sets every flag
        // except catalogs to true.
        if (allData == null) allData = false;
        boolean all = allData;

        if (allLanguages == null) allLanguages = all;

        // Unlike the data flags, this defaults to false regardless of allData.
        if (useManufacturerConfig == null) useManufacturerConfig = false;

        if (manufacturerId == null) manufacturerId = all;
        if (supplierId == null) supplierId = all;
        if (seriesIds == null) seriesIds = all;
        if (releaseVersion == null) releaseVersion = all;
        if (releaseDate == null) releaseDate = all;
        if (releaseState == null) releaseState = all;
        if (releaseTimestamp == null) releaseTimestamp = all;
        if (languages == null) languages = all;
        if (type == null) type = all;
        if (category == null) category = all;
        if (dependencies == null) dependencies = all;
        if (catalogs == null) catalogs = all;
        if (features == null) features = all;
        if (seriesType == null) seriesType = all;
        if (priceProfileRegionId == null) priceProfileRegionId = all;
        if (specialArticleScheme == null) specialArticleScheme = all;
        if (globalTradeItemNumber == null) globalTradeItemNumber = all;
        if (maskedCatalogs == null) maskedCatalogs = all;

        if (releaseText == null) releaseText = all;
        if (manufacturerName == null) manufacturerName = all;
        if (programName == null) programName = all;
        if (distributorName == null) distributorName = all;
        if (copyright == null) copyright = all;
        if (description == null) description = all;

        // The project is dereferenced only when allLanguages is false.
        _languages = allLanguages ? LanguageList.EMPTY : project.getEffectiveLanguages().withDefault();
    }
}
