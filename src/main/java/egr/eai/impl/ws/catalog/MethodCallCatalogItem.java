/*
 * Extends the common catalog item output with the method call type, its context and the call
 * itself. The base constructor fills the shared fields first; then the node's catalog item is cast
 * to the method-call interface, and its three values are copied once.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.IMethodCallCatalogItem;
import egr.eai.product.catalog.MethodCallType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MethodCallCatalogItem")
public final class MethodCallCatalogItem extends CatalogItem
{
    private final MethodCallType m_type;

    private final String m_context;

    private final String m_call;

    /**
     * Precondition: the node's catalog item must be a method-call item, or the cast throws
     * ClassCastException.
     */
    MethodCallCatalogItem (ICatalogNode node, LookupOptions options)
        throws CatalogDatabaseException
    {
        super (node, options);

        IMethodCallCatalogItem item =
            (IMethodCallCatalogItem)node.getCatalogItem ();

        // Values are captured at construction, so later getter calls do not touch the catalog.
        m_type = item.getMethodCallType ();
        m_context = item.getMethodCallContext ();
        m_call = item.getMethodCall ();
    }

    @XmlAttribute(required = true)
    public MethodCallType getMethodCallType ()
    {
        return (m_type);
    }

    @XmlAttribute(required = true)
    public String getMethodCallContext ()
    {
        return (m_context);
    }

    @XmlAttribute(required = true)
    public String getMethodCall ()
    {
        return (m_call);
    }
}
