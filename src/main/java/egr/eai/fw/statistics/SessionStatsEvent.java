/*
 * Abstract base for events tied to one session, adding a session id to the StatsEvent timestamp;
 * GDCSeeAlso lists the open, close, config and basket subclasses. The id constructor stamps
 * Instant.now() and rejects a null id, while the factory constructor copies timestamp and id as
 * they were set on an AbstractGDCFactory.
 */
package egr.eai.fw.statistics;

import egr.eai.basket.statistics.BasketStatsEvent;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;
import java.util.UUID;

@GDCType
@GDCSeeAlso( 
{
    SessionOpenEvent.class,
    SessionCloseEvent.class,
    SessionConfigEvent.class,
    BasketStatsEvent.class
})
public abstract class SessionStatsEvent extends StatsEvent
{
    private final UUID m_sessionId;
    
    protected SessionStatsEvent(UUID sessionId)
    {
        super(Instant.now());
        
        if (sessionId == null) { throw new NullArgumentException("sessionId"); }
        
        m_sessionId = sessionId;
    }
    
    @GDCElement(id=10, name="sessionId")
    public UUID getSessionId()
    {
        return m_sessionId;
    }
    
    protected SessionStatsEvent(AbstractGDCFactory a_factory)
    {
        super(a_factory);
        
        m_sessionId = a_factory.sessionId;
    }
    
    // Subclass factories extend this to inherit both the timestamp and sessionId fields.
    protected static abstract class AbstractGDCFactory extends StatsEvent.AbstractGDCFactory
    {
        public UUID sessionId;
    }
}
