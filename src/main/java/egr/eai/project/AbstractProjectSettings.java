/*
 * Read-only base implementation of IProjectSettings. It reports both the settings and the project
 * number as not editable, and it rejects every setter and remover with a ReadOnlyPropertyException
 * that names the property. Text queries return null or empty maps. Listener registration,
 * application XML data and creation of addresses or contacts throw UnsupportedOperationException
 * instead. Subclasses must still supply the getters for the stored values, such as name, addresses
 * and contacts, which this class leaves unimplemented.
 */
package egr.eai.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;

import java.time.LocalDate;
import java.util.List;

import org.w3c.dom.Element;

public abstract class AbstractProjectSettings implements IProjectSettings
{
	protected AbstractProjectSettings() {}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isProjectNumberEditable() {
		return false;
	}

	@Override
	public void addChangeListener(IProjectSettingsChangeListener changeListener) {
		// Registration is refused because these settings never change; the IProjectSettings
		// contract permits UnsupportedOperationException for this case.
		throw new UnsupportedOperationException();
	}

	/**
	 * Quietly does nothing, unlike addChangeListener, because no listener can ever have been
	 * registered; callers can unregister without checking first.
	 */
	@Override
	public void removeChangeListener(IProjectSettingsChangeListener changeListener) {
	}

	@Override
	public void setProjectName(String projectName) throws ReadOnlyPropertyException {
		// Each setter passes this object and the property's name, spelled as in its getter (for
		// example externalReferenceNumber), so the exception tells which property was rejected.
		throw new ReadOnlyPropertyException(this, "projectName");
	}

	@Override
	public void setProjectNumber(String projectNumber) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "projectNumber");
	}

	@Override
	public void setDescription(String description) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "description");
	}

	@Override
	public void setPersonInCharge(String personInCharge) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "personInCharge");
	}

	@Override
	public void setExternalReferenceNumber(String extRefNr) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "externalReferenceNumber");
	}

	@Override
	public void setExternalReferenceText(String extRefText) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "externalReferenceText");
	}

	@Override
	public void setCustomerNumber(String custNr) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "customerNumber");
	}

	@Override
	public void setExternalCustomerId(String extCustId) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "externalCustomerId");
	}

	@Override
	public void setCustomerRelatedRemarks(String custRemarks) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "customerRelatedRemarks");
	}

	@Override
	public void setCompany(String company) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "company");
	}

	@Override
	public void setGeneralAgreementNumber(String genAgrmtNo) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "generalAgreementNumber");
	}

	@Override
	public void setKeywords(List<String> keywords) throws ReadOnlyPropertyException, ArgumentException {
		throw new ReadOnlyPropertyException(this, "keywords");
	}

	@Override
	public void setProjectDate(LocalDate projDate) throws ReadOnlyPropertyException, ArgumentException {
		throw new ReadOnlyPropertyException(this, "projectDate");
	}

	@Override
	public void setValidToDate(LocalDate validTo) throws ReadOnlyPropertyException, ArgumentException {
		throw new ReadOnlyPropertyException(this, "validToDate");
	}

	@Override
	public void setProjectText(ProjectTextType textType, LanguageTag lang, FormattedText text) throws ReadOnlyPropertyException, ArgumentException {
		// Setting and removing project text both report the same property name, projectText.
		throw new ReadOnlyPropertyException(this, "projectText");
	}

	@Override
	public void removeProjectText(ProjectTextType textType, LanguageTag lang, boolean prefix) throws ReadOnlyPropertyException {
		throw new ReadOnlyPropertyException(this, "projectText");
	}

	@Override
	public FormattedText getProjectText(ProjectTextType textType, LanguageTag lang, TextFormat refSystem) throws ArgumentException {
		// No texts are stored, so a single-language lookup finds nothing and returns null, as the
		// interface allows.
		return null;
	}

	@Override
	public LanguageMap<FormattedText> getProjectText(ProjectTextType textType, TextFormat refSystem) throws ArgumentException {
		// The multi-language lookups return an empty map rather than null, following the
		// interface's rule of an empty map when there is no text.
		return LanguageMap.emptyMap();
	}

	@Override
	public LanguageMap<String> getProjectText(ProjectTextType textType) {
		return LanguageMap.emptyMap();
	}

	@Override
	public Element getAppData(String appName, boolean create) {
		// Unsupported even when create is true, which IProjectSettings documents as an
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public IAddress newAddress(AddressType type) {
		// Creating addresses or contacts is unsupported, whereas adding and removing them reports
		// a read-only property.
		throw new UnsupportedOperationException();
	}

	@Override
	public void addAddress(IAddress address) throws ReadOnlyPropertyException, ArgumentException {
		throw new ReadOnlyPropertyException(this, "addresses");
	}

	@Override
	public boolean removeAddress(AddressType type) throws ReadOnlyPropertyException {
		// Throws whether or not an address of that type exists, so false is never returned.
		throw new ReadOnlyPropertyException(this, "addresses");
	}

	@Override
	public IContact newContact(ContactType type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeContact(int contactId) throws ReadOnlyPropertyException {
		// The id is never looked up, so even an unknown id throws instead of returning false.
		throw new ReadOnlyPropertyException(this, "contacts");
	}
}
