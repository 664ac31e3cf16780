package egr.eai.ofml;

import egr.eai.dsr.PackageCategory;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.generic.Flags;

/**
 * Representation of the article information of an article managed by an
 * OFMLArticleManager
 * 
 */
public interface ISimpleArticleInfo extends IArticleInfo {
	/**
	 * Sets the variant code
	 * 
	 * @param variantCode the variant code to be set
	 */
	public void setVariantCode(String variantCode);

	/**
	 * Stored apart from setVariantCode. Its counterpart getter is getOFMLVariantCode in
	 * IArticleInfo.
	 */
	public void setOFMLVariantCode(String ofmlVariantCode);
	
	/**
	 * Adds a resource
	 * 
	 * @param resourceType the type of the resource: {@link ResourceType#NAME}, {@link ResourceType#ARTIKELZEILE} or {@link ResourceType#TEXT}
	 * @param language ISO 639-1 language-code of this resource
	 * @param text the resource value
	 */
	public void addResource(ResourceType resourceType, String language, String text);
	
	/**
	 * Removes a resource 
	 * 
	 * @param resourceType the type of the resource: {@link ResourceType#NAME}, {@link ResourceType#ARTIKELZEILE} or {@link ResourceType#TEXT}
	 * @param language ISO 639-1 language-code of this resource
	 */
	public void removeResource(ResourceType resourceType, String language);
	
	/**
	 * Sets the item type
	 * 
	 * @param itemType the item type to store for this article
	 */
	public void setItemType(CatalogItemType itemType);
	
	/**
	 * Sets the visibility
	 * 
	 * @param visibility - the visibility to set
	 */
	public void setVisibility(Flags<Visibility> visibility);
	
	/**
	 * Sets the package category
	 * 
	 * @param category - the value to set
	 */
	public void setCategory(PackageCategory category);
}
