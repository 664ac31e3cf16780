/*
 * Holds the serializable form of a catalog entry, built either from a whole catalog or from a
 * single catalog node. newInstance picks the subclass from the node's item type, and the node
 * constructor fills texts, images and resources through getTexts, getImages and getResources, each
 * driven by the purposes, resource types and preferred languages in LookupOptions. Images are
 * chosen per purpose by trying each preferred language and its parent tags before falling back to
 * language-independent ones. Resources are merged with standard types for some item types and may
 * be resolved to data-file URLs. Collections are held as immutable lists.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogImage;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.Pair;
import egr.generic.Strings;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * The catalog item data structure.
 * 
 */
@XmlType(name = "CatalogItem",
          propOrder = 
         {
        		 "descriptors",
        		 "images",
        		 "label",
        		 "resources",
        		 "texts",
        		 "manufacturerIds"
         })
@XmlSeeAlso(
        {
            // Listing the subclasses lets JAXB know them when an item of one of these types is
            // serialized through a CatalogItem reference.
            egr.eai.impl.ws.catalog.ArticleCatalogItem.class,
            egr.eai.impl.ws.catalog.MethodCallCatalogItem.class,
            egr.eai.impl.ws.catalog.MetaPlanningCatalogItem.class
        })
public class CatalogItem
{
	private String m_catId;
	private String m_catPkgId;
    private String m_catNodeKey;
	private String m_name;
	private CatalogItemType m_type;
	private String m_label;
	private String m_icon;
	// The list fields hold ImmutableList instances; setters store an Immutable.copy of their
	// input, and every list getter except getManufacturerIds returns Immutable.wrap of the field.
	private ImmutableList<CatalogText> m_texts;
	private ImmutableList<CatalogImage> m_images;
	private ImmutableList<CatalogResource> m_resources;
	private ImmutableList<ItemDescriptor> m_descriptors;
	private ImmutableList<String> m_manuIds;



	// Sets every field to an empty string, empty list or Undefined so no getter returns null
	// before the setters fill in values.
	CatalogItem()
	{
        m_catId = "";
        m_catNodeKey = "";
        m_catPkgId = "";
        m_name = "";
        m_type = CatalogItemType.Undefined;
        m_label = "";
        m_icon = "";
        m_texts = Immutable.emptyList();
        m_images = Immutable.emptyList();
        m_resources = Immutable.emptyList();
        m_descriptors = Immutable.emptyList();
        m_manuIds = Immutable.emptyList();
	}

    // Represents a whole catalog as a Folder: the catalog id serves as both id and name, node key
    // and package id stay empty, and the label is the catalog name for the preferred languages.
    // Only images and manufacturer ids are filled; texts, resources and descriptors stay empty.
    CatalogItem(ICatalog catalog, LookupOptions lookupOptions) throws CatalogDatabaseException
    {
        m_catId = catalog.getCatalogId().toString();
        m_catNodeKey = "";
        m_catPkgId = "";
        m_name = catalog.getCatalogId().toString();
        m_type = CatalogItemType.Folder;
        m_label = catalog.getName(lookupOptions.languages);
        m_icon = "";
        m_texts = Immutable.emptyList();
        // The method reference adapts the catalog's image lookup to ImageSetAccessor, so getImages
        // serves catalogs and nodes alike.
        m_images = getImages(catalog::getImageSet, lookupOptions);
        m_resources = Immutable.emptyList();
        m_descriptors = Immutable.emptyList();
        m_manuIds = Immutable.copy(catalog.getManufacturerIds());
    }

	// Represents a single node: ids, key, name and type come from the node, the label is the node
	// text for the preferred languages, and texts, images and resources are looked up per
	// LookupOptions. Descriptors and manufacturer ids stay empty. Subclasses run this first and
	// then read their own fields.
	CatalogItem(ICatalogNode catalogNode, LookupOptions lookupOptions) throws CatalogDatabaseException
	{
        m_catId = catalogNode.getCatalog().getCatalogId().toString();
        m_catPkgId = PackageId.toString(catalogNode.getCatalogPackageId());
        m_catNodeKey = catalogNode.getNodeKey().toString();
        m_name = catalogNode.getName();
        m_type = catalogNode.getItemType();
        m_label = catalogNode.getText(lookupOptions.languages);
        m_icon = "";
        m_texts = getTexts(catalogNode, lookupOptions);
        m_images = getImages(catalogNode::getImageSet, lookupOptions);
        m_resources = getResources(catalogNode, lookupOptions);
        m_descriptors = Immutable.emptyList();
        m_manuIds = Immutable.emptyList();
	}

	@XmlAttribute(required = true)
	public String getCatalogId()
	{
	    return m_catId;
	}

	void setCatalogId(String catalogId)
	{
	    m_catId = Strings.gEnsureNonNull(catalogId);
	}

	@XmlAttribute(required = true)
    public String getCatalogNodeKey()
    {
        return m_catNodeKey;
    }

    void setCatalogNodeKey(String catalogNodeKey)
    {
        m_catNodeKey = Strings.gEnsureNonNull(catalogNodeKey);
    }

    @XmlAttribute(required = true)
    public String getCatalogPackageId()
	{
	    return m_catPkgId;
	}

	void setCatalogPackageId(String packageId)
	{
	    m_catPkgId = Strings.gEnsureNonNull(packageId);
	}

    @XmlAttribute(required = true)
	public String getName()
	{
	    return m_name;
	}

    void setName(String name)
    {
        m_name = Strings.gEnsureNonNull(name);
    }

	@XmlAttribute(required = true)
	public CatalogItemType getType()
	{
	    return m_type;
	}

	void setType(CatalogItemType type)
	{
	    // A null type is stored as Undefined so getType never returns null.
	    m_type = type != null ? type : CatalogItemType.Undefined;
	}

    @XmlElement(required = true)
	public String getLabel()
	{
	    return m_label;
	}

	void setLabel(String label)
	{
	    m_label = Strings.gEnsureNonNull(label);
	}

    @XmlAttribute(required = true)
    public String getIcon()
    {
        return m_icon;
    }

    void setIcon(URI value)
    {
        // A null URI clears the icon to an empty string; otherwise the icon is the URI's ASCII
        // string form.
        m_icon = value == null ? "" : value.toASCIIString();
    }

    @XmlElement
    public List<CatalogText> getTexts()
    {
        return Immutable.wrap(m_texts);
    }

    void setTexts(List<CatalogText> texts)
    {
        m_texts = Immutable.copy(texts);
    }

    @XmlElement
    public List<CatalogImage> getImages()
    {
        return Immutable.wrap(m_images);
    }

    void setImages(List<CatalogImage> images)
    {
        m_images = Immutable.copy(images);
    }

    @XmlElement
    public List<CatalogResource> getResources()
    {
        return Immutable.wrap(m_resources);
    }

    void setResources(List<CatalogResource> resources)
    {
        m_resources = Immutable.copy(resources);
    }

    @XmlElement
    public List<ItemDescriptor> getDescriptors()
    {
        return Immutable.wrap(m_descriptors);
    }

    void setDescriptors(List<ItemDescriptor> descriptors)
    {
        m_descriptors = Immutable.copy(descriptors);
    }

    @XmlElement
    public List<String> getManufacturerIds()
    {
        return m_manuIds;
    }

    void setManufacturerIds(List<String> manufacturerIds)
    {
        m_manuIds = Immutable.copy(manufacturerIds);
    }



	// --- Internal part starts here

	static CatalogItem newInstance(ICatalogNode catalogNode, LookupOptions lookupOptions) throws CatalogDatabaseException
	{
	    // Article, MethodCall and MetaPlanning nodes get their own subclass; every other item type
	    // gets a plain CatalogItem.
	    switch (catalogNode.getItemType())
        {
            case Article:
                return new ArticleCatalogItem(catalogNode, lookupOptions);
            case MethodCall:
                return new MethodCallCatalogItem(catalogNode, lookupOptions);
            case MetaPlanning:
                return new MetaPlanningCatalogItem(catalogNode, lookupOptions);
            default:
                return new CatalogItem(catalogNode, lookupOptions);
        }
	}

	private static ImmutableList<CatalogText> getTexts(ICatalogNode node, LookupOptions lookupOptions) throws CatalogDatabaseException
	{
        // Yields at most one text per requested purpose, in the order of textPurposes. For
        // example, three purposes of which one has no entries give a two-element list.
        final int size = lookupOptions.textPurposes.size();

        if (size == 0)
        {
            return Immutable.emptyList();
        }

        // The array is sized for the worst case of one text per purpose; index counts the filled
        // slots and is passed with the array to Immutable.wrap.
        final CatalogText[] texts = new CatalogText[size];

        int index = 0;

        for (TextPurpose purpose : lookupOptions.textPurposes)
        {
            final LanguageMap textMap = node.getTextMap(purpose);
            // A purpose with an empty text map is skipped before any language lookup.
            if (textMap.isEmpty()) continue;

            final Map.Entry<LanguageTag, String> entry = textMap.lookupEntry(lookupOptions.languages);

            // lookupEntry returns null when no entry suits the preferred languages, and the
            // purpose then adds nothing.
            if (entry != null)
            {
                final CatalogText catText = new CatalogText(purpose, entry.getKey(), entry.getValue());
                texts[index++] = catText;
            }
        }

        return Immutable.wrap(texts, index);
     }

    private static ImmutableList<CatalogImage> getImages(ImageSetAccessor imageSetAccessor, LookupOptions lookupOptions)
            throws CatalogDatabaseException
    {
        // Unlike texts, one purpose may add several images: all images that share the first
        // matching language.
        final int size = lookupOptions.imagePurposes.size();

        if (size == 0)
        {
            return Immutable.emptyList();
        }

        // Capacity for two images per purpose is only an initial size; the list grows beyond it as
        // needed.
        final ArrayList<CatalogImage> catImages = new ArrayList<>(size * 2);

        for (ImagePurpose purpose : lookupOptions.imagePurposes)
        {
            final Set<? extends ICatalogImage> imageSet = imageSetAccessor.getImageSet(purpose);

            if (imageSet.isEmpty()) continue;

            boolean foundAtLeastOne = false;

            // Try each preferred language and its parents until images in a matching language are found.
            for (LanguageTag preferred : lookupOptions.languages)
            {
                // Walks from the preferred tag through getParent until an undetermined tag is
                // reached, so each tag is tried before its parent.
                for (LanguageTag tag = preferred; !tag.isUndetermined(); tag = tag.getParent())
                {
                    for (ICatalogImage image : imageSet)
                    {
                        // Matching is exact tag equality, and every image with the current tag is
                        // added, not just the first.
                        if (image.getLanguage().equals(tag))
                        {
                            final CatalogImage catImage = new CatalogImage(image, lookupOptions);
                            catImages.add(catImage);
                            foundAtLeastOne = true;
                        }
                    }

                    // Both breaks stop at the first tag that matched, so less preferred languages
                    // and parents never add further images for this purpose.
                    if (foundAtLeastOne) break;
                }

                if (foundAtLeastOne) break;
            }

            // Only when no preferred language or parent matched are images with an undetermined
            // language added; if there are none, the purpose contributes nothing.
            if (!foundAtLeastOne)
            {
                // Fall back to language-independent images.
                for (ICatalogImage image : imageSet)
                {
                    if (image.getLanguage().isUndetermined())
                    {
                        final CatalogImage catImage = new CatalogImage(image, lookupOptions);
                        catImages.add(catImage);
                    }
                }
            }
        }

        return Immutable.wrap(catImages);
    }

	private static ImmutableList<CatalogResource> getResources(ICatalogNode node, LookupOptions lookupOptions)
			throws CatalogDatabaseException
	{
		// Works like getTexts, but per resource type, over the requested types merged with the
		// node's standard types. Each found entry goes through makeCatalogResource, which may drop
		// it by returning null.
		final List<ResourceType> resourceTypes = addStandardResourceTypes(node, lookupOptions.resourceTypes);

		if (resourceTypes.isEmpty())
		{
			return Immutable.emptyList();
		}

		// Sized to the merged type count, the most resources possible; index counts only the
		// resources actually kept.
		final CatalogResource[] resources = new CatalogResource[resourceTypes.size()];
		int index = 0;

		for (ResourceType resType : resourceTypes)
		{
			final LanguageMap resMap = node.getResourceMap(resType);
			if (resMap.isEmpty()) continue;

			final Map.Entry<LanguageTag, String> entry = resMap.lookupEntry(lookupOptions.languages);
			if (entry == null) continue;

			final CatalogResource catRes = makeCatalogResource(node, lookupOptions, resType, entry.getKey(),
					entry.getValue());

			if (catRes != null)
			{
				resources[index++] = catRes;
			}
		}

		return Immutable.wrap(resources, index);
	}


    private static List<ResourceType> addStandardResourceTypes(ICatalogNode catalogNode, List<ResourceType> requestedTypes)
    {
        final List<ResourceType> standardTypes;

        // Information, Graphics and Container nodes have standard resource types that are always
        // looked up; other item types use only the requested ones.
        switch (catalogNode.getItemType())
        {
            case Information:
                standardTypes = INFO_RES_TYPES;
                break;

            case Graphics:
                standardTypes = GRAPHICS_RES_TYPES;
                break;

            case Container:
                standardTypes = PECONTAINER_RES_TYPES;
                break;

            default:
                standardTypes = null;
                break;
        }

        // The requested list comes back unchanged when no standard types apply, and the standard
        // list itself when nothing was requested.
        if (standardTypes == null) return requestedTypes;
        if (requestedTypes.isEmpty()) return standardTypes;

        List<ResourceType> mergedTypes = null;

        // Requested types keep their order and come first, with missing standard types appended.
        // For example, an Information node with a request of OAS_URL gives OAS_URL, OAS_HTML,
        // OAS_MIME.
        for (ResourceType resType : standardTypes)
        {
            if (!requestedTypes.contains(resType))
            {
                // The merged list is created only when the first missing standard type is found,
                // so no copy is made when the request already holds them all.
                if (mergedTypes == null)
                {
                    mergedTypes = new ArrayList<>(requestedTypes.size() + standardTypes.size());
                    mergedTypes.addAll(requestedTypes);
                }
                mergedTypes.add(resType);
            }
        }

        return mergedTypes != null ? mergedTypes : requestedTypes;
    }
	
	private static CatalogResource makeCatalogResource(
	        ICatalogNode catalogNode, LookupOptions lookupOptions, ResourceType resType,
	        LanguageTag language, String rawValue)
	{
	    // resourceValues and resourceURLs choose the output. With values and no URLs, the raw
	    // value is kept unresolved. With both, the raw value is kept and a URL is added when it
	    // resolves. With URLs only, the resource needs a URL and its value is just the prefix.
	    // With neither, resolvable types carry their URL inside the value, and other types keep
	    // the raw value.
	    URI resURL = null;
	    String addData = null;

	    // Resolution is skipped only in the raw-values-only case: resourceValues set and
	    // resourceURLs clear.
	    if (!lookupOptions.resourceValues || lookupOptions.resourceURLs)
	    {
	        final ResolveMode resolveMode = getResolveMode(resType);

	        if (resolveMode != ResolveMode.None)
	        {
	            final Pair<URI, String> resolved = resolve(catalogNode, lookupOptions, resolveMode, resType, rawValue);

	            if (resolved != null)
	            {
	                resURL = resolved.getFirst();
	                addData = resolved.getSecond();
	            }
	        }

	        if (!lookupOptions.resourceValues)
	        {
	            // In URL-only mode an unresolved resource is dropped, and the value keeps only the
	            // prefix, which is null for types in Normal mode.
	            if (lookupOptions.resourceURLs)
	            {
	                if (resURL == null) return null;
	                rawValue = addData;
	            }
	            else if (resolveMode != ResolveMode.None)
	            {
	                // The URL is folded into the value and the separate url cleared. For example,
	                // prefix p and URL u give the value "p;u". Resolvable types that do not
	                // resolve are dropped; types in mode None keep their raw value.
	                if (resURL == null) return null;
	                rawValue = resURL.toASCIIString();
	                if (addData != null) rawValue = addData + ";" + rawValue;
	                resURL = null;
	            }
	        }
	    }

	    return new CatalogResource(resType, language, rawValue, resURL);
	}


    private static ResolveMode getResolveMode(ResourceType resType)
    {
        // The mode is chosen from resType.canonicalize(), so comparison is made on the canonical
        // type. HTML and PEC values are resolved whole as a path, MIME values carry a prefix
        // before the path, and all other types are not resolved.
        final ResourceType canonType = resType.canonicalize();

        if (canonType == ResourceType.OAS_HTML || canonType == ResourceType.XCF_PEC)
        {
            return ResolveMode.Normal;
        }
        else if (canonType == ResourceType.OAS_MIME)
        {
            return ResolveMode.WithPrefix;
        }
        else
        {
            return ResolveMode.None;
        }
    }

    private static Pair<URI, String> resolve(ICatalogNode catalogNode, LookupOptions lookupOptions, ResolveMode resolveMode,
            ResourceType resType, String rawValue)
    {
        // Returns null when the prefix separator is missing, the node finds no path, or the path
        // has no data-file URL. Otherwise it returns the URL with the prefix, which is null in
        // Normal mode.
        String addData = null;

        if (resolveMode == ResolveMode.WithPrefix)
        {
            // The value has the form "<prefix>;<resource>".
            int index = rawValue.indexOf(';');
            // The split is at the first ';', so "x;y;z" gives the prefix "x" and the resource
            // "y;z".
            if (index == -1) return null;
            addData = rawValue.substring(0, index);
            rawValue = rawValue.substring(index + 1);
        }

        // The path lookup receives the preferred languages and the resource type along with the
        // value without its prefix.
        final Path path = catalogNode.getResourcePath(lookupOptions.languages, resType, rawValue);
        if (path == null) return null;

        final URI resURL = lookupOptions.getOFMLDataFileURL(path);
        if (resURL == null) return null;

        return new Pair<>(resURL, addData);
    }


    // Standard types that addStandardResourceTypes adds for Information, Graphics and Container
    // nodes, in that order of lists.
    private static final List<ResourceType> INFO_RES_TYPES = Immutable.asList(ResourceType.OAS_HTML, ResourceType.OAS_URL, ResourceType.OAS_MIME);
    private static final List<ResourceType> GRAPHICS_RES_TYPES = Immutable.singletonList(ResourceType.OAS_Graphics);
    private static final List<ResourceType> PECONTAINER_RES_TYPES = Immutable.singletonList(ResourceType.XCF_PEC);

    // How makeCatalogResource resolves a raw value to a file URL: not at all, the whole value as a
    // path, or the part after a prefix and ';'.
    enum ResolveMode
    {
        None, Normal, WithPrefix
    }

    // Lets getImages read image sets from an ICatalog or an ICatalogNode through a method
    // reference.
    @FunctionalInterface
    interface ImageSetAccessor
    {
        Set<? extends ICatalogImage> getImageSet(ImagePurpose purpose) throws CatalogDatabaseException;
    }
}
