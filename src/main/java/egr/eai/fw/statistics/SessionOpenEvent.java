/*
 * Immutable session event recording a locale name and zone id, stamped with the current instant by
 * the public constructor. Unlike SessionConfigEvent these are plain strings, set once and never
 * changed, under the same element ids 100 and 101. The nested factory rebuilds the event from its
 * public fields.
 */
package egr.eai.fw.statistics;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

@GDCType(factoryClass=SessionOpenEvent.GDCFactory.class, uuid="4fd35df3-f9a0-48fd-8da5-70994b2f9985")
public class SessionOpenEvent extends SessionStatsEvent
{
    private final String m_localeName;
    private final String m_zoneId;
    
    public SessionOpenEvent(UUID sessionId, String localeName, String zoneId)
    {
        super(sessionId);
        
        m_localeName = localeName;
        m_zoneId = zoneId;
    }
    
    @GDCElement(id=100, name="localeName")
    public String getLocaleName()
    {
        return m_localeName;
    }
    
    @GDCElement(id=101, name="zoneId")
    public String getZoneId()
    {
        return m_zoneId;
    }
    
    /**
     * Final fields are assigned from the factory's values after the superclass constructors set
     * timestamp and session id.
     */
    private SessionOpenEvent(GDCFactory a_factory)
    {
        super(a_factory);
        
        m_localeName = a_factory.localeName;
        m_zoneId = a_factory.zoneId;
    }
    
    @SuppressWarnings("unused")
    static final class GDCFactory extends SessionStatsEvent.AbstractGDCFactory
    {
        public String localeName;
        public String zoneId;
        
        public SessionOpenEvent createInstance()
        {
            return new SessionOpenEvent(this);
        }
    }
}
