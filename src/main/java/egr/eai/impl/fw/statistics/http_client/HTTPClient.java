package egr.eai.impl.fw.statistics.http_client;

import egr.eai.fw.ILogger;
import egr.eai.fw.statistics.StatsEvent;
import egr.eai.impl.fw.statistics.HTTPClientEventSink;
import egr.eai.impl.fw.statistics.StatsEventManager;
import egr.eai.util.Logger;
import egr.generic.WeightedAverage;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/*
 * Statistics event sink that batches events into HTTP messages
 * (using the configured encoding and compression) and hands
 * complete messages to an upload thread via a bounded queue.
 */
final class HTTPClient
        extends HTTPClientEventSink
{
    /**
     * {@code true} after disposal.
     */
    private boolean m_disposed;

    /**
     * Immutable options associated with this instance.
     */
    private final Options m_options;

    /**
     * Message queue.
     */
    private final MessageQueue m_queue;
    
    /**
     * Current message encoder.
     */
    private MessageEncoder m_messageEncoder;
    
    /**
     * Inverse compression ratio estimate.
     */
    private final WeightedAverage m_invComprRatio;

    /**
     * Upload thread.
     */
    private final UploadThread m_uploadThread;

    /**
     * Constructor.
     * 
     * @param eventMng event manager
     * @param options HTTP client options
     */
    HTTPClient(StatsEventManager eventMng, Options options)
    {
        super(eventMng);
        m_options = options;
        // The queue is bounded; when it is full, enqueue drops the finished message.
        m_queue = new MessageQueue(m_options.maxQueueSize);
        m_invComprRatio = new WeightedAverage(0.1, 1.0);
        // Every DeflateOutput of this client shares one ratio estimate, so it carries over between
        // messages.
        m_uploadThread = new UploadThread(this, m_queue);
    }

    /**
     * Returns an indicator stating whether this queue has already
     * been disposed.
     * 
     * @return {@code true} if disposed
     */
    boolean isDisposed()
    {
        return m_disposed;
    }

    /**
     * Returns the options associated with this instance.
     * 
     * @return options
     */
    Options getOptions()
    {
        return m_options;
    }

    /**
     * Allocates new message output.
     * 
     * @param message current message
     * 
     * @return message output
     */
    MessageOutput newMessageOutput(HTTPMessage message)
    {
        return message.getOptions().compression == Compression.None
                ? new DirectOutput(message)
                : new DeflateOutput(message, m_invComprRatio);
    }

    /**
     * Returns the remaining amount of time until the
     * current message should be enqueued for transmission.
     * 
     * @return amount of time
     */
    synchronized Duration getCurrentMessageEnqueueDelay()
    {
        MessageEncoder encoder = m_messageEncoder;
        // With no current message, the full maximum delay is returned. An expired message gives a
        // negative duration.
        return encoder != null
                ? Duration.between(Instant.now(), encoder.getExpirationTime())
                : m_options.maxEventDelay;
    }

    /**
     * Enqueues the current message for transmission if it has
     * expired. Does nothing otherwise.
     * 
     * @throws GDREncodingException if encoding failed (message was lost)
     */
    synchronized void enqueueCurrentMessageIfOld()
            throws GDREncodingException
    {
        MessageEncoder messageEncoder = m_messageEncoder;
        // The expiry check and the enqueue happen under the lock, so no events can be added while
        // the message is being closed.
        if (messageEncoder != null && messageEncoder.isExpired())
        {
            enqueue(messageEncoder);
        }
    }

    /**
     * Returns the logger.
     * 
     * @return logger
     */
    ILogger log()
    {
        return Logger.get(getApp(), LOG_FACILITY.get());
    }

    @Override
    protected void startImpl()
    {
        m_uploadThread.start();
    }

    @Override
    protected synchronized void disposeImpl()
    {
        if (!m_disposed)
        {
            m_disposed = true;
            m_uploadThread.interrupt();
        }
    }

    @Override
    protected synchronized void postEventsImpl(List<StatsEvent> events)
    {
        // Empty batches are ignored so they never start a new message.
        if (!m_disposed && !events.isEmpty())
        {
            // Holds the event being encoded, so the log names its type on failure.
            StatsEvent event = null;
            try
            {
                MessageEncoder encoder = beginEncodeEvent();
                Datatype<StatsEvent> eventType = m_eventMng.getStatsEventType();
                for (StatsEvent event_: events)
                {
                    encoder.encodeEvent(eventType, event = event_);
                }
                endEncodeEvent(encoder);
            }
            catch (GDREncodingException e)
            {
                // 'event' is still null if beginning the encoding failed
                if (event == null)
                {
                    log().debug(e, "failed to begin event encoding");
                }
                else
                {
                    log().debug(e, "failed to encode event of type %s",
                            event.getClass().getName());
                }
            }
        }
    }

    /**
     * Gets the current message encoder.
     * 
     * @return message encoder
     * 
     * @throws GDREncodingException on failure to begin encoding
     */
    private MessageEncoder beginEncodeEvent()
            throws GDREncodingException
    {
        assert Thread.holdsLock(this);
        MessageEncoder encoder = m_messageEncoder;
        // A message is started on the first event after the previous one was enqueued.
        if (encoder == null)
        {
            switch (m_options.encoding)
            {
                case JSON:
                    encoder = new JSONArrayEncoder(this);
                    break;
                case JSONLines:
                    encoder = new JSONLinesEncoder(this);
                    break;
                case CBOR:
                    encoder = new CBORArrayEncoder(this);
                    break;
                case CBORRecords:
                    encoder = new CBORRecordsEncoder(this);
                    break;
                default :
                    throw new AssertionError(m_options.encoding);
            }
            assert encoder != null;
            // The encoder is stored only after beginEncodeMessage succeeds. After a failure the
            // field stays null, and the next batch starts over.
            encoder.beginEncodeMessage();
            m_messageEncoder = encoder;
        }
        return encoder;
    }

    /**
     * Called when event encoding ends. Enqueues the current
     * message for transmission if its size (estimate) is big
     * enough.
     * 
     * @param encoder message encoder
     * 
     * @throws GDREncodingException if ending the message encoding failed
     */
    private void endEncodeEvent(MessageEncoder encoder)
            throws GDREncodingException
    {
        assert Thread.holdsLock(this);
        assert m_messageEncoder == encoder;
        // Size is checked only after the whole batch, so a message can exceed the target by up to
        // one batch.
        if (encoder.estimatedSize() >= m_options.targetMessageSize)
        {
            enqueue(encoder);
        }
    }

    /**
     * Enqueues the current HTTP message.
     * 
     * @param encoder message encoder
     * 
     * @throws GDREncodingException if ending the message encoding failed
     */
    private void enqueue(MessageEncoder encoder)
            throws GDREncodingException
    {
        assert Thread.holdsLock(this);
        assert m_messageEncoder == encoder;
        // Cleared before ending the message, so if endEncodeMessage throws, the message is lost
        // and the next batch starts a new one.
        m_messageEncoder = null;
        HTTPMessage message = encoder.endEncodeMessage();
        // The offer never blocks; a message that does not fit is dropped and logged.
        if (!m_queue.offer(message))
        {
            log().info(
                    "HTTP stats event queue: message"
                            + " discarded due to queue overflow"
                            + " (size=%d, evcnt=%d)",
                    message.size(),
                    message.eventCount()
            );
        }
    }
}
