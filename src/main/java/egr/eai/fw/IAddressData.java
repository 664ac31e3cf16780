package egr.eai.fw;

import egr.eai.exceptions.ReadOnlyPropertyException;

/**
 * Holds address data (name, phone number, ....)
 */
public interface IAddressData {
	/**
	 * Is the object editable?
	 * 
	 * @return -
	 */
	public boolean isEditable();

	/**
	 * Address data might change from time to time. This allows observers to get notified.
	 * 
	 * @param listener -
	 */
	public void addChangeListener(IAddressDataChangeListener listener);

	/**
	 * Removed change listener
	 * 
	 * @param listener -
	 */
	public void removeChangeListener(IAddressDataChangeListener listener);

	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Set `salutation`
	 * 
	 * @param salutation -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setSalutation(String salutation) throws ReadOnlyPropertyException;

	/**
	 * Get `salutation`
	 * 
	 * @return -
	 */
	public String getSalutation();

	/**
	 * Set firstName
	 * 
	 * @param firstName -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setFirstName(String firstName) throws ReadOnlyPropertyException;

	/**
	 * Get firstName
	 * 
	 * @return -
	 */
	public String getFirstName();

	/**
	 * Set 2nd name
	 * 
	 * @param secondName -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setSecondName(String secondName) throws ReadOnlyPropertyException;

	/**
	 * Get 2nd Name
	 * 
	 * @return -
	 */
	public String getSecondName();

	/**
	 * Set lastname
	 * 
	 * @param lastName -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setLastName(String lastName) throws ReadOnlyPropertyException;

	/**
	 * Get lastname
	 * 
	 * @return -
	 */
	public String getLastName();

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set company
	 * 
	 * @param company -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setCompany(String company) throws ReadOnlyPropertyException;

	/**
	 * Get company
	 * 
	 * @return -
	 */
	public String getCompany();

	/**
	 * Set proffession
	 * 
	 * @param jobFunction -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setJobFunction(String jobFunction) throws ReadOnlyPropertyException;

	/**
	 * Get proffession
	 * 
	 * @return -
	 */
	public String getJobFunction();

	/**
	 * Set organization
	 * 
	 * @param organization -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setOrganization(String organization) throws ReadOnlyPropertyException;

	/**
	 * Get organization
	 * 
	 * @return -
	 */
	public String getOrganization();

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set streetAddress
	 * 
	 * @param streetAddress -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setStreetAddress(String streetAddress) throws ReadOnlyPropertyException;;

	/**
	 * Get streetAddress
	 * 
	 * @return -
	 */
	public String getStreetAddress();

	/**
	 * Set city
	 * 
	 * @param city -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setCity(String city) throws ReadOnlyPropertyException;;

	/**
	 * Get city
	 * 
	 * @return -
	 */
	public String getCity();

	/**
	 * Set stateOrProvince
	 * 
	 * @param stateOrProvince -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setStateOrProvince(String stateOrProvince) throws ReadOnlyPropertyException;;

	/**
	 * Get stateOrProvince
	 * 
	 * @return -
	 */
	public String getStateOrProvince();

	/**
	 * Set cityCode
	 * 
	 * @param cityCode -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setCityCode(String cityCode) throws ReadOnlyPropertyException;;

	/**
	 * Get cityCode
	 * 
	 * @return -
	 */
	public String getCityCode();

	/**
	 * Set postOfficeBox
	 * 
	 * @param postOfficeBox -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setPostOfficeBox(String postOfficeBox) throws ReadOnlyPropertyException;;

	/**
	 * Get postOfficeBox
	 * 
	 * @return -
	 */
	public String getPostOfficeBox();

	/**
	 * Set city postal code
	 * 
	 * @param cityPostalCode -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setCityPostalCode(String cityPostalCode) throws ReadOnlyPropertyException;;

	/**
	 * Get city postal code
	 * 
	 * @return -
	 */
	public String getCityPostalCode();

	/**
	 * Set po box code
	 * 
	 * @param postOfficeBoxPostalCode
	 * @throws ReadOnlyPropertyException
	 */
	public void setPOBoxPostalCode(String postOfficeBoxPostalCode) throws ReadOnlyPropertyException;;

	/**
	 * Get po box code
	 * 
	 * @return -
	 */
	public String getPOBoxPostalCode();

	/**
	 * Set country code
	 * 
	 * @param country -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setCountry(String country) throws ReadOnlyPropertyException;;

	/**
	 * Get country code
	 * 
	 * @return -
	 */
	public String getCountry();

	/**
	 * Set language code
	 * 
	 * @param language -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setLanguage(String language) throws ReadOnlyPropertyException;;

	/**
	 * Get language code
	 * 
	 * @return -
	 */
	public String getLanguage();

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set email address
	 * 
	 * @param emailAddress -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setEmailAddress(String emailAddress) throws ReadOnlyPropertyException;;

	/**
	 * Get email address
	 * 
	 * @return -
	 */
	public String getEmailAddress();

	/**
	 * Set home phone
	 * 
	 * @param homePhone -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setHomePhone(String homePhone) throws ReadOnlyPropertyException;;

	/**
	 * Get home phone
	 * 
	 * @return -
	 */
	public String getHomePhone();

	/**
	 * Set work phone
	 * 
	 * @param workPhone -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setWorkPhone(String workPhone) throws ReadOnlyPropertyException;;

	/**
	 * Get work phone
	 * 
	 * @return -
	 */
	public String getWorkPhone();

	/**
	 * Set pager phone
	 * 
	 * @param pager -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setPager(String pager) throws ReadOnlyPropertyException;;

	/**
	 * Get pager phone
	 * 
	 * @return -
	 */
	public String getPager();

	/**
	 * Set mobile phone
	 * 
	 * @param mobilePhone -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setMobilePhone(String mobilePhone) throws ReadOnlyPropertyException;;

	/**
	 * Get mobile phone
	 * 
	 * @return -
	 */
	public String getMobilePhone();

	/**
	 * Set fax
	 * 
	 * @param fax -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setFax(String fax) throws ReadOnlyPropertyException;;

	/**
	 * Get fax
	 * 
	 * @return -
	 */
	public String getFax();

	/**
	 * Set web address
	 * 
	 * @param webPage -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setWebPage(String webPage) throws ReadOnlyPropertyException;;

	/**
	 * Get web address
	 * 
	 * @return -
	 */
	public String getWebPage();

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set custom data
	 * 
	 * @param custom1
	 * @throws ReadOnlyPropertyException
	 */
	public void setCustom1(String custom1) throws ReadOnlyPropertyException;;

	/**
	 * Get custom data
	 * 
	 * @return -
	 */
	public String getCustom1();

	/**
	 * Set custom data
	 * 
	 * @param custom2
	 * @throws ReadOnlyPropertyException
	 */
	public void setCustom2(String custom2) throws ReadOnlyPropertyException;;

	/**
	 * Get custom data
	 * 
	 * @return -
	 */
	public String getCustom2();

	/**
	 * Set custom data
	 * 
	 * @param custom3
	 * @throws ReadOnlyPropertyException
	 */
	public void setCustom3(String custom3) throws ReadOnlyPropertyException;;

	/**
	 * Get custom data
	 * 
	 * @return -
	 */
	public String getCustom3();

	/**
	 * Set custom data
	 * 
	 * @param custom4
	 * @throws ReadOnlyPropertyException
	 */
	public void setCustom4(String custom4) throws ReadOnlyPropertyException;;

	/**
	 * Get custom data
	 * 
	 * @return -
	 */
	public String getCustom4();

	/**
	 * Set notes
	 * 
	 * @param notes -
	 * @throws ReadOnlyPropertyException -
	 */
	public void setNotes(String notes) throws ReadOnlyPropertyException;

	/**
	 * Get notes
	 * 
	 * @return -
	 */
	public String getNotes();
}
