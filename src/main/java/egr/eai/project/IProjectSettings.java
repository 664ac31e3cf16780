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
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Provides access to the project setting properties and data.
 */
public interface IProjectSettings
{
	/**
	 * AbstractProjectSettings reports false here and throws ReadOnlyPropertyException from every
	 * setter.
	 */
	public boolean isEditable();

	/**
	 * Indicates if the project number can be edited.
	 */
	public boolean isProjectNumberEditable();

	/**
	 * Adds a listener that is notified on changes.
	 *
	 * @throws UnsupportedOperationException  Thrown if the event listener functionality is not implemented (or isn't used).
	 */
	public void addChangeListener(IProjectSettingsChangeListener changeListener);

	/**
	 * Removes a registered event listener.
	 */
	public void removeChangeListener(IProjectSettingsChangeListener changeListener);

	/*
	 * "General data"
	 */

	public void setProjectName(String projectName)
		throws ReadOnlyPropertyException;

	public String getProjectName();

	public void setProjectNumber(String projectNumber)
		throws ReadOnlyPropertyException;

	/**
	 * Whether this value can be changed is reported separately, by isProjectNumberEditable, not by
	 * isEditable alone.
	 */
	public String getProjectNumber();

	public void setDescription(String description)
		throws ReadOnlyPropertyException;

	public String getDescription();

	public void setPersonInCharge(String personInCharge)
		throws ReadOnlyPropertyException;

	public String getPersonInCharge();

	public void setExternalReferenceNumber(String externalReferenceNumber)
		throws ReadOnlyPropertyException;

	public String getExternalReferenceNumber();

	public void setExternalReferenceText(String externalReferenceText)
		throws ReadOnlyPropertyException;

	public String getExternalReferenceText();

	public void setCustomerNumber(String customerNumber)
		throws ReadOnlyPropertyException;

	public String getCustomerNumber();

	public void setExternalCustomerId(String externalCustomerId)
		throws ReadOnlyPropertyException;

	public String getExternalCustomerId();

	public void setCustomerRelatedRemarks(String customerRelatedRemarks)
		throws ReadOnlyPropertyException;

	public String getCustomerRelatedRemarks();

	public void setCompany(String company)
		throws ReadOnlyPropertyException;

	public String getCompany();

	public void setGeneralAgreementNumber(String generalAgreementNumber)
		throws ReadOnlyPropertyException;

	public String getGeneralAgreementNumber();

	public void setKeywords(List<String> keywords)
		throws ReadOnlyPropertyException, ArgumentException;

	/**
	 * Setting keywords may also throw ArgumentException, unlike the plain string setters.
	 */
	public List<String> getKeywords();

	public void setProjectDate(LocalDate projectDate)
		throws ReadOnlyPropertyException, ArgumentException;

	/**
	 * LocalDate carries no time of day or time zone. Setting this date may throw
	 * ArgumentException.
	 */
	public LocalDate getProjectDate();

	public void setValidToDate(LocalDate validToDate)
		throws ReadOnlyPropertyException, ArgumentException;

	/**
	 * LocalDate carries no time of day or time zone. Setting this date may throw
	 * ArgumentException.
	 */
	public LocalDate getValidToDate();

	/*
	 * "Texts"
	 */

	public void setProjectText(ProjectTextType textType, LanguageTag lang, FormattedText text)
		throws ReadOnlyPropertyException, ArgumentException;

	/**
	 * Read-only implementations throw ReadOnlyPropertyException here, reporting the same property
	 * as setProjectText.
	 */
	public void removeProjectText(ProjectTextType textType, LanguageTag lang, boolean prefix)
		throws ReadOnlyPropertyException;

	/**
	 * Gets the text specified for the quote language given (if existing).
	 *
	 * @param textType  Type of text requested.
	 * @param lang      Language tag of the text requested.
	 * @param refSystem {@link TextFormat} of the text.
	 *
	 * @return The formatted text found or null if none.
	 */
	public FormattedText getProjectText(ProjectTextType textType, LanguageTag lang, TextFormat refSystem)
		throws ArgumentException;

	/**
	 * Gets the texts specified for all existing languages of the project.
	 *
	 * @param refSystem {@link TextFormat} of the text.
	 *
	 * @return The formatted language map or empty map if none.
	 */
	public LanguageMap<FormattedText> getProjectText(ProjectTextType textType, TextFormat refSystem)
		throws ArgumentException;

	/**
	 * Gets the texts specified for all existing languages of the project.
	 *
	 * @return The plain text language map or empty map if none.
	 */
	public LanguageMap<String> getProjectText(ProjectTextType textType);

	/*
	 * Advanced functions
	 */

	/**
	 * Gets the application specific XML data.
	 *
	 * @param name    Key by which the desired data is stored.
	 * @param create  If <code>true</code> a corresponding node is created if yet not existing.
	 *
	 * @throws UnsupportedOperationException  Thrown if access to application data is not supported.
	 */
	public Element getAppData(String name, boolean create);

	/*
	 * Addresses
	 */

	public IAddress getAddress(AddressType addrType);

	/**
	 * Addresses are looked up and removed by AddressType, not by a numeric id as contacts are.
	 */
	public Collection<IAddress> getAddresses();

	/**
	 * Creates an address of the given type.
	 *
	 * @param addrType  The type of the address to be created.
	 */
	public IAddress newAddress(AddressType addrType);

	/**
	 * Adds an address to this project.
	 *
	 * @param address  The address to be added.
	 */
	public void addAddress(IAddress address)
		throws ReadOnlyPropertyException, ArgumentException;

	/**
	 * Takes a type, not an address instance. Read-only implementations throw rather than returning
	 * false.
	 */
	public boolean removeAddress(AddressType addrType)
		throws ReadOnlyPropertyException;

	/*
	 * Contacts
	 */

	public Collection<IContact> getContacts();

	/**
	 * Contacts are looked up and removed by an int id, unlike addresses, which use their type.
	 */
	public IContact getContact(int id);

	/**
	 * Creates a contact of the given type.
	 *
	 * @param contactType  The type of the contact to be created.
	 */
	public IContact newContact(ContactType contactType);

	/**
	 * Read-only implementations throw ReadOnlyPropertyException rather than returning false.
	 */
	public boolean removeContact(int id)
		throws ReadOnlyPropertyException;
}
