package egr.eai.ofml;

import egr.eai.product.catalog.ResourceType;

/**
 * Article info whose NAME, ARTIKELZEILE and TEXT resources can be overridden per language. An
 * override is keyed by resource type and ISO 639-1 language code, and removing one uses the same
 * key.
 */
public interface IDefaultArticleInfo extends IArticleInfo {
	/**
	 * Add a resource override/translation that will be applied for this article
	 * 
	 * @param resourceType the type of the resource: {@link ResourceType#NAME}, {@link ResourceType#ARTIKELZEILE} or {@link ResourceType#TEXT}
	 * @param language ISO 639-1 language-code of this override/translation
	 * @param text the override/translation
	 */
	public void addResourceOverride(ResourceType resourceType,
			String language, String text);

	/**
	 * Remove a resource override/translation that has been applied for this article
	 * 
	 * @param resourceType the type of the resource: {@link ResourceType#NAME}, {@link ResourceType#ARTIKELZEILE} or {@link ResourceType#TEXT}
	 * @param language ISO 639-1 language-code of this override/translation
	 */
	public void removeResourceOverride(ResourceType resourceType,
			String language);
}
