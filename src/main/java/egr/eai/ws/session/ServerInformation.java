/*
 * Snapshots the session manager's counters and timeouts into a plain data holder, serialized as
 * XML attributes and as GDC elements with fixed ids. The copying constructor reads each value
 * once, converts durations to milliseconds and clamps the active count to the open count. The
 * no-argument constructor leaves every field at zero.
 */
package egr.eai.ws.session;

import egr.eai.server.ISessionManager;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Duration;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ServerInformation")
@GDCType(extensible = false)
public final class ServerInformation
{
	@XmlAttribute
	@GDCElement(id = 1)
	public int maxConcurrentSessionCount;

	@XmlAttribute
	@GDCElement(id = 2)
	public int openSessionCount;

	@XmlAttribute
	@GDCElement(id = 3)
	public int activeSessionCount;

	@XmlAttribute
	@GDCElement(id = 4)
	public long sessionTimeout;

	@XmlAttribute
	@GDCElement(id = 5)
	public long sessionSuspendTimeout;

	/** Creates a new instance of <code>ServerInformation</code> */
	public ServerInformation()
	{
	}

	public ServerInformation(final ISessionManager sessionMng)
	{
		this.maxConcurrentSessionCount =
				sessionMng.getMaxConcurrentSessionCount();
		this.openSessionCount = sessionMng.getOpenSessionCount();
		this.activeSessionCount = sessionMng.getActiveSessionCount();
		// A null session timeout would throw NullPointerException here; only the suspend timeout
		// is null-checked below.
		this.sessionTimeout = sessionMng.getSessionTimeout().toMillis();

		// -1 marks a missing suspend timeout
		final Duration sessSuspendTimeout = sessionMng.getSessionSuspendTimeout();
		this.sessionSuspendTimeout = sessSuspendTimeout != null
			? sessSuspendTimeout.toMillis() : -1L;

		// active sessions never exceed open sessions
		if (this.activeSessionCount > this.openSessionCount)
		{
			// Example: open 3 and active 5 yield active 3.
			this.activeSessionCount = this.openSessionCount;
		}
	}
}
