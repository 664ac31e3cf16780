/*
 * Session event carrying an optional locale name and zone id, each empty by default and changed
 * through setters that reject null. GDCElement ids 100 and 101 tag the two getters next to the
 * inherited timestamp (1) and session id (10), and the nested factory builds an instance from its
 * public fields.
 */
package egr.eai.fw.statistics;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Optional;
import java.util.UUID;

@GDCType(factoryClass=SessionConfigEvent.GDCFactory.class, uuid="3e4df265-391d-491a-98a4-30ec4745ef16")
public class SessionConfigEvent extends SessionStatsEvent
{
    /**
     * Starts empty, so an event made by the public constructor returns an empty Optional until a
     * setter is called.
     */
    private Optional<String> m_localeName = Optional.empty();
    private Optional<String> m_zoneId = Optional.empty();
    
    public SessionConfigEvent(UUID sessionId)
    {
        super(sessionId);
    }
    
    @GDCElement(id=100, name="localeName")
    public Optional<String> getLocaleName()
    {
        return m_localeName;
    }
    
    public void setLocaleName(Optional<String> localeName)
    {
        if (localeName == null) { throw new NullArgumentException("localeName"); }
        
        m_localeName = localeName;
    }
    
    @GDCElement(id=101, name="zoneId")
    public Optional<String> getZoneId()
    {
        return m_zoneId;
    }
    
    public void setZoneId(Optional<String> zoneId)
    {
        if (zoneId == null) { throw new NullArgumentException("zoneId"); }
        
        m_zoneId = zoneId;
    }
    
    /**
     * Copies both Optionals straight from the factory; timestamp and session id are filled first
     * by the superclass constructors.
     */
    private SessionConfigEvent(GDCFactory a_factory)
    {
        super(a_factory);
        
        m_localeName = a_factory.localeName;
        m_zoneId = a_factory.zoneId;
    }
    
    @SuppressWarnings("unused")
    static final class GDCFactory extends SessionStatsEvent.AbstractGDCFactory
    {
        /**
         * Public so they can be filled before createInstance is called, which reads them once
         * through the private constructor.
         */
        public Optional<String> localeName;
        public Optional<String> zoneId;
        
        public SessionConfigEvent createInstance()
        {
            return new SessionConfigEvent(this);
        }
    }
}
