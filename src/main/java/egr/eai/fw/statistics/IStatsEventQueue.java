package egr.eai.fw.statistics;

import java.time.Duration;

/**
 * Three read variants: pollEvent() with no timeout, pollEvent(Duration), which returns null once
 * the timeout passes, and takeEvent, which blocks until an event arrives.
 */
public interface IStatsEventQueue
{
    void close();
    
    /**
     * Declares no InterruptedException, unlike the timed and blocking variants, so callers need no
     * interrupt handling here.
     */
    StatsEvent pollEvent() throws StatsEventDecodingException;    
    
    /**
     * Retrieves a StatsEvent from the queue, if one is available, or waits 
     * using the given timeout for a StatsEvent to arrive on the queue.
     * 
     * @param timeout
     *      time provided to wait for an event if one is not already on the queue
     * @return
     *      the retrieved StatsEvent or {@code null} if no event could be 
     *      retrieved during the allotted {@code timeout}
     * @throws StatsEventDecodingException
     *      if the queue items can't be decoded
     * @throws InterruptedException
     *      if the calling thread is interrupted while waiting for an event
     */
    StatsEvent pollEvent(Duration timeout) throws StatsEventDecodingException, InterruptedException;
    
    /**
     * Retrieves a StatsEvent from the queue.  If no event is currently available
     * on the queue, the calling thread will block until an event arrives.
     * 
     * @return
     *      the retrieved StatsEvent from the queue, may not be null
     * @throws StatsEventDecodingException
     *      if the queue items can't be decoded
     * @throws InterruptedException
     *      if the calling thread is interrupted while waiting for an event
     */
    StatsEvent takeEvent() throws StatsEventDecodingException, InterruptedException;
    
    long getDiscardedEventCount();
}
