package egr.eai.fw;

import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.Property;
import egr.eai.types.Version;

import java.util.List;

/** 
 * The app profile is contained in the app profile file and thus is read-only; it is used for receiving static information about the
 * application.
 */
public interface IAppProfile {
	/**
	 * getProfileData already hides compression, so reading an entry does not depend on this
	 * answer.
	 */
	public boolean hasCompressedEntry();

	/**
	 * Returns the version of the application.
	 * 
	 * @return -
	 */
	public Version getAppVersion();

	/**
	 * Returns the application key.
	 * 
	 * @return -
	 */
	public String getAppKey();

	/**
	 * Returns the localized application name.
	 * 
	 * @param language
	 *            is the <i>ISO 639-1 Code</i> or empty when the pre-selected language from the locale should be used
	 * @return -
	 */
	public String getAppName(String language);

	/**
	 * Returns the vendor key.
	 * 
	 * @return -
	 */
	public String getVendorKey();

	/**
	 * Returns the localized vendor name.
	 * 
	 * @param language
	 *            is the <i>ISO 639-1 Code</i> or empty when the pre-selected language from the locale should be used
	 * @return -
	 */
	public String getVendorName(String language);

	/**
	 * Returns the name of the copyright holder.
	 * 
	 * @param language
	 *            is the <i>ISO 639-1 Code</i> or empty when the pre-selected language from the locale should be used
	 * @return -
	 */
	public String getCopyrightHolder(String language);

	/**
	 * Returns the date of the creation of the copyright.
	 * 
	 * @param language
	 *            is the <i>ISO 639-1 Code</i> or empty when the pre-selected language from the locale should be used
	 * @return -
	 */
	public String getCopyrightDate(String language);

	/**
	 * Returns the list of pre-requisites to start the app.
	 * 
	 * @return the list of props
	 */
	public List<Property> getPrerequisites();

	/**
	 * Returns the list of fixed package properties.
	 * 
	 * @return the list of props
	 */
	public List<Property> getFixedProps();

	/**
	 * Returns the list of initial package properties.
	 * 
	 * @return the list of props
	 */
	public List<Property> getStaticProps();

	/**
	 * Returns the list of dynamic package properties.
	 * 
	 * @return a list of properties
	 */
	public List<Property> getDynamicProps();

	/**
	 * Gets the content of a file that is integrated in the app profile file.
	 * 
	 * @param ref
	 *            is the URI reference that is given to the integrated file at packaging
	 * @return the file content; the compression is transparent
	 * @throws NameNotFoundException
	 *             thrown when no item with the given URI reference is contained in the app profile file
	 * @throws EAIException
	 *             is thrown when the file content cannot be delivered
	 */
	public byte[] getProfileData(String ref) throws NameNotFoundException, EAIException;
}
