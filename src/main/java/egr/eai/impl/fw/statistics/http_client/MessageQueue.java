/*
 * A thread-safe queue of HTTPMessages between producers and a consumer, guarded by the queue
 * object's own monitor. The limit is on total bytes, not on message count. A message is accepted
 * whenever the current total is below the limit, so the total can go over it by up to one message.
 * offerFirst puts a message at the head instead of the tail. poll waits up to a timeout, and drain
 * removes leading messages that match a predicate.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.Util;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.function.Consumer;
import java.util.function.Predicate;

final
class MessageQueue
{
    MessageQueue(long maxSize)
    {
        m_maxQueueSize = maxSize;
        m_messages = new ArrayDeque<>();
    }

    synchronized boolean
    offer(HTTPMessage msg)
    {
        final long size = m_size;

        // Example: limit 1048576, current total 1048000, and a 60000-byte message arrives. It is
        // accepted and the total becomes 1108000, and every later offer is refused until poll or
        // drain lowers the total. A limit of 0 refuses every offer.
        if ( size < m_maxQueueSize )
        {
            m_messages.offer(msg);
            m_size = size+msg.size();
            // notify wakes a single thread waiting in poll, which matches one new message.
            notify();
            return true;
        }
        return false;
    }

    synchronized boolean
    offerFirst(HTTPMessage msg)
    {
        final long size = m_size;

        if ( size < m_maxQueueSize )
        {
            m_messages.offerFirst(msg);
            m_size = size+msg.size();
            notify();
            return true;
        }
        return false;
    }

    synchronized HTTPMessage
    poll(Duration timeout)
        throws InterruptedException
    {
        var msg = m_messages.poll();

        if ( msg == null )
        {
            var start = Instant.now();

            // Each time gWait returns true, the queue is checked again. If it is still empty, the
            // time already waited is taken off the timeout: for example, with 10 s and a wake-up
            // after 3 s, 7 s remain.
            while ( Util.gWait(this, timeout) )
            {
                if ( (msg = m_messages.poll()) != null ) break;

                final var now = Instant.now();
                timeout = timeout.minus(Duration.between(start, now));
                start = now;
            }
        }
        if ( msg != null )
            m_size -= msg.size();

        return msg;
    }

    synchronized HTTPMessage
    drain(Predicate<HTTPMessage> pred, Consumer<HTTPMessage> cons)
    {
        var msg = (HTTPMessage)null;

        // Stops at the first message that fails the predicate and returns it, still at the head of
        // the queue. Returns null if the queue was emptied. The consumer runs while the queue's
        // lock is held.
        while ( (msg = m_messages.peek()) != null && pred.test(msg) )
        {
            m_size -= msg.size();
            cons.accept(m_messages.remove());
        }
        return msg;
    }

    private final ArrayDeque<HTTPMessage> m_messages;
    private final long m_maxQueueSize;
    private long m_size;
}
