/*
 * Shows the application's wait cursor from construction until close or unset, for use in
 * try-with-resources. The m_isSet flag makes repeated set and unset calls idempotent.
 * Non-interactive sessions get a null application, which turns every call into a no-op.
 */
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;

/**
 * Encapsulation of the application's wait cursor (hourglass) display.
 */
public final class WaitCursor implements AutoCloseable
{
	private final IApplication m_app;
	private boolean               m_isSet;


	public WaitCursor(IApplication application)
	{
		m_app = application;
		set();
	}

	public WaitCursor(ISession session)
	{
		m_app = session.isInteractiveSession() ? session.getApplication() : null;
		set();
	}

	@Override
	public void close()
	{
		unset();
	}

	public void set()
	{
		if (!m_isSet && m_app != null)
		{
			m_app.setWaitCursor();
			m_isSet = true;
		}
	}

	public void unset()
	{
		if (m_isSet && m_app != null)
		{
			m_app.unsetWaitCursor();
			m_isSet = false;
		}
	}

	public static void sync(IApplication app)
	{
		if (app == null)
			return;

		app.syncWaitCursor();
	}
}
