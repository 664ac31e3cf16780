package egr.eai.impl.fw.statistics.http_client;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.fw.statistics.HTTPClientEventSink;
import egr.eai.impl.fw.statistics.StatsEventManager;
import egr.eai.util.Logger;

/**
 * HTTP client instance factory.
 */
public final class HTTPClientFactory
{
    private HTTPClientFactory()
    {
        // Prevent instanciation
    }

    /**
     * Creates a new HTTP client event sink.
     * 
     * @param app application
     * @param eventMng event manager
     * 
     * @return newly initialized instance; {@code null} if disabled
     *         or misconfigured
     */
    public static HTTPClientEventSink newInstance(IApplication app,
            StatsEventManager eventMng)
    {
        try
        {
            // A null result means HTTP upload is disabled. Invalid property values are logged and
            // also yield null, so the manager runs without an HTTP sink instead of failing.
            Options options = Options.fetch(app);
            return options != null ? new HTTPClient(eventMng, options) : null;
        }
        catch (PropertyValueException e)
        {
            log(app).err(e,
                    "invalid configuration of HTTP client event"
                            + " queue for statistics events");
            return null;
        }
    }

    private static ILogger log(IApplication app)
    {
        return Logger.get(app, LOG_FACILITY.get());
    }
}
