/*
 * Fault for the catalog web service; both constructors pass a message pattern with its arguments,
 * and optionally a cause, on to WebServiceFault.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.ws.WebServiceFault;

public class CatalogServiceFault extends WebServiceFault
{
    private static final long serialVersionUID = 9221287180814380359L;

    public CatalogServiceFault(String pattern, Object ... args)
    {
        super(pattern, args);
    }

    public CatalogServiceFault(Throwable cause, String pattern, Object ... args)
    {
        super(cause, pattern, args);
    }
}
