/*
 * Service that reports whether a consumer is present and accepts single or batched StatsEvents.
 */
package egr.eai.fw.statistics;

import egr.eai.fw.IService;

import java.util.List;

public interface IStatsEventSink extends IService
{
    boolean isConsumerPresent();
    
    void postEvent(StatsEvent evt) throws StatsManagerException;
    
    void postEvents(List<? extends StatsEvent> evts) throws StatsManagerException;
}
