/*
 * Maps project data from the store into the JAXB-bound ProjectData XML type. Identity, state,
 * dates and locking go into attributes, while settings, keywords, addresses, languages and texts
 * go into elements. Every constructor ends in the one taking IProjectData, which fills the fields
 * common to all sources; the other two add their own fields on top. The two static convert methods
 * are the entry points and map null input to null output. Empty strings and a zero version are
 * turned into null so that those attributes are omitted from the XML.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectData;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectState;
import egr.eai.project.ProjectTextType;
import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.LockStatus;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageMap;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectData", propOrder = {
    "uri",
    "projectName",
    "projectNumber",
    "description",
    "externalReferenceNumber",
    "externalReferenceText",
    "customerNumber",
    "externalCustomerId",
    "customerRelatedRemarks",
    "company",
    "generalAgreementNumber",
    "keywords",
    "addresses",
    "languages",
    "projectTexts",
})
public final class WSProjectData {

    @XmlAttribute
    public String projectGroup;
    
    @XmlAttribute
    public String projectId;
    
    @XmlAttribute
    public Integer projectVersion;
    
    @XmlAttribute
    public String priceList;
    
    @XmlAttribute 
    public ProjectState projectState;
    
    @XmlSchemaType(name = "dateTime")
    @XmlAttribute
    public Instant created;
    
    @XmlSchemaType(name = "dateTime")
    @XmlAttribute
    public Instant lastModified;
    
    @XmlSchemaType(name = "date")
    @XmlAttribute
    public LocalDate projectDate;
    
    @XmlSchemaType(name = "date")
    @XmlAttribute
    public LocalDate validToDate;
    
    @XmlAttribute
    public String createdByUser;
    
    @XmlAttribute
    public String modifiedByUser;
    
    @XmlAttribute
    public Boolean changed;

    @XmlAttribute
    public Boolean locked;
    
    @XmlAttribute
    public String lockHolder;
    
    @XmlAttribute
    @XmlSchemaType(name = "dateTime")
    public Instant lockTime;
    
    @XmlAttribute
    public Boolean projectNumberEditable;
       
    @XmlElement
    public String uri;
    
    @XmlElement
    public String projectName;
    
    @XmlElement
    public String projectNumber;
    
    @XmlElement
    public String description;
    
    @XmlElement
    public String externalReferenceNumber;
    
    @XmlElement
    public String externalReferenceText;

    @XmlElement
    public String customerNumber;
    
    @XmlElement
    public String externalCustomerId;

    @XmlElement
    public String customerRelatedRemarks;
    
    @XmlElement
    public String company;

    @XmlElement
    public String generalAgreementNumber;
    
    @XmlElementWrapper(name = "keywords")
    @XmlElement(name = "keyword")
    public List<String> keywords;
    
    @XmlElementWrapper(name = "addresses")
    @XmlElement(name = "address")
    public List<WSAddress> addresses;

    @XmlElementWrapper(name = "languages")
    @XmlElement(name = "language")
    public List<String> languages;
    
    @XmlElementWrapper(name = "projectTexts")
    @XmlElement(name = "projectText")
    public List<WSProjectText> projectTexts;
    
    WSProjectData() {
        // for JAXB only
    }
    
    // Builds the view of an open project: common fields first, then the changed flag, the
    // languages as tag strings, and lock data. The project counts as locked only when the lock
    // status's id equals the project's own lock id. A lock held under another id still reports its
    // holder and time, but locked is false.
    private WSProjectData(IProject project, TextFormat textFormat) throws ArgumentException {
        this(project);
        changed = project.isChanged();
        languages = Immutable.map(project.getLanguages(), LanguageTag::toString);
        final LockStatus lockStatus = project.getLockStatus();
        // A missing lock status means unlocked: locked becomes false, while lockHolder and
        // lockTime stay null and are omitted.
        if (lockStatus == null)
            this.locked = Boolean.FALSE;
        else {
            this.locked = lockStatus.getLockId().equals(project.getLockId());
            this.lockHolder = lockStatus.getLockHolder();
            this.lockTime = lockStatus.getLockTime();
        }
        // Texts are fetched only for a real format; with None, projectTexts stays null and the
        // projectTexts element is not written.
        if (textFormat != TextFormat.None)
            this.projectTexts = getProjectTexts(project.getProjectSettings(), textFormat);
    }
    
    // Adds the creator and modifier names, mapping empty names to null, plus lock holder and time
    // when a lock status exists. This constructor leaves locked unset, so it stays null unless a
    // caller sets it.
    private WSProjectData(IStoredProjectData projectData) {
        // The cast selects the IProjectData constructor; without it, the call would resolve to
        // this constructor itself.
        this((IProjectData)projectData);
        createdByUser = ensureNonEmpty(projectData.getCreatedByUser());
        modifiedByUser = ensureNonEmpty(projectData.getModifiedByUser());
        final LockStatus lockStatus = projectData.getLockStatus();
        if (lockStatus != null) {
            this.lockHolder = lockStatus.getLockHolder();
            this.lockTime = lockStatus.getLockTime();
        }
    }

    // Fills the fields every source shares, reading the identity from projectData and the
    // user-facing values from its settings. projectGroup and priceList become null when empty, and
    // projectVersion becomes null when 0. Because ensureNonEmpty calls isEmpty, both strings must
    // be non-null here.
    private WSProjectData(IProjectData projectData) {
        final IProjectSettings projectSettings = projectData.getProjectSettings();
        projectGroup = ensureNonEmpty(projectData.getProjectGroup());
        projectId = projectData.getProjectId().toString();
        projectVersion = ensureNonZero(projectData.getProjectVersion());
        priceList = ensureNonEmpty(projectData.getPriceList());
        projectState = projectData.getProjectState();
        created = projectData.getCreateDate();
        lastModified = projectData.getLastModifiedDate();
        projectNumberEditable = projectSettings.isProjectNumberEditable();
        this.uri = toString(projectData.getURI());
        this.projectName = projectSettings.getProjectName();
        this.projectNumber = projectSettings.getProjectNumber();
        this.description = projectSettings.getDescription();
        this.externalReferenceNumber = projectSettings.getExternalReferenceNumber();
        this.externalReferenceText = projectSettings.getExternalReferenceText();
        this.customerNumber = projectSettings.getCustomerNumber();
        this.externalCustomerId = projectSettings.getExternalCustomerId();
        this.customerRelatedRemarks = projectSettings.getCustomerRelatedRemarks();
        this.company = projectSettings.getCompany();
        this.generalAgreementNumber = projectSettings.getGeneralAgreementNumber();
        this.keywords = projectSettings.getKeywords();
        this.projectDate = projectSettings.getProjectDate();
        this.validToDate = projectSettings.getValidToDate();
        this.addresses = Immutable.map(projectSettings.getAddresses(), address -> WSAddress.convert(address));
    }
    
    // Entry point for an open project. A null project gives null; otherwise the result includes
    // lock data and the texts in textFormat, unless that format is None.
    static WSProjectData convert(IProject project, TextFormat textFormat) throws ArgumentException {
        return (project != null ? new WSProjectData(project, textFormat) : null);
    }
    
    // Entry point for stored project data, without texts or languages; null gives null.
    static WSProjectData convert(IStoredProjectData projectData) {
        return (projectData != null ? new WSProjectData(projectData) : null);
    }

    // Turns "" into null so that JAXB drops the attribute. Any other string passes through
    // unchanged, and a null argument is not allowed because isEmpty is called on it.
    private static String ensureNonEmpty(String s) {
        return (s.isEmpty() ? null : s);
    }

    // Boxes the value, except that 0 becomes null. For example, 3 gives Integer 3, while 0
    // produces no projectVersion attribute.
    private static Integer ensureNonZero(int i) {
        return (i == 0 ? null : i);
    }

    // Null-tolerant conversion: a project without a URI gets no uri element.
    private static String toString(URI uri) {
        return uri != null ? uri.toString() : null;
    }

    // Collects one WSProjectText for each ProjectTextType that has at least one text in the given
    // format, in the enum's declaration order. The array has one slot per type, and j counts the
    // filled slots. For example, with three types where only the second has texts, j ends at 1,
    // with that entry in slot 0.
    private static List<WSProjectText> getProjectTexts(IProjectSettings projectSettings, TextFormat textFormat) throws ArgumentException {
        // The constructor already skips this call for None, so this branch only matters for other
        // callers.
        if (textFormat == TextFormat.None)
            return Immutable.emptyList();
        else {
            final ProjectTextType[] types = ProjectTextType.values();
            final WSProjectText[] ptexts = new WSProjectText[types.length];
            int j = 0;
            for (ProjectTextType type : types) {
                LanguageMap<FormattedText> texts = projectSettings.getProjectText(type, textFormat);
                if (!texts.isEmpty())
                    ptexts[j++] = WSProjectText.convert(type, texts); 
            }
            // Immutable.wrap receives the array together with the count of filled slots, j.
            return Immutable.wrap(ptexts, j);
        }
    }
    
}
