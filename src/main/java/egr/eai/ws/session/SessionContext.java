/*
 * Adds the context's UUID to the session context data. It is copied from a server session context,
 * or set to Util.NIL_UUID by the no-argument constructor, so it starts non-null there.
 */
package egr.eai.ws.session;

import egr.eai.server.ISessionContext;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

@GDCType(extensible = false)
public final class SessionContext extends SessionContextData
{
	@GDCElement(id = 100)
	public UUID contextId;

	/** Creates a new instance of <code>SessionContext</code> */
	public SessionContext()
	{
		this.contextId = Util.NIL_UUID;
	}

	public SessionContext(final ISessionContext sctx)
	{
		super(sctx);
		this.contextId = sctx.getContextId();
	}
}
