/*
 * Extends the common catalog item output with the three meta-planning attributes: workflow, class
 * and argument. The base constructor fills the shared fields first; then the node's catalog item
 * is cast to the meta-planning interface, and its values are copied once.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.IMetaPlanningCatalogItem;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MetaPlanningCatalogItem")
public final class MetaPlanningCatalogItem extends CatalogItem
{
    private final String m_workflow;

    private final String m_mpClass;

    private final String m_argument;

    /**
     * Precondition: the node's catalog item must be a meta-planning item, or the cast throws
     * ClassCastException.
     */
    MetaPlanningCatalogItem (ICatalogNode node, LookupOptions options)
        throws CatalogDatabaseException
    {
        super (node, options);

        IMetaPlanningCatalogItem item =
            (IMetaPlanningCatalogItem)node.getCatalogItem ();

        // All three values are marked required in the XML, so these getters are expected to return
        // non-null values.
        m_workflow = item.getMetaPlanningWorkflow ();
        m_mpClass = item.getMetaPlanningClass ();
        m_argument = item.getMetaPlanningArgument ();
    }

    @XmlAttribute(required = true)
    public String getMetaPlanningWorkflow ()
    {
        return (m_workflow);
    }

    @XmlAttribute(required = true)
    public String getMetaPlanningClass ()
    {
        return (m_mpClass);
    }

    @XmlAttribute(required = true)
    public String getMetaPlanningArgument ()
    {
        return (m_argument);
    }
}
