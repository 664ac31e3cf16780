/*
 * Holds a project's descriptive settings, customer number, postal and phone fields, per-language
 * project texts, typed addresses, contacts and an XML application-data subtree, and exposes them
 * through three interfaces. Public setters check disposal and the read-only state, change a field
 * only when the new value differs, and record the kind of change in a pending flag set. The first
 * pending change registers a session idle callout, which later informs the owning Project and the
 * matching listeners in one round. Package-level _set methods and read() fill fields without those
 * checks or notifications. write() and read() convert the whole state to and from XML sections.
 */
package egr.eai.impl.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IAddressData;
import egr.eai.fw.IAddressDataChangeListener;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.iml.IMLParser;
import egr.eai.project.ICustomerData;
import egr.eai.project.ICustomerDataChangeListener;
import egr.eai.project.IProjectSettings;
import egr.eai.project.IProjectSettingsChangeListener;
import egr.eai.project.ProjectTextType;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.eai.util.Logger;
import egr.eai.util.xml.DOMBuilder;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.epr.unicode.UCD;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;
import egr.generic.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ProjectSettings implements IProjectSettings, ICustomerData, IAddressData {
	
	/* Essential fields */
	private boolean m_disposed;
	private final ISession m_session;
	private final Project m_project;
	/**
	 * Key of the idle callout registered by notifyChanged; null while no callout is pending, so at
	 * most one is registered at a time, and dispose uses it to cancel that one.
	 */
	private ObjectKey m_notifyChangedCallout;
	
	/* Project settings data */
	private boolean m_readOnly;
	/**
	 * Every string field starts as "" rather than null, so getters and writeStringElement can use
	 * the value directly.
	 */
	private String m_projName = "";
	private String m_projNumber = "";
	private String m_descr = "";
	private String m_personInCharge = "";
	private String m_extRefNo = "";
	private String m_extRefText = "";
	private String m_extCustId = "";
	private String m_custRemarks = "";
	private String m_genAgrmtNo = "";
	/**
	 * Holds keywords already passed through normalizeKeyword or checked by
	 * Keyword.isNormalizedKeyword; the list is replaced as a whole, never edited in place.
	 */
	private ImmutableList<String> m_keywords = Immutable.emptyList();
	/**
	 * Null means no explicit date; getProjectDate then derives one from the project's creation
	 * time without storing it.
	 */
	private LocalDate m_projDate;
	
	/**
	 * Null means no valid-to date; setValidToDate accepts null to clear a previously set date.
	 */
	private LocalDate m_validTo;
	
	
	/* Customer data */
	private String m_customerNumber = "";
	private String m_salutation = "";
	private String m_firstName = "";
	private String m_lastName = "";
	private String m_emailAddr = "";
	private String m_company = "";
	private String m_organization = "";
	private String m_streetAddr = "";
	private String m_city = "";
	private String m_stateOrProvince = "";
	private String m_cityCode = "";
	private String m_poBox = "";
	private String m_postalCode = "";
	private String m_poBoxPostalCode = "";
	private String m_country = "";
	private String m_language = "";
	private String m_phone = "";
	private String m_fax = "";
	
	/**
	 * Per text type, a map from language to IML text. A type whose map becomes empty is removed,
	 * so an empty outer map means no project text at all and writeProjectTexts can skip its
	 * element.
	 */
	private EnumMap<ProjectTextType, LanguageMap<String>> m_projectTexts;
	/**
	 * At most one address per AddressType; addAddress and readAddress both reject a second address
	 * of a type already present.
	 */
	private final Map<AddressType, Address> m_addresses = new HashMap<>();
	
	/**
	 * Contacts keyed by id; newContact draws ids of 1 or more, while read contacts keep the id
	 * stored in the XML.
	 */
	private final Map<Integer, Contact> m_contacts = new HashMap<>();
	
	/* Change listeners */
	private final Set<IProjectSettingsChangeListener> m_projectSettingsChangeListeners;
	/**
	 * Copy-on-write sets: notifyChangedCallout iterates a snapshot, so a listener may add or
	 * remove listeners while being called, and adding the same listener twice keeps one entry.
	 */
	private final Set<ICustomerDataChangeListener> m_customerDataChangeListeners;
	private final Set<IAddressDataChangeListener> m_addressDataChangeListeners;
	
	/* Application data */
	private Document m_appDataDoc;
	/**
	 * Root <appData> element, or null until created by getAppDataNode or set by readAppData; it is
	 * created from m_appDataDoc.
	 */
	private Element m_appDataRoot;
	
	/**
	 * Kinds of change collected since the last callout run; notifyChanged adds to it and
	 * notifyChangedCallout clears it.
	 */
	private Flags<ChangeType> m_pendingChangeNotifications = Flags.empty();
	
	/**
	 * One IML converter shared by every instance, used to turn FormattedText into stored IML
	 * strings and back.
	 */
	private static final IIMLConverter s_imlConverter = IMLConverterFactory.newInstance();
	
	/* Construction */
	ProjectSettings(Project project) {
		// The session is taken from the project once; log, getProjectDate and the idle-callout
		// calls all use this session.
		m_session = project.getSession();
		m_project = project;
		m_projectTexts = new EnumMap<>(ProjectTextType.class);
		m_projectSettingsChangeListeners = new CopyOnWriteArraySet<>();
		m_customerDataChangeListeners = new CopyOnWriteArraySet<>();
		m_addressDataChangeListeners = new CopyOnWriteArraySet<>();
	}
	
	
	/* Change listeners*/
	public void addChangeListener(IProjectSettingsChangeListener listener) {
		checkDisposed();
		// A null listener is rejected here, so the notification loops never meet null entries.
		if(listener == null) {
			throw new NullArgumentException("listener");
		}
		m_projectSettingsChangeListeners.add(listener);
	}

	public void removeChangeListener(IProjectSettingsChangeListener listener) {
		// Removing a listener that was never added leaves the set unchanged.
		m_projectSettingsChangeListeners.remove(listener);
	}
	
	/* IProjectSettings */
	public void setProjectName(String projectName) throws ReadOnlyPropertyException {
		// Same pattern in every public setter: check disposal and read-only state, then compare
		// with equals on the argument, so a null argument throws NullPointerException; an equal
		// value returns without any notification.
		checkCanSetProperty("projectName");
		if(!projectName.equals(m_projName)) {
			m_projName = projectName;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}

	@Override
	public String getProjectName() {
		checkDisposed();
		return m_projName;
	}
	
	@Override
	public void setProjectNumber(String projectNumber) throws ReadOnlyPropertyException {
		checkCanSetProperty("projectNumber");
		if(!projectNumber.equals(m_projNumber)) {
			// The project-number scheme check runs only when the value would change, so setting
			// the current number again succeeds silently even under a scheme.
			if(m_project.groupHasProjectNumberScheme()) {
				throw new ReadOnlyPropertyException(this, "projectNumber");
			}else {
				m_projNumber = projectNumber;
				notifyChanged(ChangeType.ProjectSettings);
			}
		}
	}

	@Override
	public String getProjectNumber() {
		checkDisposed();
		return m_projNumber;
	}

	public void setDescription(String description) throws ReadOnlyPropertyException {
		checkCanSetProperty("description");
		if(!description.equals(m_descr)) {
			m_descr = description;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}
	
	@Override
	public String getDescription() {
		checkDisposed();
		return m_descr;
	}
	
	public void setPersonInCharge(String personInCharge) throws ReadOnlyPropertyException {
		checkCanSetProperty("personInCharge");
		if(!personInCharge.equals(m_personInCharge)) {
			m_personInCharge = personInCharge;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}
	
	public String getPersonInCharge() {
		checkDisposed();
		return m_personInCharge;
	}
	
	public void setExternalReferenceNumber(String externalReferenceNumber)
			throws ReadOnlyPropertyException {
		checkCanSetProperty("externalReferenceNumber");
		if(!externalReferenceNumber.equals(m_extRefNo)) {
			m_extRefNo = externalReferenceNumber;
			notifyChanged(ChangeType.ProjectSettings);
		};
	}
	
	@Override
	public String getExternalReferenceNumber() {
		checkDisposed();
		return m_extRefNo;
	}
	
	public void setExternalReferenceText(String externalReferenceText)
			throws ReadOnlyPropertyException {
		checkCanSetProperty("externalReferenceText");
		if(!externalReferenceText.equals(m_extRefText)) {
			m_extRefText = externalReferenceText;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}
	
	@Override
	public String getExternalReferenceText() {
		checkDisposed();
		return m_extRefText;
	}
	
	public void setExternalCustomerId(String externalCustomerID) throws ReadOnlyPropertyException {
		checkCanSetProperty("externalCustomerId");
		if(!externalCustomerID.equals(m_extCustId)) {
			m_extCustId = externalCustomerID;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}
	
	@Override
	public String getExternalCustomerId() {
		return m_extCustId;
	}
	
	public void setCustomerRelatedRemarks(String customerRelatedRemarks)
			throws ReadOnlyPropertyException {
		checkCanSetProperty("customerRelatedRemarks");
		if(!customerRelatedRemarks.equals(m_custRemarks)) {
			m_custRemarks = customerRelatedRemarks;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}

	@Override
	public String getCustomerRelatedRemarks() {
		return m_custRemarks;
	}

	public void setGeneralAgreementNumber(String generalAgreementNumber)
			throws ReadOnlyPropertyException {
		checkCanSetProperty("generalAgreementNumber");
		if(!generalAgreementNumber.equals(m_genAgrmtNo)) {
			m_genAgrmtNo = generalAgreementNumber;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}

	@Override
	public String getGeneralAgreementNumber() {
		return m_genAgrmtNo;
	}
	
	public void setKeywords(
			List<String> keywords)
					throws ReadOnlyPropertyException, ArgumentException {
		checkCanSetProperty("keywords");
		// Compares the raw input with the stored normalized list; normalization happens only on
		// the branch below.
		if(!keywords.equals(m_keywords)) {
			try {
				// Each entry goes through normalizeKeyword; its IllegalArgumentException for an
				// empty or invalid keyword is rethrown as ArgumentException naming "keywords", and
				// the old list is kept.
				m_keywords = Immutable.map(keywords, s -> normalizeKeyword(s));
			}catch(IllegalArgumentException e) {
				throw new ArgumentException("keywords", e.getMessage());
			}
			notifyChanged(ChangeType.ProjectSettings);
		}
	}
	
	@Override
	public List<String> getKeywords() {
		return m_keywords;
	}
	
	public void setProjectDate(LocalDate projectDate)
			throws ReadOnlyPropertyException, ArgumentException {
		checkCanSetProperty("projectDate");
		// isValidDate accepts null, so the year range check applies only to a non-null date.
		if(!isValidDate(projectDate)) {
			throw new ArgumentException("projDate", "invalid project date");
		}
		if(!projectDate.equals(m_projDate)) {
			m_projDate = projectDate;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}


	@Override
	public LocalDate getProjectDate() {
		// Reads the field once into a local so the fallback below neither writes to it nor reads
		// it twice.
		LocalDate date = m_projDate;
		if(date == null) {
			/*
			 * Return the creation time of the corresponding Project object.
			 * (However, the date is not stored in the corresponding member field m_projDate.)
			 */
			date =
					m_project
						.getCreateDate()
							.atZone(m_session.getTimeZone())
							.toLocalDate();
		}
		return date;
	}

	public void setValidToDate(LocalDate validToDate)
			throws ReadOnlyPropertyException, ArgumentException {
		checkCanSetProperty("validToDate");
		if(!isValidDate(validToDate)) {
			throw new ArgumentException("validTo", "invalid valid-to date");
		}
		// Objects.equals lets null clear the date and compares a null old value without throwing.
		if(!Objects.equals(m_validTo, validToDate)) {
			m_validTo = validToDate;
			notifyChanged(ChangeType.ProjectSettings);
		}
	}


	@Override
	public LocalDate getValidToDate() {
		return m_validTo;
	}



	public void setProjectText(ProjectTextType type, LanguageTag lang, FormattedText text)
			throws ReadOnlyPropertyException, ArgumentException {
		checkCanSetProperty("projectText");
		if(type == null) {
			throw new NullArgumentException("textType");
		}
		if(lang == null) {
			throw new NullArgumentException("lang");
		}
		if(text == null) {
			throw new NullArgumentException("text");
		}
		
		String imlText;
		try {
			// The formatted text is converted to an IML string; only that string is stored, and
			// getProjectText converts it back to the requested format.
			imlText = s_imlConverter.importFormattedText(text);
		}catch(ArgumentException e) {
			// The converter's ArgumentException is relabelled so callers see the parameter name
			// "text".
			e.setParamName("text");
			throw e;
		}
		
		// Creates the per-type language map on the first text of that type.
		LanguageMap<String> map = m_projectTexts.computeIfAbsent(type, key -> new LanguageMap<>());
		
		/* Check if a previous text for the provided language was present */
		String oldImlText = map.put(lang, imlText);
		if(!imlText.equals(oldImlText)) {
			notifyChanged(ChangeType.ProjectSettings);
		}
	}

	public void removeProjectText(ProjectTextType type, LanguageTag lang, boolean prefixMatch)
			throws ReadOnlyPropertyException {
		checkCanSetProperty("projectText");
		if(type == null) {
			throw new NullArgumentException("textType");
		}
		if(lang == null) {
			throw new NullArgumentException("lang");
		}
		
		boolean changed = false;
		
		// With prefix matching, an undetermined language matches every language, so all texts of
		// the type are dropped at once.
		if(prefixMatch && lang.isUndetermined()) {
			changed = (m_projectTexts.remove(type) != null);
		}else {
			final LanguageMap<String> map = m_projectTexts.get(type);
			if(map != null) { 
				if(!prefixMatch) {
					changed = (map.remove(lang) != null);
				}else {
					// The iterator is used so entries can be removed while walking; every key for
					// which startsWith(lang) is true is removed.
					Iterator<Entry<LanguageTag, String>> iter = map.entrySet().iterator();
					while(iter.hasNext()) {
						Entry<LanguageTag, String> entry = iter.next();
						if(entry.getKey().startsWith(lang)) {
							iter.remove();
							changed = true;
						}
					}
				}
				// An emptied language map is removed to keep the rule that m_projectTexts holds no
				// empty maps.
				if(changed && map.isEmpty()) {
					m_projectTexts.remove(type);
				}
			}
		}
		
		if(changed) {
			notifyChanged(ChangeType.ProjectSettings);
		}
	}

	public FormattedText getProjectText(ProjectTextType type, LanguageTag lang, TextFormat format)
			throws ArgumentException {
		if(type == null) {
			throw new NullArgumentException("textType");
		}
		if(lang == null) {
			throw new NullArgumentException("lang");
		}
		if(format == null) {
			throw new NullArgumentException("format");
		}
		
		final LanguageMap<String> map = m_projectTexts.get(type);
		if(map == null) {
			return null;
		}
		
		// Language resolution is left to LanguageMap.lookup; a null result means no usable text
		// for this type and language.
		final String imlText = map.lookup(lang);
		if(imlText == null) {
			return null;
		}else {
			try {
				return s_imlConverter.exportFormattedText(imlText, format);
			}catch(ParseException e) {
				/*debug*/log().debug(e);
				return null;
			}
		}
	}

	public LanguageMap<FormattedText> getProjectText(ProjectTextType type, TextFormat format)
			throws ArgumentException	{
		
		if(format == null) {
			throw new NullArgumentException("format");
		}
		
		// The type null check happens inside getProjectText(type); an absent type gives an empty
		// map here.
		LanguageMap<String> imlMap = getProjectText(type);
		if(imlMap.isEmpty()) {
			return LanguageMap.emptyMap();
		}else {
			LanguageMap<FormattedText> textMap = new LanguageMap<>(imlMap.size());
			for(Entry<LanguageTag, String> entry : imlMap.entrySet()) {
				// A text that fails to convert is left out, so the result can hold fewer languages
				// than the stored map.
				try {
					FormattedText text = s_imlConverter.exportFormattedText(entry.getValue(), format);
					textMap.put(entry.getKey(), text);
				}catch(ParseException e) {
					/*debug*/log().debug(e);
				}
			}
			// Returned read-only, so callers cannot change the converted map.
			return textMap.asImmutableMap();
		}
	}

	public LanguageMap<String> getProjectText(ProjectTextType type) {
		if(type == null) {
			throw new NullArgumentException("textType");
		}
		
		final LanguageMap<String> map = m_projectTexts.get(type);
		if(map == null) {
			return LanguageMap.emptyMap();
		}else {
			// Returned read-only so callers cannot edit the stored IML texts directly.
			return map.asImmutableMap();
		}
	}

	public Element getAppData(String key, boolean create) {
		// The XML element returned belongs to m_appDataDoc and is live; edits made by the caller
		// go straight into the data written by writeAppData.
		checkDisposed();
		return getAppDataNode(key, create);
	}

	
	/* ICustomerData */
	public void addChangeListener(ICustomerDataChangeListener listener) {
		if(listener == null) {
			throw new NullArgumentException("listener");
		}
		
		m_customerDataChangeListeners.add(listener);
	}

	public void removeChangeListener(ICustomerDataChangeListener listener) {
		m_customerDataChangeListeners.remove(listener);
	}

	public void setCustomerNumber(String customerNumber) throws ReadOnlyPropertyException {
		checkCanSetProperty("customerNumber");
		if(!customerNumber.equals(m_customerNumber)) {
			m_customerNumber = customerNumber;
			// Customer-number changes set CustomerData, so only ICustomerDataChangeListeners are
			// called for them, while the field is written inside the customerData XML section.
			notifyChanged(ChangeType.CustomerData);
		}
	}

	@Override
	public String getCustomerNumber() {
		checkDisposed();
		return m_customerNumber;
	}
	

	/* IAddressData */
	public void addChangeListener(IAddressDataChangeListener listener) {
		if(listener == null) {
			throw new NullArgumentException("listener");
		}
		
		m_addressDataChangeListeners.add(listener);
	}

	public void removeChangeListener(IAddressDataChangeListener listener) {
		m_addressDataChangeListeners.remove(listener);
	}

	public void setSalutation(String salutation) throws ReadOnlyPropertyException {
		checkCanSetProperty("salutation");
		if(!salutation.equals(m_salutation)) {
			m_salutation = salutation;
			// Name, postal, mail, phone and fax fields all set AddressData, which reaches the
			// IAddressDataChangeListeners.
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getSalutation() {
		checkDisposed();
		return m_salutation;
	}

	public void setFirstName(String firstName) throws ReadOnlyPropertyException {
		checkCanSetProperty("firstName");
		if(!firstName.equals(m_firstName)) {
			m_firstName = firstName;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getFirstName() {
		checkDisposed();
		return m_firstName;
	}

	public void setSecondName(String secondName) throws ReadOnlyPropertyException {
		// This field is not stored: the setter always throws, even before a disposal check, and
		// the getter always returns "". The same holds for the other such pairs below.
		throw new ReadOnlyPropertyException(this, "secondName");
	}

	public String getSecondName() {
		return "";
	}

	public void setLastName(String lastName) throws ReadOnlyPropertyException {
		checkCanSetProperty("lastName");
		if(!lastName.equals(m_lastName)) {
			m_lastName = lastName;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getLastName() {
		checkDisposed();
		return m_lastName;
	}

	public void setCompany(String company) throws ReadOnlyPropertyException {
		checkCanSetProperty("company");
		if(!company.equals(m_company)) {
			m_company = company;
			notifyChanged(ChangeType.AddressData);
		}
	}

	@Override
	public String getCompany() {
		checkDisposed();
		return m_company;
	}

	public void setJobFunction(String jobFunction) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "jobFunction");
	}

	public String getJobFunction() {
		return "";
	}

	public void setOrganization(String organization) throws ReadOnlyPropertyException {
		checkCanSetProperty("organization");
		if(!organization.equals(m_organization)) {
			m_organization = organization;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getOrganization() {
		checkDisposed();
		return m_organization;
	}

	public void setStreetAddress(String address) throws ReadOnlyPropertyException {
		checkCanSetProperty("streetAddress");
		if(!address.equals(m_streetAddr)) {
			m_streetAddr = address;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getStreetAddress() {
		checkDisposed();
		return m_streetAddr;
	}

	public void setCity(String city) throws ReadOnlyPropertyException {
		checkCanSetProperty("city");
		if(!city.equals(m_city)) {
			m_city = city;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getCity() {
		checkDisposed();
		return m_city;
	}

	public void setStateOrProvince(String stateOrProvince) throws ReadOnlyPropertyException {
		checkCanSetProperty("stateOrProvince");
		if(!stateOrProvince.equals(m_stateOrProvince)) {
			m_stateOrProvince = stateOrProvince;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getStateOrProvince() {
		checkDisposed();
		return m_stateOrProvince;
	}

	public void setCityCode(String code) throws ReadOnlyPropertyException {
		checkCanSetProperty("cityCode");
		if(!code.equals(m_cityCode)) {
			m_cityCode = code;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getCityCode() {
		checkDisposed();
		return m_cityCode;
	}

	public void setPostOfficeBox(String postOfficeBox) throws ReadOnlyPropertyException {
		checkCanSetProperty("postOfficeBox");
		if(!postOfficeBox.equals(m_poBox)) {
			m_poBox = postOfficeBox;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getPostOfficeBox() {
		checkDisposed();;
		return m_poBox;
	}

	public void setCityPostalCode(String postalCode) throws ReadOnlyPropertyException {
		checkCanSetProperty("cityPostalCode");
		if(!postalCode.equals(m_postalCode)) {
			m_postalCode = postalCode;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getCityPostalCode() {
		checkDisposed();;
		return m_postalCode;
	}

	public void setPOBoxPostalCode(String postalCode) throws ReadOnlyPropertyException {
		checkCanSetProperty("poBoxPostalCode");
		if(!postalCode.equals(m_poBoxPostalCode)) {
			m_poBoxPostalCode = postalCode;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getPOBoxPostalCode() {
		checkDisposed();
		return m_poBoxPostalCode;
	}

	public void setCountry(String country) throws ReadOnlyPropertyException {
		checkCanSetProperty("country");
		if(!country.equals(m_country)) {
			m_country = country;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getCountry() {
		checkDisposed();
		return m_country;
	}

	public void setLanguage(String language) throws ReadOnlyPropertyException {
		checkCanSetProperty("language");
		if(!language.equals(m_language)) {
			m_language = language;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getLanguage() {
		checkDisposed();
		return m_language;
	}

	public void setEmailAddress(String emailAddress) throws ReadOnlyPropertyException {
		checkCanSetProperty("emailAddress");
		if(!emailAddress.equals(m_emailAddr)) {
			m_emailAddr = emailAddress;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getEmailAddress() {
		checkDisposed();
		return m_emailAddr;
	}

	public void setHomePhone(String homePhone) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "homePhone");
	}
	
	public String getHomePhone() {
		return "";
	}

	public void setWorkPhone(String workPhone) throws ReadOnlyPropertyException {
		checkCanSetProperty("workPhone");
		if(!workPhone.equals(m_phone)) {
			m_phone = workPhone;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getWorkPhone() {
		checkDisposed();
		return m_phone;
	}

	public void setPager(String pager) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "pager");
	}
	
	public String getPager() {
		return "";
	}

	public void setMobilePhone(String mobilePhone) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "mobilePhone");
	}
	
	public String getMobilePhone() {
		return "";
	}

	public void setFax(String fax) throws ReadOnlyPropertyException {
		checkCanSetProperty("fax");
		if(!fax.equals(m_fax)) {
			m_fax = fax;
			notifyChanged(ChangeType.AddressData);
		}
	}

	public String getFax() {
		checkDisposed();
		return m_fax;
	}

	public void setWebPage(String webPage) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "webPage");
	}
	
	public String getWebPage() {
		return "";
	}

	public void setCustom1(String custom1) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "custom1");
	}
	
	public String getCustom1() {
		return "";
	}

	public void setCustom2(String custom2) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "custom2");
	}
	
	public String getCustom2() {
		return "";
	}

	public void setCustom3(String custom3) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "custom3");
	}
	
	public String getCustom3() {
		return "";
	}

	public void setCustom4(String custom4) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "custom4");
	}
	
	public String getCustom4() {
		return "";
	}
	
	public void setNotes(String notes) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "notes");
	}
	
	public String getNotes() {
		return "";
	}
	
	public boolean isEditable() {
		// Editable exactly when not read-only, the same condition checkCanSetProperty tests.
		return !isReadOnly();
	}
	
	public boolean isProjectNumberEditable() {
		// Mirrors setProjectNumber: a group with a project-number scheme makes the number
		// read-only even when the settings are editable.
		return isEditable() && !m_project.groupHasProjectNumberScheme();
	}
	
	@Override
	public Address getAddress(AddressType type) {
		return m_addresses.get(type);
	}

	@Override
	public Collection<IAddress> getAddresses() {
		/* Remark: The returned collection is still backed up by the modifiable map
		 * m_addresses.values() --> changes of m_addresses will be visible. 
		 */
		return Collections.unmodifiableCollection(m_addresses.values());
	}

	@Override
	public Address newAddress(AddressType type) {
		//Note: Address constructor only creates the object. It is not added to the addresses map directly.
		return new Address(this, type);
	}

	public void addAddress(IAddress address) throws ReadOnlyPropertyException, ArgumentException {
		checkCanSetProperty("addresses");
		// checkAddress accepts only an Address created by these settings; a foreign implementation
		// or one from other settings is rejected.
		final Address a = checkAddress(address);
		final AddressType t = a.getAddressType();
		// putIfAbsent keeps an existing address of the same type; in that case the new one is
		// rejected with IllegalArgumentException and the map is unchanged.
		if(m_addresses.putIfAbsent(t, a) == null) {
			notifyChanged(ChangeType.ProjectSettings);
		}else {
			throw new IllegalArgumentException("there is already an address with the same type");
		}
	}
	
	public boolean removeAddress(AddressType type) throws ReadOnlyPropertyException {
		checkCanSetProperty("addresses");
		if(type == null) {
			throw new NullArgumentException("type");
		}
		
		// A type with no address returns false without notification.
		if(m_addresses.remove(type) != null) {
			notifyChanged(ChangeType.ProjectSettings);
			return true;
		}else {
			return false;
		}
	}

	public Collection<IContact> getContacts() {
		// Read-only live view, like getAddresses; contacts added later by newContact appear in it.
		return Collections.unmodifiableCollection(m_contacts.values());
	}

	@Override
	public Contact getContact(int id) {
		return m_contacts.get(id);
	}

	@Override
	public Contact newContact(ContactType type) {
		int contactId;
		Contact contact;
		do {
			// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
			// without overflow.
			contactId = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE) + 1; // ContactId is >= 1
			contact = new Contact(this, contactId, type);
		}while(m_contacts.putIfAbsent(contactId, contact) != null);
		
		return contact;
	}
	
	public boolean removeContact(int id) throws ReadOnlyPropertyException {
		checkCanSetProperty("contacts");
		final Contact c;
		// Returns false if the id is unknown; otherwise every address also drops the id so no
		// address keeps a removed contact.
		c = m_contacts.remove(id);
		if (c == null) {
			return false;
		}else {
			for (Address a : m_addresses.values()) {
				a.removeContact(id);
			}
			return true;
		}
	}
	
	
	void dispose() {
		if(!m_disposed) {
			// Cancels the pending idle callout, if any, so no notification runs after disposal;
			// repeated calls do nothing.
			m_session.removeIdleCallout(m_notifyChangedCallout);
			m_disposed = true;
		}
	}
	
	void checkDisposed() throws ObjectDisposedException {
		if(m_disposed) {
			throw new ObjectDisposedException(this);
		}
	}
	
	void checkCanSetProperty(String propertyName) throws ReadOnlyPropertyException {
		// Disposal is checked before read-only state, so a disposed object reports
		// ObjectDisposedException even when it is also read-only.
		checkDisposed();
		if(isReadOnly()) {
			throw new ReadOnlyPropertyException(this, propertyName);
		}
	}
	
	/**
	 * <pre>
	 * Requires: project != null
	 * Effects: Notifies the corresponding project setting objects that impl::Project has changed.
	 * </pre>
	 */
	void notifyChanged(Project project) {
		// Only the owning project, compared by identity, raises a Project flag.
		if(project == m_project) {
			notifyChanged(ChangeType.Project);
		}
	}

	/**
	 * <pre>
	 * Requires: address != null
	 * Effects: Notifies the corresponding project settings that a particular address has changed.
	 * </pre>
	 */
	void notifyChanged(Address address) {
		// Identity check against the registered address of that type, so changes to an
		// unregistered or replaced Address object raise no flag.
		if(m_addresses.get(address.getAddressType()) == address) {
			notifyChanged(ChangeType.Address);
		}
	}
	
	/**
	 * <pre>
	 * Requires: contact != null
	 * Effects: Notifies the corresponding project settings that a contact used by one of its
	 *          addresses has changed.
	 * </pre>
	 */
	void notifyChanged(Contact contact) {
		// The contact must be the registered object for its id and used by at least one address;
		// an unused contact raises no flag, and the loop stops at the first address that uses it.
		if(m_contacts.get(contact.getId()) == contact) {
			for(Address a : m_addresses.values()) {
				if(a._getContacts().contains(contact)) {
					notifyChanged(ChangeType.Contact);
					break;
				}
			}
		}
		
	}
	
	/**
	 * The _set methods bypass disposal, read-only checks and notifications and are meant for
	 * loading state; non-null values are checked only when assertions are enabled.
	 */
	void _setProjectName(String name) {
		assert name != null;
		m_projName = name;
	}
	
	void _setProjectNumber(String number) {
		assert number != null;
		m_projNumber = number;
	}
	
	void _setDescription(String description) {
		assert description != null;
		m_descr = description;
	}
	
	void _setExternalReferenceNumber(String number) {
		assert number != null;
		m_extRefNo = number;
	}
	
	void _setExternalReferenceText(String text) {
		assert text != null;
		m_extRefText = text;
	}
	
	void _setCustomerNumber(String number) {
		assert number != null;
		m_customerNumber = number;
	}
	
	void _setExternalCustomerId(String id) {
		assert id != null;
		m_extCustId = id;
	}
	
	void _setCustomerRelatedRemarks(String remarks) {
		assert remarks != null;
		m_custRemarks = remarks;
	}
	
	void _setCompany(String company) {
		assert company != null;
		m_company = company;
	}
	
	void _setGeneralAgreementNumber(String number) {
		assert number != null;
		m_genAgrmtNo = number;
	}

	void _setKeywords(List<String> keywords) {
		assert keywords != null && keywords.stream().noneMatch(k -> k == null);
		// Stores a copy, so later changes to the caller's list do not reach the settings.
		m_keywords = Immutable.copy(keywords);
	}
	
	void _setProjectDate(LocalDate date) {
		m_projDate = date;
	}
	
	LocalDate _getProjectDate() {
		return m_projDate;
	}
	
	void _setValidToDate(LocalDate date) {
		m_validTo = date;
	}
	
	Map<ProjectTextType, LanguageMap<String>> _getIMLProjectTexts(){
		// Returns the live map, not a copy; changes made through it skip all checks and
		// notifications.
		return m_projectTexts;
	}
	
	void _setIMLProjectTexts(EnumMap<ProjectTextType, LanguageMap<String>> texts) {
		// Stores the given map itself; the caller must not keep changing it and must avoid empty
		// per-type maps, which the removal methods otherwise prevent.
		m_projectTexts = texts;
	}
	
	Contact checkContact(IContact contact) {
		if(contact == null) {
			throw new NullArgumentException("contact");
		}
		// Looks up by id and then compares identity, so a different object with the same id is
		// rejected as unknown.
		final Contact c = m_contacts.get(contact.getId());
		if(c != contact) {
			throw new IllegalArgumentException("contact not known by project settings");
		}
		return c;
	}
	
	void write(IXMLWriter writer, boolean full) throws IOException {
		// Sections are written in a fixed order: projectData, customerData, appData when present,
		// contacts, addresses.
		writeProjectData(writer, full);
		writeCustomerData(writer);
		writeAppData(writer);
		writeContacts(writer, full);
		writeAddresses(writer);
	}
	
	void read(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
		String tag;
		// Sections may come in any order; unknown elements are skipped and fields absent from the
		// input keep their current values.
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			switch(tag) {
				case "projectData" -> readProjectData(reader);
				case "customerData" -> readCustomerData(reader);
				case "appData" -> readAppData(reader);
				case "contacts" -> readContacts(reader);
				case "addresses" -> readAddresses(reader);
				default -> XML.skipElement(reader);
			}
		}
	} // read
	

	
	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private boolean isReadOnly() {
		return m_readOnly;
	}
	
	private Address checkAddress(IAddress address) {
		// instanceof is false for null, so null also enters this branch and is then reported as a
		// null argument rather than as an unknown address.
		if(!(address instanceof Address) ||
				(((Address)address).getSettings() != this)) {
			if(address == null) {
				throw new NullArgumentException("address");
			}else {
				throw new IllegalArgumentException("address not known by project settings");
			}
		}
		return (Address)address;
	}
	
	private void writeProjectData(IXMLWriter writer, boolean full) throws IOException {
		writer.startElement("projectData", ElementFormat.MultiLine);
		
		LocalDate date = m_projDate;
		// With full unset, a missing date is derived from the creation time and stored in
		// m_projDate, so writing changes the object's state; with full set, a missing date is
		// simply omitted.
		if(date == null) {
			/*
			 * Unless full is set, a missing project date is replaced by the date derived
			 * from the project's creation time, which is then kept in m_projDate.
			 */
			if(!full) {
				m_projDate = date = getProjectDate();
			}
		}
		
		// Null dates produce no attribute; readProjectData reads a missing attribute back as null.
		if(date != null) {
			writer.attribute("projDate", date.toString());
		}
		if(m_validTo != null) {
			writer.attribute("validTo", m_validTo.toString());
		}
		
		writeStringElement(writer, "number", m_projNumber);
		writeStringElement(writer, "name", m_projName);
		writeStringElement(writer, "description", m_descr);
		writeStringElement(writer, "personInCharge", m_personInCharge);
		writeStringElement(writer, "extRefNr", m_extRefNo);
		writeStringElement(writer, "extRefText", m_extRefText);
		writeStringElement(writer, "extCustId", m_extCustId);
		writeStringElement(writer, "custRemarks", m_custRemarks);
		writeStringElement(writer, "genAgrmtNr", m_genAgrmtNo);
		for(String k : m_keywords) {
			writeStringElement(writer, "keyword", k);
		}
		writeProjectTexts(writer);
		
		writer.endElement();
	}
	
	private void writeProjectTexts(IXMLWriter writer) throws IOException {
		// No texts means no projectTexts element at all rather than an empty one.
		if(m_projectTexts.isEmpty()) {
			return;
		}
		
		writer.startElement("projectTexts", ElementFormat.MultiLine);
		
		for(Entry<ProjectTextType, LanguageMap<String>> te : m_projectTexts.entrySet()) {
			ProjectTextType type = te.getKey();
			for(Entry<LanguageTag, String> le : te.getValue().entrySet()) {
				writer.startElement("projectText", ElementFormat.SingleLine);
				writer.attribute("type", type.toXMLString());
				writer.attribute("lang", le.getKey().toString());
				writer.characters(le.getValue());
				writer.endElement();
			}
		}
		
		writer.endElement();
	}
	
	private void writeCustomerData(IXMLWriter writer) throws IOException {
		writer.startElement("customerData", ElementFormat.MultiLine);
		
		writeStringElement(writer, "customerNumber", m_customerNumber);
		writeStringElement(writer, "salutation", m_salutation);
		writeStringElement(writer, "firstName", m_firstName);
		writeStringElement(writer, "lastName", m_lastName);
		writeStringElement(writer, "EmailAddr", m_emailAddr);
		writeStringElement(writer, "company", m_company);
		writeStringElement(writer, "organization", m_organization);
		writeStringElement(writer, "streetAddr", m_streetAddr);
		writeStringElement(writer, "city", m_city);
		writeStringElement(writer, "stateOrProvince", m_stateOrProvince);
		writeStringElement(writer, "cityCode", m_cityCode);
		writeStringElement(writer, "POBox", m_poBox);
		writeStringElement(writer, "postalCode", m_postalCode);
		writeStringElement(writer, "POBoxPostalCode", m_poBoxPostalCode);
		writeStringElement(writer, "country", m_country);
		writeStringElement(writer, "language", m_language);
		writeStringElement(writer, "phone", m_phone);
		writeStringElement(writer, "fax", m_fax);
		
		writer.endElement();
	}
	
	private void writeAppData(IXMLWriter writer) throws IOException {
		if(m_appDataRoot != null) {
			writer.write(m_appDataRoot);
		}
	}
	
	private void writeContacts(IXMLWriter writer, boolean full) throws IOException {
		writer.startElement("contacts", ElementFormat.MultiLine);
		
		final Collection<Contact> contacts;
		// A full write includes every contact; otherwise only contacts used by some address, and a
		// HashSet keeps a contact shared by several addresses from being written twice.
		if(full) {
			contacts = m_contacts.values(); // All contacts!
		}else {
			// Only the contacts that are used by at least one address
			contacts = new HashSet<>();
			for(Address a : m_addresses.values()) {
				// There is no double addition of the same contacts to this HashSet
				contacts.addAll(a._getContacts());
			}
		}
		for(Contact c : contacts) {
			c.write(writer, true);
		}
		
		writer.endElement();
	}
	
	private void writeAddresses(IXMLWriter writer) throws IOException {
		writer.startElement("addresses", ElementFormat.MultiLine);
		
		for(Address a : m_addresses.values()) {
			a.write(writer);
		}
		
		writer.endElement();
	}
	
	private void writeStringElement(IXMLWriter writer, String tag, String value) throws IOException {
		writer.startElement(tag, ElementFormat.SingleLine);
		writer.characters(value);
		writer.endElement();
	}
	
	private void readProjectData(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException {
		
		// Attributes can only be read while the reader is on the start element, so both dates are
		// taken before the child loop; a missing attribute yields null.
		m_projDate = XML.getAttribute(reader, "projDate", XML.localDateParser(), null);
		m_validTo = XML.getAttribute(reader, "validTo", XML.localDateParser(), null);
		
		// A valid-to year outside 1 to 9999 makes the whole document invalid.
		if(!isValidDate(m_validTo)) {
			throw XML.newSchemaException(reader, "invalid valid-to date");
		}
		
		String tag;
		// Keywords are collected locally and stored once at the end, so any keywords already held
		// are replaced by the ones read here.
		List<String> keywords = new ArrayList<>();
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			switch(tag) {
				case "number" -> m_projNumber = XML.readElementText(reader);
				case "name" -> m_projName = XML.readElementText(reader);
				case "description" -> m_descr = XML.readElementText(reader);
				case "personInCharge" -> m_personInCharge = XML.readElementText(reader);
				case "extRefNr" -> m_extRefNo = XML.readElementText(reader);
				case "extRefText" -> m_extRefText = XML.readElementText(reader);
				case "extCustId" -> m_extCustId = XML.readElementText(reader);
				case "custRemarks" -> m_custRemarks = XML.readElementText(reader);
				case "genAgrmtNr" -> m_genAgrmtNo = XML.readElementText(reader);
				case "keyword" -> {
					String k = XML.readElementText(reader);
					// Stored keywords must already be in normalized form; they are checked, not
					// normalized, and a bad one fails the read.
					if(!Keyword.isNormalizedKeyword(k)) {
						throw XML.newSchemaException(reader, "invalid keyword");
					}
					keywords.add(k);
				}
				case "projectTexts" -> m_projectTexts = readProjectTexts(reader);
				default -> XML.skipElement(reader);
			}
		}
		
		m_keywords = Immutable.copy(keywords);
	}
	
	private EnumMap<ProjectTextType, LanguageMap<String>> readProjectTexts(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException
	{
		assert reader.getEventType() == XMLStreamReader.START_ELEMENT;
		assert reader.getLocalName().equals("projectTexts");
		
		EnumMap<ProjectTextType, LanguageMap<String>> map = new EnumMap<>(ProjectTextType.class);
		
		String tag;
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			if(tag.equals("projectText")) {
				ProjectTextType type;
				try {
					// A projectText whose type cannot be parsed is skipped with its content, not
					// treated as an error.
					type = XML.getAttribute(reader, "type", ProjectTextType.parser());
				}catch(XMLSchemaException e) {
					// Ignore projectText elements with invalid type attributes
					XML.skipElement(reader);
					continue;
				}
				
				LanguageTag lang = XML.getAttribute(reader, "lang", XML.languageTagParser());
				String imlText = XML.readElementText(reader);
				
				try {
					// Unlike an unknown type, text that is not valid IML fails the whole read as a
					// schema error.
					IMLParser.validate(imlText);
				}catch(ParseException e) {
					throw XML.newSchemaException(reader, e, "invalid project text");
				}
				
				LanguageMap<String> imlMap = map.computeIfAbsent(type, t -> new LanguageMap<>());
				// If the same type and language occur twice, the later text replaces the earlier
				// one.
				imlMap.put(lang, imlText);
			}else {
				XML.skipElement(reader);
			}
		}
		
		return map;
	}
	
	private void readCustomerData(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException {
		String tag;
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			switch(tag) {
				case "customerNumber" -> m_customerNumber = XML.readElementText(reader);
				case "salutation" -> m_salutation = XML.readElementText(reader);
				case "firstName" -> m_firstName = XML.readElementText(reader);
				case "lastName" -> m_lastName = XML.readElementText(reader);
				case "EmailAddr" -> m_emailAddr = XML.readElementText(reader);
				case "company" -> m_company = XML.readElementText(reader);
				case "organization" -> m_organization = XML.readElementText(reader);
				case "streetAddr" -> m_streetAddr = XML.readElementText(reader);
				case "city" -> m_city = XML.readElementText(reader);
				case "stateOrProvince" -> m_stateOrProvince = XML.readElementText(reader);
				case "cityCode" -> m_cityCode = XML.readElementText(reader);
				case "POBox" -> m_poBox = XML.readElementText(reader);
				case "postalCode" -> m_postalCode = XML.readElementText(reader);
				case "POBoxPostalCode" -> m_poBoxPostalCode = XML.readElementText(reader);
				case "country" -> m_country = XML.readElementText(reader);
				case "language" -> m_language = XML.readElementText(reader);
				case "phone" -> m_phone = XML.readElementText(reader);
				case "fax" -> m_fax = XML.readElementText(reader);
				default -> XML.skipElement(reader);
			}
		}
	}
	
	private void readAppData(XMLStreamReader reader) throws XMLStreamException {
		Document doc = getAppDataDoc();
		// The subtree is built in the shared app-data document so its nodes can be handed out and
		// extended by getAppDataNode.
		Node node = new DOMBuilder(doc).readElement(reader);
		setAppData(node);
	}
	
	private void readContacts(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException {
		String tag;
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			if(tag.equals("contact")) {
				readContact(reader);
			}else {
				XML.skipElement(reader);
			}
		}
	}
	
	private void readContact(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException	{
		Contact contact = Contact.read(reader, this);
		// A repeated contact id fails the read; the first contact with that id stays registered.
		if(m_contacts.putIfAbsent(contact.getId(), contact) != null) {
			throw XML.newSchemaException(reader, "duplicate contact ID");
		}
	}
	
	private void readAddresses(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException {
		String tag;
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			if(tag.equals("address")) {
				readAddress(reader);
			}else {
				XML.skipElement(reader);
			}
		}
	}
	
	private void readAddress(XMLStreamReader reader)
			throws XMLStreamException, XMLSchemaException {
		Address address = Address.read(reader, this);
		// A second address of the same type fails the read; the first one stays registered.
		if(m_addresses.putIfAbsent(address.getAddressType(), address) != null) {
			throw XML.newSchemaException(reader, "duplicate address type");
		}
	}
	
	private void notifyChanged(ChangeType flag) {
		// The flag set is replaced by a new value with the flag added; setting a flag that is
		// already pending changes nothing.
		m_pendingChangeNotifications = m_pendingChangeNotifications.set(flag);
		// Only the first change since the last run registers a callout, so many setter calls in a
		// row lead to one notification round.
		if(m_notifyChangedCallout == null) {
			m_notifyChangedCallout = m_session.registerIdleCallout(this::notifyChangedCallout);
		}
	}
	
	private boolean notifyChangedCallout() {
		// The key is cleared first, so any later notifyChanged registers a fresh callout.
		m_notifyChangedCallout = null;
		// If the settings are disposed, this throws before any listener is called.
		checkDisposed();
		if(!m_pendingChangeNotifications.isEmpty()) {
			// The project is told once per round for any pending flag, including Project, Address
			// and Contact, which have no listener set of their own.
			m_project.notifySettingsChanged();
			
			if(m_pendingChangeNotifications.isSet(ChangeType.ProjectSettings)) {
				for(IProjectSettingsChangeListener listener : m_projectSettingsChangeListeners) {
					listener.projectSettingsChanged();
				}
			}
			if(m_pendingChangeNotifications.isSet(ChangeType.CustomerData)) {
				for(ICustomerDataChangeListener listener : m_customerDataChangeListeners) {
					listener.customerDataChanged();
				}
			}
			if(m_pendingChangeNotifications.isSet(ChangeType.AddressData)) {
				for(IAddressDataChangeListener listener : m_addressDataChangeListeners) {
					listener.addressDataChanged();
				}
			}
			
			// Flags are cleared only after all listeners have been called.
			m_pendingChangeNotifications = Flags.empty();
		}
		
		// Returns false on every path.
		return false;
	}
	
	private Document getAppDataDoc() {
		if(m_appDataDoc == null) {
			m_appDataDoc = XML.newDOMDocument();
		}
		return m_appDataDoc;
	}
	
	/**
	 * Example: on a fresh object, ("x", true) creates the <appData> root and appends <application
	 * key="x"/> to it, while ("x", false) returns null without creating anything.
	 */
	private Element getAppDataNode(String key, boolean createIfNonExisting) {
		Document doc = getAppDataDoc();
		Element root = m_appDataRoot;
		if(root == null) {
			if(createIfNonExisting) {
				root = doc.createElement("appData");
				m_appDataRoot = root;
			}else {
				return null;
			}
		}
		
		// A null or empty key asks for the root element itself.
		if(Strings.gIsNullOrEmpty(key)) {
			return root;
		}
		
		// Returns the first direct child <application> whose key attribute equals the key; deeper
		// descendants are not searched.
		for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element element
					&& element.getTagName().equals("application")
					&& element.getAttribute("key").equals(key)) {
				return element;
			}
		}
		
		if(!createIfNonExisting) {
			return null;
		}
		
		Element elem = doc.createElement("application");
		elem.setAttribute("key", key);
		root.appendChild(elem);
		return elem;
	}
	
	private void setAppData(Node node) {
		
		Element root = null;
		
		// A node that is not a fragment is taken as the root element whatever its tag; from a
		// fragment, only the first element child named appData is taken.
		if(!(node instanceof DocumentFragment)) {
			root = (Element)node;
		}else {
			for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if(n instanceof Element) {
					root = (Element)n;
					if(root.getTagName().equals("appData")) {
						break;
					}else {
						// Ignore anything but <appData> in DocumentFragment roots
						root = null;
					}
				}
			}
		}
		
		// If nothing usable was found, the previous app data root is kept and only a debug message
		// is logged.
		if(root == null) {
			/*debug*/log().debug("no <appData> element");
			return;
		}else {
			m_appDataRoot = root;
		}
	} // setAppData
	
	
	/* Private static methods */
	private static String normalizeKeyword(String s) throws IllegalArgumentException {
		// Example: with f, o, b, a and r accepted by Keyword.isKeywordChar, "  foo   bar " becomes
		// "foo bar": leading and trailing runs are dropped and an inner run becomes one space.
		if(Keyword.isNormalizedKeyword(s)) {
			return s; // Already normalized
		}
		
		final int n = s.length();
		// Only a zero-length string is reported as empty; an all-whitespace string ends up as ""
		// because every run touches the start or the end.
		if(n == 0) {
			throw new IllegalArgumentException("empty keyword");
		}
		
		final StringBuilder sb = new StringBuilder(n);
		
		int i = 0;
		
		while(i < n) {
			// Walks by code point, so a character outside the Basic Multilingual Plane advances i
			// by two chars and is checked as one character.
			int ch = s.codePointAt(i);
			i += Character.charCount(ch);
			if(Keyword.isKeywordChar(ch)) {
				sb.appendCodePoint(ch);
				continue;
			}else if(UCD.isWhiteSpace(ch)) {
				// Currently at the beginning of a whitespace sequence.
				// Determine the end of this sequence (represented by i).
				final int j = i - Character.charCount(ch);
				while((i < n) && UCD.isWhiteSpace(ch = s.codePointAt(i))) {
					i += Character.charCount(ch);
				}
				// j == 0 means the run starts the string and i == n means it ends it; only runs
				// strictly inside become a single space.
				if((j == 0) || (i == n)) { // j == 0: at beginning of keyword
					// Ignore whitespace sequences at the beginning and end of s.
					continue;
				}else {
					sb.append(' ');
				}
			}else {
				// Any code point that is neither a keyword character nor whitespace rejects the
				// whole keyword.
				throw new IllegalArgumentException("invalid keyword");
			}
		}
		
		return sb.toString();
	}
	
	private static boolean isValidDate(LocalDate date) {
		if(date == null) {
			return true;
		}else {
			// A year outside 1 to 9999 is rejected, for example 0 or 10000; null counts as valid.
			final int year = date.getYear();
			/*
			 * Only years in the range [0001, 9999] are accepted.
			 */
			return (year >= 1) && (year <= 9999);
		}
	}
	
	/**
	 * Kinds of pending change notifications, used as bit flags.
	 */
	private enum ChangeType implements Flag<ChangeType>{
		/**
		 * Each value is a distinct power of two, one bit per kind, so the six kinds can be
		 * combined in one Flags value.
		 */
		Project(1), ProjectSettings(2), CustomerData(4), AddressData(8), Address(16), Contact(32);
		
		private final int m_value;
		private final Flags<ChangeType> m_flags;
		
		private ChangeType(int value) {
			m_value = value;
			// Each constant keeps a Flags value holding only itself, returned by flags().
			m_flags = new Flags<>(this);
		}
		
		public int value() {
			return m_value;
		}
		
		public Flags<ChangeType> flags() {
			return m_flags;
		}
	}
	
}
