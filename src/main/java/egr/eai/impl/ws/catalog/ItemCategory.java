/*
 * Extends ItemDescriptor with a category's sub-category ids, fetched once at construction and
 * returned by the getter through Immutable.wrap.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.ICategory;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * The item category data structure.
 * 
 */
@XmlType(name = "ItemCategory")
public final class ItemCategory extends ItemDescriptor
{
	private final ImmutableList<String> m_subCategoryIds;

	ItemCategory(ICategory category, LookupOptions lookupOptions) throws CatalogDatabaseException
	{
		super(category, lookupOptions);
		m_subCategoryIds = fetchSubCategoryIds(category, lookupOptions);
	}

	@XmlElement
	public List<String> getSubCategoryIds()
	{
		return Immutable.wrap(m_subCategoryIds);
	}

	private static ImmutableList<String> fetchSubCategoryIds(ICategory category, LookupOptions lookupOptions)
			throws CatalogDatabaseException
	{

		// Unless lookupOptions.subCategories is set, an empty list is returned and
		// getSubCategoryIds is never called; otherwise the ids are copied into an immutable list,
		// so later changes to the category's list do not reach this item.
		if (!lookupOptions.subCategories)
		{
			return Immutable.emptyList();
		}

		return Immutable.copy(category.getSubCategoryIds());
	}
}
