/*
 * Builds a case-insensitive regex for exchange-rate source URIs and hands out one
 * FixerIOCurrencyMap per source URI. The regex covers the default API base plus API bases
 * configured one per line in an application property. Maps are created lazily, shared across
 * threads and never removed. Once any mutable map exists, a single timer callout is registered
 * that starts a background thread to update every mutable map. Rates are cached in a directory
 * below the user app dir, prepared at construction.
 */
package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.currency.ICurrencyProviderFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.URIParser;
import egr.generic.URIs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class FixerIOProviderFactory implements ICurrencyProviderFactory
{
	/**
	 * The volatile referent lets getCurrencies publish a fully built map without locking on later
	 * reads; locking is per source URI, on its holder.
	 */
	private static final class Reference<T> { volatile T referent; }

	FixerIOProviderFactory(IApplication app)
	{
		assert(app != null);
		m_app		= app;
		// m_app must be assigned first because initializeCacheDirectory logs through it; the
		// result is null when no usable directory exists.
		m_cacheDir 	= initializeCacheDirectory();
	}

	@Override
	public Pattern getSourceURIPattern()
		{
		String rx;
		try
		{
			final Map<Triple<String, String, String>, Integer> apiBases = new LinkedHashMap<>();
			// The default base is seeded first with both scheme bits and no port, so it leads the
			// insertion-ordered map.
			apiBases.put(new Triple<>(DEFAULT_API_BASE_HOST, null, DEFAULT_API_BASE_PATH), PROTOS_ALL);
			final String str = m_app.getProperties().getProperty(API_BASE_KEY, "");
			// A bad line is logged and skipped, so one typo never disables the other bases or the
			// default.
			for (final String s:Strings.gSplit(str, '\n'))
				{
				final String line = Strings.gTrim(s);
				if (!line.isEmpty())
					{
					try
					{
						final URIParser parser = URIParser.parseURI(new StringCharacterIterator(line));
						if (parser.isAbsoluteURI())
							{
							final String scheme = Strings.gToLower(parser.getScheme(line));
							int protos;
							switch (scheme)
							{
							case "http":	protos = PROTO_HTTP; 	break;
							case "https":	protos = PROTO_HTTPS;	break;
							// The continue applies to the enclosing for loop, dropping this line
							// entirely.
							default:		log().warn("%s: scheme '%s' not supported", API_BASE_KEY, scheme); continue;
							}
							if (parser.isAuthorityDefined() && !parser.isUserInfoDefined() && !parser.isQueryDefined())
								{
								final String host = parser.getHost(line);
								if (host.isEmpty())
									log().warn("%s: '%s' is not a valid API base", API_BASE_KEY, line);
								else
									{
									final String port = normalizePort(scheme, parser.getPort(line));
									String path = parser.getPath(line);
									if (path.endsWith("/"))
										path = path.substring(0, path.length() - 1);
									apiBases.merge(new Triple<>(host, port, path), protos, (a,b) -> (a | b));
									}
								}
							else
								log().warn("%s: '%s' is not a valid API base", API_BASE_KEY, line);
							}
						else
							log().warn("%s: '%s' is not an absolute URI", API_BASE_KEY, line);
						}
					catch (ParseException x)
						{
						log().warn("%s: '%s' is not a valid URI", API_BASE_KEY, line);
						}
					}
				}
			// Grouping bases by scheme mask lets each group share one scheme prefix in the regex.
			final Map<Integer, List<Triple<String, String, String>>> perProto = inverseMultiMap(apiBases);
			final StringBuilder apiBaseRX = new StringBuilder();
			// first char of separators: 0 means 'do not output a separator', '(' means 'output opening parenthesis' and '|' means 'output OR operator'
			int pathSep = 0, protoSep = (perProto.size() == 1) ? 0 : '(';
			for (Map.Entry<Integer, List<Triple<String, String, String>>> e1:perProto.entrySet()) {
				if (protoSep != 0) { apiBaseRX.append((char)protoSep); protoSep = '|'; }
				apiBaseRX.append(getProtoRX(e1.getKey())).append("://");
				final List<Triple<String, String, String>> pathsPerProto = e1.getValue();
				pathSep = (pathsPerProto.size() == 1) ? 0 : '(';
				for (Triple<String, String, String> t:pathsPerProto) { if (pathSep != 0) { apiBaseRX.append((char)pathSep); pathSep = '|'; } apiBaseRX.append(getHostAndPathRX(t)); }
				if (pathSep != 0) apiBaseRX.append(')');
				}
			if (protoSep != 0) apiBaseRX.append(')');
			rx = apiBaseRX.toString();
			}
		catch (OperationNotSupportedException x) { rx = getProtoRX(PROTOS_ALL) + "://" + getHostAndPathRX(DEFAULT_API_BASE_HOST, null, DEFAULT_API_BASE_PATH); }
		return getPattern(rx);
		}

	@Override
	public ICurrencyProvider getCurrencies(URI source)
		throws ArgumentException, DatabaseException
		{
		// computeIfAbsent yields one holder per URI. If the map constructor throws, the referent
		// stays null and the next call retries.
		final Reference<FixerIOCurrencyMap> holder = m_maps.computeIfAbsent(source, (uri) -> new Reference<>());
		FixerIOCurrencyMap rc = holder.referent;
		if (rc == null)
			{
			synchronized (holder)
				{
				if ((rc = holder.referent) == null)
					{
					holder.referent = rc = new FixerIOCurrencyMap(m_app, m_cacheDir, source);
					// Immutable maps never change, so they alone never trigger the update timer.
					if (!rc.isImmutable())
						enableTimerCallouts();
					}
				}
			}
		return rc;
		}

	/**
	 * The volatile flag is double-checked under the factory lock, so the callout is registered at
	 * most once per factory.
	 */
	private void enableTimerCallouts()
		{
		if (!m_calloutsEnabled)
			{
			synchronized (this)
				{
				if (!m_calloutsEnabled)
					{
					m_app.registerTimerCallout(this::timerCallout, nextCalloutTime(), "egr.eai.basket.currency.fixer-io-update");
					m_calloutsEnabled = true;
					}
				}
			}
		}

	/**
	 * The returned duration is the delay until the next firing. A still-running update thread
	 * makes this round a no-op rather than running two updates at once.
	 */
	private Duration timerCallout()
		{
		final Thread old = m_updateThread;
		if (old != null && old.isAlive())
			log().warnp("update thread still running, skipping update");
		else
			{
			m_updateThread = new Thread(this::updateThread, "fixer-io-update");
			m_updateThread.start();
			}
		return nextCalloutTime();
		}

	/**
	 * At 12:05 UTC this gives 10 minutes (12:15). At 12:12 the minute is past 10, so it gives 63
	 * minutes (13:15).
	 */
	private Duration nextCalloutTime()
		{
		final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		ZonedDateTime next = now.withMinute(15).withSecond(0).withNano(0);
		if (now.getMinute() >= 10)
			next = next.plusHours(1);
		return Duration.between(now, next);
		}

	/**
	 * The ConcurrentHashMap iterator is weakly consistent, so maps added during a run may be
	 * picked up next time.
	 */
	private void updateThread()
		{
		try
			{
			for (Map.Entry<URI, Reference<FixerIOCurrencyMap>> e : m_maps.entrySet())
				{
				final FixerIOCurrencyMap map = e.getValue().referent;
				if (map != null && !map.isImmutable())
					{
					// Each map's failure is caught and logged, so one bad source does not stop
					// updates of the rest.
					try { map.update(); }
					catch (Throwable x) { log().errp(x, "exchange rate update failed"); }
					}
				}
			}
		finally { m_updateThread = null; }
		}

	private ILogger log()
		{
		return Logger.get(m_app, LOG_FACILITY.get());
		}

	/**
	 * Returns null when the user app dir is absent, is not a directory, or the cache directory
	 * cannot be created.
	 */
	private Path initializeCacheDirectory()
		{
		final Path base = m_app.getUserAppDir();
		if (base != null && Files.isDirectory(base))
			{
			Path dir = base;
			for (String s:CACHE_DIR_PATH) dir = dir.resolve(s);
			if (!Files.isDirectory(dir))
				{
				try { Files.createDirectories(dir); }
				catch (IOException x)
					{
					log().err(x, "failed to create fixer cache directory '%s'", dir);
					return null;
					}
				}
			return dir;
			}
		return null;
		}

	/**
	 * The suffix accepts "/latest" or a four-two-two digit date segment, optionally followed by a
	 * query but no fragment.
	 */
	private static Pattern getPattern(String apiHostAndPathRX)
		{
		final StringBuilder sb = new StringBuilder();
		return Pattern.compile(
				sb.append(apiHostAndPathRX)
					.append("/(latest|\\d{4}-\\d\\d-\\d\\d)")
					.append("(\\?[^#]*)?")
					.toString(),
				Pattern.CASE_INSENSITIVE);
		}

	/**
	 * Only the masks 1, 2 and 3 are expected; any other value means the PROTO_* bits and this
	 * switch disagree.
	 */
	private static String getProtoRX(int protos)
		{
		switch (protos)
		{
		case PROTO_HTTP:		return "http";
		case PROTO_HTTPS:		return "https";
		case PROTOS_ALL:		return "(http|https)";
		default:				throw new AssertionError(protos);
		}
		}

	private static String getHostAndPathRX(Triple<String, String, String> hostPortAndPathParts)
		{ return getHostAndPathRX(hostPortAndPathParts.getFirst(), hostPortAndPathParts.getSecond(), hostPortAndPathParts.getThird()); }

	/**
	 * A null port is omitted; otherwise it is appended after ':' exactly as normalized.
	 */
	private static String getHostAndPathRX(String host, String port, String path)
		{
		final String hostRX = escapeReservedRegexChar(host);
		final String pathRX = escapeReservedRegexChar(URIs.getRawPath(path, false));
		final StringBuilder sb = new StringBuilder();
		sb.append(hostRX);
		if (port != null) sb.append(':').append(port);
		sb.append(pathRX);
		return sb.toString();
		}

	/**
	 * For example, ("http", "0080") strips to "80" and returns null, while ("https", "0080")
	 * returns "80". "000" keeps its last digit and returns "0", because the loop never strips the
	 * final character.
	 */
	private static String normalizePort(String scheme, String port)
		{
		// strip leading zeros and drop the scheme's default port
		if (port != null)
			{
			if (port.isEmpty())
				port = null;
			else
				{
				int i = 0, n = port.length();
				while (i + 1 < n && port.charAt(i) == '0') i ++;
				if (i != 0) port = port.substring(i, n);
				switch (port)
				{
				case "":	port = null; break;
				case "80":	if (scheme.equals("http")) port = null; break;
				case "443": if (scheme.equals("https")) port = null; break;
				}
				}
			}
		return port;
		}

	/**
	 * When no reserved character occurs, the input is returned unchanged. Otherwise the clean
	 * prefix is copied and each reserved character is backslash-escaped, so "data.fixer.io"
	 * becomes "data\.fixer\.io".
	 */
	private static String escapeReservedRegexChar(String s)
		{
		int i = 0, n = s.length();
		while (i < n && RESERVED_RX_CHARS.indexOf(s.charAt(i)) == -1) i ++;
		if (i == n)
			return s;
		final StringBuilder sb = new StringBuilder(n + 8).append(s, 0, i);
		while (i < n)
			{
			final char c = s.charAt(i ++);
			if (RESERVED_RX_CHARS.indexOf(c) != -1) sb.append('\\');
			sb.append(c);
			}
		return sb.toString();
		}

	/**
	 * Keys sharing a value are collected in the original iteration order. Sizes 0 and 1 return
	 * immutable maps, larger inputs a LinkedHashMap.
	 */
	private static <K,V> Map<V, List<K>> inverseMultiMap(Map<K,V> original)
		{
		final Map<V, List<K>> rc;
		switch (original.size())
		{
		case 0: rc = Collections.emptyMap(); break;
		case 1:
			{
			final Map.Entry<K, V> e = original.entrySet().iterator().next();
			rc = Collections.singletonMap(e.getValue(), Collections.singletonList(e.getKey()));
			break;
			}
		default:
			rc = new LinkedHashMap<>();
			for (Map.Entry<K, V> e:original.entrySet())
				rc.computeIfAbsent(e.getValue(), (v) -> new ArrayList<>()).add(e.getKey());
			break;
		}
		return rc;
		}

	private final IApplication m_app;
	private final Path m_cacheDir;

	/**
	 * Entries are only ever added, so each source's map lives as long as the factory.
	 */
	private final Map<URI, Reference<FixerIOCurrencyMap>> m_maps = new ConcurrentHashMap<>();
	private volatile boolean m_calloutsEnabled;
	private volatile Thread m_updateThread;

	// KEEP IN SYNC: PROTO_* constants should be in sync with regexp generator above
	private static final int PROTO_HTTP			= 1 << 0;	// 1
	/**
	 * Scheme masks are combined with OR; PROTOS_ALL is 3.
	 */
	private static final int PROTO_HTTPS		= 1 << 1;	// 2
	private static final int PROTOS_ALL			= PROTO_HTTP | PROTO_HTTPS;

	private static final String API_BASE_KEY	= "egr.eai.basket.currency.fixer.api_base";

	/**
	 * Resolved segment by segment below the user app dir.
	 */
	private static final List<String> CACHE_DIR_PATH=Immutable.asList("ebasket", "currency", "fixer", "cache");

	private static final String DEFAULT_API_BASE_HOST	= "data.fixer.io";
	private static final String DEFAULT_API_BASE_PATH	= "/api";

	private static final String RESERVED_RX_CHARS		= "$()*+.?[\\^{|"; // ']' and '-' are literal elsewhere
}
