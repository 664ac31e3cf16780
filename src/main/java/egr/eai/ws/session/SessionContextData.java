/*
 * Carries an optional project key in two forms: a serialized nullable UUID and a private ObjectKey
 * for server code. Built from a server context, both are set together. Built empty, only the UUID
 * can be filled, so validate must run before projectKey() returns anything.
 */
package egr.eai.ws.session;

import egr.eai.server.ISessionContext;
import egr.generic.ObjectKey;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

@GDCType(extensible = true)
@GDCSeeAlso(SessionContext.class)
public class SessionContextData
{
	@GDCElement(id = 1)
	public @GDCNullable UUID projectKey;

	private ObjectKey m_projectKey;

	/** Creates a new instance of <code>SessionContextData</code> */
	public SessionContextData()
	{
	}

	public SessionContextData(final ISessionContext sctx)
	{
		final ObjectKey projectKey = sctx.getProjectKey();

		this.projectKey = convert(projectKey);
		this.m_projectKey = projectKey;
	}

	public boolean projectKeySpecified()
	{
		return this.projectKey != null;
	}

	public ObjectKey projectKey()
	{
		return this.m_projectKey;
	}

	/**
	 * Null input becomes an empty instance, so the result is never null and then has no project
	 * key.
	 */
	public static SessionContextData validate(SessionContextData ctxData)
	{
		if (ctxData == null)
		{
			ctxData = new SessionContextData();
		}

		return ctxData.validate();
	}

	private SessionContextData validate()
	{
		final UUID projectKey = this.projectKey;

		if (projectKey != null)
		{
			// A nil UUID leaves m_projectKey unset, so projectKeySpecified() is true while
			// projectKey() can still be null.
			if (Util.gIsNilUUID(projectKey))
			{
				// do nothing
			}
			else
			{
				this.m_projectKey = ObjectKey.fromUUID(projectKey);
			}
		}

		return this;
	}

	private static UUID convert(final ObjectKey key)
	{
		return key != null ? key.toUUID() : null;
	}
}
