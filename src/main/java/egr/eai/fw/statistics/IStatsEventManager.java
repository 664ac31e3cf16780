/*
 * Extends the event sink with registration of StatsEvent subclasses, lookup of the registered
 * datatypes and opening of event queues.
 */
package egr.eai.fw.statistics;

import egr.generic.gdr.convert.Datatype;

import java.util.Collection;

public interface IStatsEventManager extends IStatsEventSink
{
    void registerEventTypes(Collection<Class<? extends StatsEvent>> types) throws StatsManagerException;

    Iterable<Datatype<?>> getRegisteredTypes();

    Datatype<StatsEvent> getStatsEventType();
    
    IStatsEventQueue openEventQueue();
}
