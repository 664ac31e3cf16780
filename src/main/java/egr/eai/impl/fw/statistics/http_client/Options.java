/*
 * Immutable settings for the statistics HTTP client, read by fetch from application properties
 * under one prefix. fetch returns null when no URL is configured. Otherwise it reads and checks
 * each property in turn, filling in defaults. Before each read it updates a key variable, so every
 * error message names the property that failed. Extra request headers are parsed into an ordered,
 * immutable name-to-value map.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IApplication;
import egr.eai.util.Funcs;
import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.Pair;
import egr.generic.StringTokenizer;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.http.HeaderFields;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.zip.Deflater;

final
class Options
{
    final URL serverURL;
    final boolean certificateValidation;
    final Duration maxEventDelay;
    /**
     * A byte count that fetch limits to the range 0 through 1073741824 (2^30), with 65536 as the
     * default.
     */
    final int targetMessageSize;
    final Duration maxMessageAge;
    /**
     * The byte limit handed to MessageQueue. fetch accepts 0 through Long.MAX_VALUE, with 1048576
     * as the default.
     */
    final long maxQueueSize;
    final Duration errorRetryDelay;
    final ImmutableMap<String,String> requestProperties;
    final Encoding encoding;
    final Compression compression;
    final int comprLevel;

    Options(
        URL url,
        boolean certificateValidation,
        Duration maxEventDelay,
        int targetMessageSize,
        Duration maxMessageAge,
        long maxQueueSize,
        Duration errorRetryDelay,
        ImmutableMap<String,String> requestProperties,
        Encoding encoding,
        Compression compression,
        int comprLevel
    )
    {
        this.serverURL = url;
        this.certificateValidation = certificateValidation;
        this.maxEventDelay = maxEventDelay;
        this.targetMessageSize = targetMessageSize;
        this.maxMessageAge = maxMessageAge;
        this.maxQueueSize = maxQueueSize;
        this.errorRetryDelay = errorRetryDelay;
        this.requestProperties = requestProperties;
        this.encoding = encoding;
        this.compression = compression;
        this.comprLevel = comprLevel;
    }

    /**
     * Returns null when the url property is empty. Otherwise it returns fully checked options or
     * throws PropertyValueException naming the property that was invalid.
     */
    static Options
    fetch(IApplication app)
        throws PropertyValueException
    {
        final var prefix = CONFIG_SCOPE;
        var key = prefix+".url";
        var val = Funcs.getProperty(app, key, "");

        // Callers must treat a null result as the client being switched off, not as an error.
        if ( val.isEmpty() )
            // not configured
            return null;

        try
        {
            final var uri = new URI(val);
            // A URI without a scheme yields null here. Mapping that to a non-null string sends it
            // to the scheme check below, which rejects it, instead of causing a failure inside the
            // lowercase call.
            final String scheme = Strings.gToLower(Strings.gEnsureNonNull(uri.getScheme()));

            if ( !(scheme.equals("http") || scheme.equals("https")) )
                throw new PropertyValueException("unsupported or missing scheme in value of '%s'", key);

            final var url = uri.toURL();

            // From here on, key is reassigned before each read, so any message thrown afterwards
            // names the property currently being read.
            key = prefix+".certificate_validation";
            final var certificateValidation = Funcs.getBooleanProperty(app, key, true);

            key = prefix+".max_event_delay";
            var duration = Funcs.getDurationProperty(app, key, DEF_MAX_EVENT_DELAY);

            // Zero is allowed; only a negative duration is rejected.
            if ( duration.isNegative() )
                throw new PropertyValueException("value of '%s' must not be negative", key);

            final var maxEventDelay = duration;

            key = prefix+".target_message_size";
            int intVal = Funcs.getIntegerProperty(app, key, 0, 1073741824, DEF_TARGET_MESSAGE_SIZE);
            final int targetMessageSize = intVal;

            key = prefix+".max_message_age";
            // The default age is the larger of twice maxEventDelay and two hours. With a 90-minute
            // delay it is 3 hours; with a 30-minute delay it is 2 hours. An explicitly set value
            // is not checked against the delay.
            duration = Funcs.getDurationProperty(app, key, Util.gMax(maxEventDelay.multipliedBy(2), DEF_MAX_MESSAGE_AGE));

            if ( duration.isNegative() )
                throw new PropertyValueException("value of '%s' must not be negative", key);

            final var maxMessageAge = duration;

            key = prefix+".max_queue_size";
            long longVal = Funcs.getLongIntProperty(app, key, 0, Long.MAX_VALUE, DEF_MAX_QUEUE_SIZE);
            final var maxQueueSize = longVal;

            key = prefix+".error_retry_delay";
            duration = Funcs.getDurationProperty(app, key, DEF_ERROR_DELAY);

            if ( duration.isNegative() )
                throw new PropertyValueException("value of '%s' must not be negative", key);

            final var errorRetryDelay = duration;

            key = prefix+".extra_request_properties";
            val = Funcs.getProperty(app, key, "");

            // Header fields are parsed and checked before the encoding property is read, so a bad
            // header is reported first.
            final var requestProperties = parseRequestProperties(key, val);

            key = prefix+".encoding";
            val = Funcs.getProperty(app, key, "json");

            // Values must match exactly and are case-sensitive, so "JSON" is rejected.
            final var enc =
                switch ( val )
                {
                case "json" -> Encoding.JSON;
                case "json-lines" -> Encoding.JSONLines;
                case "cbor" -> Encoding.CBOR;
                case "cbor-records" -> Encoding.CBORRecords;
                default ->
                    throw new PropertyValueException("value of '%s' is not a valid encoding", key);
                };

            key = prefix+".compression";
            val = Funcs.getProperty(app, key, "none");

            final var compression =
                switch ( val )
                {
                case "none" -> Compression.None;
                case "deflate" -> Compression.Deflate;
                case "gzip" -> Compression.GZIP;
                default ->
                    throw new PropertyValueException("value of '%s' is not a valid compression type", key);
                };

            key = prefix+".compression_level";
            // Read and range-checked (Deflater.BEST_SPEED to BEST_COMPRESSION, default 6) even
            // when compression is none.
            intVal = Funcs.getIntegerProperty(app, key, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION, 6);
            final var comprLevel = intVal;

            return new Options(
                url,
                certificateValidation,
                maxEventDelay,
                targetMessageSize,
                maxMessageAge,
                maxQueueSize,
                errorRetryDelay,
                requestProperties,
                enc,
                compression,
                comprLevel
            );
        }
        catch ( URISyntaxException | MalformedURLException ex )
        {
            // Only the URI parsing and toURL steps throw these exceptions, and at that point key
            // still holds the url property, so the message names the right key.
            throw new PropertyValueException(ex, "value of '%s' is not a valid URL", key);
        }
    }

    /**
     * Each line of the value is one HTTP header field line. A LinkedHashMap keeps the fields in
     * their configured order. A name that appears twice keeps its first position but takes the
     * later value. An empty value gives an empty map.
     */
    private static ImmutableMap<String,String>
    parseRequestProperties(String key, String str)
        throws PropertyValueException
    {
        if ( str.isEmpty() )
            return Immutable.emptyMap();

        try
        {
            final var fields = new LinkedHashMap<String,String>();
            final var toks = new StringTokenizer(str);
            CharIterator chItr;

            while ( (chItr = toks.next('\n')) != null )
            {
                final Pair<String,String> field = HeaderFields.parseFieldLine(chItr);
                final var name = field.getFirst();

                // One non-interoperable field name rejects the whole property rather than just
                // skipping that line.
                if ( !HeaderFields.isInteroperableFieldName(name) )
                    throw new PropertyValueException(
                        "value of '%s' contains non-interoperable field name '%s'",
                        key, name
                    );

                fields.put(name, field.getSecond());
            }
            return Immutable.copyMap(fields);
        }
        catch ( ParseException ex )
        {
            // Any line that does not parse as a header field fails the whole property, and the
            // parse error is kept as the cause.
            throw new PropertyValueException(
                ex,
                "value of '%s' doesn't represent valid HTTP header field(s)",
                key
            );
        }
    }

    private static final String CONFIG_SCOPE = "egr.eai.fw.statistics.http_client";

    private static final Duration
        DEF_MAX_EVENT_DELAY = Duration.ofHours(1),
        DEF_MAX_MESSAGE_AGE = Duration.ofHours(2),
        DEF_ERROR_DELAY = Duration.ofMinutes(10);
    private static final int
        DEF_TARGET_MESSAGE_SIZE = 65536;
    private static final long
        DEF_MAX_QUEUE_SIZE = 1048576;
}
