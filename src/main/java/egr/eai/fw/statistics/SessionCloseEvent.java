/*
 * Session event with no data beyond the inherited timestamp and session id; the public constructor
 * stamps the current time, while the nested factory builds an instance from values placed in its
 * inherited fields.
 */
package egr.eai.fw.statistics;

import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

@GDCType(factoryClass=SessionCloseEvent.GDCFactory.class, uuid="e06c9897-699b-4216-9d8f-1a5a5d95eada")
public class SessionCloseEvent extends SessionStatsEvent
{
    public SessionCloseEvent(UUID sessionId)
    {
        super(sessionId);
    }
    
    private SessionCloseEvent(GDCFactory a_factory)
    {
        super(a_factory);
    }
    
    static final class GDCFactory extends SessionStatsEvent.AbstractGDCFactory
    {
        public SessionCloseEvent createInstance()
        {
            return new SessionCloseEvent(this);
        }
    }
}
