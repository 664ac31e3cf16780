/*
 * Describes an article given directly by catalog id, package id and article number, without a
 * catalog node. The package id is resolved against the catalog when the object is built. Variant
 * codes, item type, visibility and category are plain settable fields with defaults, and their
 * setters reject null. OFML class lookups are cached per configurable flag, and resources go
 * through the base class helpers.
 */
package egr.eai.impl.ofml;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageCategory;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.ISimpleArticleInfo;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.Visibility;
import egr.eai.project.IProject;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.BooleanMap;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.List;

final class SimpleArticleInfo extends ArticleInfoBase implements ISimpleArticleInfo
{
	private final CatalogId m_catId;
	private final PackageId m_pkgId;
	private final String m_artNr;
	/**
	 * Both variant codes start empty, never null.
	 */
	private String m_varCode = "";
	private String m_ofmlVarCode = "";
	private CatalogItemType m_itemType = CatalogItemType.Article;
	private Flags<Visibility> m_visibility = Visibility.All;
	private PackageCategory m_category = PackageCategory.Furniture;
	/**
	 * Caches the OFML class result separately for configurable true and false.
	 */
	private final BooleanMap<Pair<OFMLRuntime, Name>> m_ofmlClass = new BooleanMap<>();
	
	SimpleArticleInfo(IProject project, IOFMLManager ofmlMng, 
	CatalogId catId, PackageId pkgId, String artNr)
	throws PackageNotFoundException
	{
		super(project, ofmlMng);
		if (catId == null)
			throw new NullArgumentException("catId");
		if (pkgId == null)
			throw new NullArgumentException("pkgId");
		if (artNr == null)
			throw new NullArgumentException("artNr");
		
		m_catId = catId;
		// A partial package id is resolved against the catalog and may throw
		// PackageNotFoundException. The full id is stored, and getPackage returns it.
		m_pkgId = ofmlMng.getPackageManager().resolvePartialPackageId(pkgId, catId).getPackageId();
		m_artNr = artNr;
	}
	
	@Override
	public CatalogId getCatalogId() 
	{
		return m_catId;
	}
	
	@Override
	public String getArticleNumber()
	{
		return m_artNr;
	}

	@Override
	public String getVariantCode() 
	{
		return m_varCode;
	}
	
	@Override
	public void setVariantCode(String varCode)
	{
		if (varCode == null)
			throw new NullArgumentException("varCode");
		m_varCode = varCode;
	}
	
	@Override
	public String getOFMLVariantCode() 
	{
		return m_ofmlVarCode;
	}
	
	@Override
	public void setOFMLVariantCode(String ofmlVarCode)
	{
		if (ofmlVarCode == null)
			throw new NullArgumentException("ofmlVarCode");
		m_ofmlVarCode = ofmlVarCode;
	}
	
	@Deprecated @Override
	public String getText(LanguageList langs) throws DatabaseException 
	{
		// Always an empty string, whatever languages are asked for.
		return "";
	}

	@Override
	public PackageId getPackage() throws DatabaseException
	{
		return m_pkgId;
	}

	@Override
	public Pair<PackageId, Version> getCatalogInfo() 
	{
		return null;
	}

	@Override
	public Pair<OFMLRuntime, Name> getOFMLClass(boolean configurable) 
	throws DatabaseException, DataRegistrationException, OFMLException
	{
		// A null here means not computed yet. A null result from the lookup is not cached either,
		// so the lookup runs again on the next call.
		Pair<OFMLRuntime, Name> ofmlClass = m_ofmlClass.get(configurable);
		if (ofmlClass == null)
		{
			ofmlClass = getOFMLClass(getProject(), getOFMLManager(), 
				m_catId, m_pkgId, m_artNr, configurable);
			m_ofmlClass.put(configurable, ofmlClass);
		}
		return ofmlClass;
	}
	
	@Override
	public String getResource(ResourceType resType, LanguageList langs) 
	throws DatabaseException
	{
		// Yields an empty string when no resource of that type is found for the given languages.
		return getResourceImpl(resType, langs).orElse("");
	}

	@Override
	public void addResource(ResourceType resType, String lang, String text) 
	{
		addResourceImpl(resType, lang, text);
	}
	
	@Override
	public void removeResource(ResourceType resType, String lang) 
	{
		removeResourceImpl(resType, lang);
	}
	
	@Override
	public CatalogItemType getItemType() 
	{
		return m_itemType;
	}
	
	@Override
	public void setItemType(CatalogItemType itemType)
	{
		if (itemType == null)
			throw new NullArgumentException("itemType");
		m_itemType = itemType;
	}

	@Override
	public Flags<Visibility> getVisibility() 
	{
		return m_visibility;
	}
	
	@Override
	public void setVisibility(Flags<Visibility> visibility)
	{
		if (visibility == null)
			throw new NullArgumentException("visibility");
		m_visibility = visibility;
	}

	@Override
	public PackageCategory getCategory() 
	{
		return m_category;
	}
	
	@Override
	public void setCategory(PackageCategory category)
	{
		if (category == null)
			throw new NullArgumentException("category");
		m_category = category;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IArticleInfo> getAddons() 
	{
		// This article never has add-ons.
		return Immutable.emptyList();
	}
}
