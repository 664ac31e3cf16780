/*
 * Abstract root of all statistics events, holding the instant each occurred. The timestamp
 * constructor rejects null, while the factory constructor copies whatever timestamp the factory
 * holds. getTimestamp is final, so subclasses cannot change how element 1 is read.
 */
package egr.eai.fw.statistics;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;

@GDCType
@GDCSeeAlso(SessionStatsEvent.class)
public abstract class StatsEvent
{
    private final Instant m_timestamp;
    
    protected StatsEvent(Instant timestamp)
    {
        if (timestamp == null) { throw new NullArgumentException("timestamp"); }
        
        m_timestamp = timestamp;
    }
    
    @GDCElement(id=1, name="timestamp")
    public final Instant getTimestamp()
    {
        return m_timestamp;
    }
    
    protected StatsEvent(AbstractGDCFactory a_factory)
    {
        m_timestamp = a_factory.timestamp;
    }
    
    protected static abstract class AbstractGDCFactory
    {
        public Instant timestamp;
    }
}
