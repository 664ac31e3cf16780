/*
 * Serializable view of a log entry, built either from a framework log record or by the GDC
 * converter through its factory. A framework-built record keeps the raw Instant, stack element and
 * zone supplier and formats them on each read, while a converter-built record keeps the strings
 * and call site it received. The cause chain is flattened into a list of fault infos, outermost
 * first, and discardStackTraces can strip their stack traces afterwards.
 */
package egr.eai.ws.session;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="LogRecord")
@GDCType(extensible=false, factoryClass=LogRecord.GDCFactory.class)
public final class LogRecord
{
	private final Instant m_timeStamp;
	private final String m_timeStampStr;
	private final String m_level;
	private final String m_facility;
	private final StackTraceElement m_origin;
	private final CallSite m_callSite;
	private final String m_message;
	/**
	 * Not final because discardStackTraces replaces the list.
	 */
	private ImmutableList<FaultInfo> m_cause;
	/**
	 * Read on every getTimeStamp call, so the zone is looked up at each read rather than at
	 * construction; null only for converter-built records, which never reach it because their
	 * Instant is null.
	 */
	private final Supplier<ZoneId> m_zoneId;
	
	@XmlAttribute(required=true)
	@GDCElement(id=1)
	public String getTimeStamp()
	{
		return (m_timeStamp != null)
				? m_timeStamp.atZone(m_zoneId.get()).toString()
				: m_timeStampStr;
	}
	
	@XmlAttribute(required=true)
	@GDCElement(id=2)
	public String getLevel()
	{
		return m_level;
	}
	
	@XmlAttribute(required=true)
	@GDCElement(id=3)
	public String getFacility()
	{
		return m_facility;
	}
	
	@XmlElement
	@GDCElement(id=4)
	public @GDCNullable CallSite getOrigin()
	{
		return (m_callSite != null)
				? m_callSite
				: ((m_origin != null)
					? new CallSite(m_origin)
					: null);
	}
	
	@XmlElement(required=true)
	@GDCElement(id=5)
	public String getMessage()
	{
		return m_message;
	}
	
	@XmlElement
	@GDCElement(id=6)
	public List<FaultInfo> getCause()
	{
		return m_cause;
	}
	
	public LogRecord(egr.eai.fw.LogRecord record, boolean storeStackTrace, Supplier<ZoneId> zoneId)
	{
		m_timeStamp = record.getTimeStamp();
		m_timeStampStr = null;
		m_level = record.getLevel().toString();
		m_facility = record.getFacility().toString();
		m_origin = record.getOrigin();
		m_callSite = null;
		m_message = record.getFormattedMessage();
		
		{
			Throwable cause = record.getCause();
			if (cause == null)
				m_cause = Immutable.emptyList();
			else
			{
				// Example: a chain of five throwables fills the four slots, at i == 4 the array
				// doubles to eight, the fifth lands at index 4, and wrap(infos, 5) takes the first
				// five.
				FaultInfo[] infos = new FaultInfo[4];
				int i = 0;
				do
				{
					if (infos.length == i)
						infos = Arrays.copyOf(infos, i << 1);
						
					infos[i++] = new FaultInfo(cause, storeStackTrace);
				}
				while ((cause = cause.getCause()) != null);
				
				m_cause = Immutable.wrap(infos, i);
			}
		}
		
		// A null supplier throws NullPointerException, failing the construction.
		m_zoneId = Objects.requireNonNull(zoneId);
	}
	
	private LogRecord(GDCFactory factory)
	{
		m_timeStamp = null;
		m_timeStampStr = factory.timeStamp;
		m_level = factory.level;
		m_facility = factory.facility;
		m_origin = null;
		m_callSite = factory.origin;
		m_message = factory.message;
		m_cause = Immutable.copy(factory.cause);
		m_zoneId = null;
	}
	
	public void discardStackTraces()
	{
		FaultInfo[] infos = m_cause.toArray(new FaultInfo[0]);
		for (int i = 0; i < infos.length; i++)
		{
			FaultInfo info = infos[i];
			if (info.hasStackTrace())
				infos[i] = info.withoutStackTrace();
		}
		m_cause = Immutable.wrap(infos, infos.length);
	}
	
	static final class GDCFactory
	{		
		public String timeStamp;
		
		
		public String level;
		
		public String facility;
		
		
		public @GDCNullable CallSite origin;
		
		
		public String message;
		
		
		public List<FaultInfo> cause;
	
		
		LogRecord createInstance()
		{
			return new LogRecord(this);
		}
	}
}
