package egr.eai.ofml;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageCategory;
import egr.eai.exceptions.DatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.util.List;

/**
 * Read access to one catalog article. Most getters declare DatabaseException because they may need
 * a database lookup.
 */
public interface IArticleInfo {
	/**
	 * Returnes the catalog id.
	 * 
	 * @return catalog id
	 */
	public CatalogId getCatalogId();

	/**
	 * Returns the article number.
	 * 
	 * @return article number
	 * @throws DatabaseException
	 */
	public String getArticleNumber() throws DatabaseException;

	/**
	 * Returns the variant code.
	 * 
	 * @return variant code
	 * @throws DatabaseException
	 */
	public String getVariantCode() throws DatabaseException;

	public String getOFMLVariantCode() throws DatabaseException;

	@Deprecated
	public String getText(LanguageList preferredLanguages)
			throws DatabaseException;

	public PackageId getPackage() throws DatabaseException;

	/**
	 * Returns the package id and version which is defined in the catalog.
	 * 
	 * @return catalog info
	 */
	public Pair<PackageId, Version> getCatalogInfo();

	/**
	 * Returns the OFML class to use for this article.
	 * 
	 * @return OFML class
	 * @throws DatabaseException
	 * @throws DataRegistrationException
	 * @throws OFMLException
	 */
	@Deprecated
	public Pair<OFMLRuntime, Name> getOFMLClass() throws DatabaseException,
			DataRegistrationException, OFMLException;

	/**
	 * Returns the runtime together with the class name, so callers know which OFML runtime to load
	 * the class into.
	 */
	public Pair<OFMLRuntime, Name> getOFMLClass(boolean fallbackToLocalMetatype)
			throws DatabaseException, DataRegistrationException, OFMLException;

	@Deprecated
	public void setTryMetaType(boolean tryMetaType);

	@Deprecated
	public boolean getTryMetaType();

	public CatalogItemType getItemType();

	public Flags<Visibility> getVisibility();

	/**
	 * Resource text looked up by type; preferredLanguages decides which language is asked for.
	 */
	public String getResource(ResourceType resourceType,
			LanguageList preferredLanguages) throws DatabaseException;

	public PackageCategory getCategory();

	/**
	 * Add-on articles of this article, exposed through the same interface.
	 */
	public List<? extends IArticleInfo> getAddons();
}
