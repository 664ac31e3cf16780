package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ResourceType;
import egr.epr.LanguageTag;

/**
 * Immutable resource entry holding a string value for one type and language, keyed by that
 * type-and-language pair, with a resource id kept for package-internal use.
 */
final class ResourceItem extends CatalogData implements ICatalogResource
{
    private final int m_id;
    private final LanguageTag m_language;
    private final ResourceType m_type;
    private final String m_value;

    ResourceItem (OASCatalog catalog, int id, LanguageTag language, ResourceType type, String value)
    {
        super (catalog);

        // These non-null checks run only when assertions are enabled.
        assert language != null;
        assert type != null;
        assert value != null;

        m_id = id;
        m_language = language;
        m_type = type;
        m_value = value;
    }

    public LanguageTag getLanguage()
    {
        return m_language;
    }

    public ResourceType getType()
    {
        return m_type;
    }

    public Key getKey()
    {
        // A new key is built from type and language on each call.
        return new Key (m_type,m_language);
    }

    public String getValue()
    {
        return m_value;
    }

    int getResourceId()
    {
        return m_id;
    }
}
