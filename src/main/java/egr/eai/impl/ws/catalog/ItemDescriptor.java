/*
 * Converts a catalog descriptor into an XML-bound object holding its type, its id and, if
 * requested, its synonyms. All values are read once at construction, so later getter calls never
 * go back to the database. The static convert is the entry point: it builds an ItemCategory for
 * category descriptors and a plain ItemDescriptor for all others, passing the same LookupOptions
 * down.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICategory;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.ISynonym;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ItemDescriptor")
@XmlSeeAlso(ItemCategory.class)
public class ItemDescriptor
{
    private final DescriptorType m_type;
    private final String m_id;
    private final ImmutableList<WSSynonym> m_synonyms;

    /**
     * Synonym loading happens here, so a database failure while reading synonyms aborts
     * construction with CatalogDatabaseException.
     */
    ItemDescriptor (IDescriptor descriptor, LookupOptions options)
        throws CatalogDatabaseException
    {
        m_type = descriptor.getType ();
        m_id = descriptor.getId ();
        m_synonyms = fetchSynonyms (descriptor, options);
    }

    @XmlAttribute(required = true)
    public DescriptorType getType ()
    {
        return (m_type);
    }

    @XmlAttribute(required = true)
    public String getId ()
    {
        return (m_id);
    }

    @XmlElement
    public List<WSSynonym> getSynonyms ()
    {
        return (Immutable.wrap (m_synonyms));
    }

    /**
     * Dispatches on the runtime type, so callers holding only an IDescriptor still get the
     * subclass with category-specific fields.
     */
    static ItemDescriptor convert (IDescriptor descriptor, LookupOptions options)
        throws CatalogDatabaseException
    {
        if (descriptor instanceof ICategory)
        {
            return (new ItemCategory ((ICategory)descriptor, options));
        }

        return (new ItemDescriptor (descriptor, options));
    }

    private static ImmutableList<WSSynonym> fetchSynonyms
        (IDescriptor descriptor, LookupOptions options)
        throws CatalogDatabaseException
    {
        // When synonyms are not requested, the descriptor is never queried, which saves a database
        // round trip.
        if (options.synonyms == false)
        {
            return (Immutable.emptyList ());
        }

        // Only synonyms in the requested languages are fetched, so an empty language list may
        // yield no synonyms.
        List<? extends ISynonym> synonyms = descriptor.getSynonyms (options.languages);
        int nCount = synonyms.size ();

        if (nCount > 0)
        {
            WSSynonym[] array = new WSSynonym[nCount];

            int i = 0;
            for (ISynonym synonym : synonyms)
            {
                array[i++] = new WSSynonym (synonym);
            }

            // Wraps just the first i slots, where i counts the synonyms actually converted.
            return (Immutable.wrap (array, i));
        }

        return (Immutable.emptyList ());
    }
}
