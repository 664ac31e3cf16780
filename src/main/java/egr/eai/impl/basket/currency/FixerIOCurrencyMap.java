/*
 * Supplies currency conversion rates fetched as JSON over HTTP from a rates service, with an
 * optional on-disk cache. The constructor splits the configured URI into a base URI and query
 * parameters, then does a first fetch that sets the reference currency and the rate map. update()
 * re-fetches and swaps in a new map through a volatile field. fetchConversionRates builds the
 * request URL, consults and refreshes the cache, and falls back to cached data when the network
 * fails. decodeConversionRates and the parse helpers turn the JSON stream into a validated
 * Response.
 */
package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.InvalidDataException;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.Strings;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;
import jakarta.json.stream.JsonParsingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Component which provides currency conversion rates obtained from <a
 * href="https://fixer.io/">fixer.io</a>.
 */
final class FixerIOCurrencyMap implements ICurrencyProvider {

  // --- begin fixer.io JSON data model ---
  private static final class Response {
    /**
     * Error details; parseError fills missing fields with code 0 and empty strings, so type and
     * info are never null here.
     */
    static final class Error {
      final int code;
      final String type;
      final String info;

      Error(final int code, final String type, final String info) {
        this.code = code;
        this.type = type;
        this.info = info;
      }

      @Override
      public String toString() {
        final var sb = new StringBuilder();
        sb.append("error ").append(this.code);
        if (!this.type.isEmpty() || !this.info.isEmpty()) {
          sb.append(" (");
          if (!this.type.isEmpty()) {
            sb.append(this.type);
          }
          if (!this.type.isEmpty() && !this.info.isEmpty()) {
            sb.append(", ");
          }
          if (!this.info.isEmpty()) {
            sb.append(this.info);
          }
          sb.append(')');
        }
        return sb.toString();
      }
    }

    Boolean success;
    Error error;
    Instant timestamp;
    Currency base;
    LocalDate date;
    Map<Currency, Decimal64> rates;
    Boolean historical;

    /**
     * Only an explicit false counts as failure; a missing "success" key, as in files written by
     * writeCache, reads as success.
     */
    boolean isSuccess() {
      return !Boolean.FALSE.equals(this.success);
    }
  }
  // --- end fixer.io JSON data model ---

  private enum Param {
    AccessKey("access_key"),
    Base("base"),
    Symbols("symbols"),
    ;

    Param(final String str) {
      this.m_str = str;
    }

    @Override
    public String toString() {
      return m_str;
    }

    private final String m_str;
  }

  private final IApplication m_app;
  /**
   * May be null, which turns caching off.
   */
  private final Path m_cacheDir;
  /**
   * Scheme, authority and path only; the query lives in m_params.
   */
  private final URI m_baseURI;
  private final boolean m_immutable;
  /**
   * Decoded query parameters; Base is always present after construction.
   */
  private final Map<Param, String> m_params;
  private final Currency m_refCurrency;
  /**
   * Replaced as a whole by update(), so readers see either the old map or the new one, never a
   * half-filled map.
   */
  private volatile Map<Currency, Decimal64> m_convRates;

  /**
   * Construction fails with ArgumentException for a bad path or query and with DatabaseException
   * if neither the service nor the cache yields valid rates.
   */
  FixerIOCurrencyMap(IApplication app, Path cacheDir, URI uri) throws ArgumentException, DatabaseException {
    assert app != null;
    m_app = app;
    m_cacheDir = cacheDir;
    String scheme, authority, path, query, fragment;
    {
      scheme = uri.getScheme();
      authority = uri.getAuthority();
      path = uri.getPath();
      query = uri.getQuery();
      fragment = uri.getFragment();
    }

    boolean immutable;
    // A "/latest" path gives rates that can change, so the provider is mutable; a path ending in a
    // date gives fixed rates that may be served from cache alone.
    if (path.endsWith("/latest")) {
      immutable = false;
    } else if (pathEndsWithISODate(path)) {
      immutable = true;
    } else {
      throw new ArgumentException("uri", "path is neither '/latest' nor '/<iso-date>'");
    }

    Map<Param, String> p;
    // A URI without query or fragment is kept as is; otherwise it is rebuilt without them and the
    // query is parsed into parameters.
    if (query == null && fragment == null) {
      p = new EnumMap<>(Param.class);
    } else {
      try {
        // remove query/fragment from base URI
        uri = new URI(scheme, authority, path, null, null);
      } catch (URISyntaxException e) {
        throw new ArgumentException("uri", e, "failed to construct URI without query/fragment");
      }
      try {
        p = decodeQueryParams(Strings.gEnsureNonNull(query));
      } catch (IllegalArgumentException e) {
        throw new ArgumentException("uri", "invalid query: %s", e.getMessage());
      }
    }
    // With no "base" parameter the request asks for EUR; an explicit base is kept because
    // putIfAbsent does not overwrite it.
    p.putIfAbsent(Param.Base, "EUR");

    m_baseURI = uri;
    m_immutable = immutable;
    m_params = p;

    // The first fetch may use the cache; the base the response reports, not the requested one,
    // becomes the reference currency.
    final var response = this.fetchConversionRates(true);
    m_refCurrency = response.base;
    m_convRates = response.rates;
  }

  @Override
  public boolean isImmutable() {
    return m_immutable;
  }

  @Override
  public Set<Currency> getKnownCurrencies() {
    // The view wraps the key set of the map current at call time, so after a later update() it
    // keeps showing the older keys.
    return Collections.unmodifiableSet(m_convRates.keySet());
  }

  @Override
  public Currency getReferenceCurrency() {
    return m_refCurrency;
  }

  @Override
  public Decimal64 getConversionRate(Currency currency, LocalDate date) {
    // Currencies absent from the current map yield Decimal64.NaN instead of null.
    return m_convRates.getOrDefault(currency, Decimal64.NaN);
  }

  /**
   * Never consults the cache first, but still falls back to it when the fetch fails and rewrites
   * it when the fetch succeeds.
   */
  void update() throws DatabaseException {
    assert !this.isImmutable();

    final var response = this.fetchConversionRates(false);
    // The reference currency is fixed at construction, so a response with a different base is
    // rejected and the old rates stay in place.
    if (response.base != m_refCurrency) {
      throw new InvalidDataException("currency service returned wrong base currency");
    }
    m_convRates = response.rates; // atomic
  }

  private ILogger log() {
    return Logger.get(m_app, LOG_FACILITY.get());
  }

  private boolean pathEndsWithISODate(final String path) {
    int i = path.lastIndexOf('/');
    // Checks that the final slash is followed by exactly ten characters, then lets LocalDate.parse
    // decide whether they form an ISO date.
    if (i != -1 && path.length() - i == "/YYYY-MM-DD".length()) {
      try {
        LocalDate.parse(path.substring(i + 1));
        return true;
      } catch (DateTimeParseException e) {
        // ignore
      }
    }
    return false;
  }

  /**
   * useCache is true only from the constructor; for immutable providers a readable cache file then
   * skips the network entirely.
   */
  private Response fetchConversionRates(boolean useCache) throws DatabaseException {
    final String fullURI;
    {
      // Parameter values are appended without URL encoding; decodeQueryParams limits them to
      // currency codes and the access key as given.
      final var sb = new StringBuilder();
      sb.append(m_baseURI.toString());
      char sep = '?';
      for (final var kvp : m_params.entrySet()) {
        sb.append(sep);
        sb.append(kvp.getKey());
        sb.append('=');
        sb.append(kvp.getValue());
        sep = '&';
      }
      fullURI = sb.toString();
    }

    Path cacheFilePath = null;
    if (m_cacheDir != null) {
      // Note: 'md5FromBytes' simply means that a 16 octet value is produced.
      final var cacheKey = Digest.md5FromBytes(fullURI.getBytes(StandardCharsets.UTF_8));
      cacheFilePath = m_cacheDir.resolve(cacheKey.toBase32());
    }

    Response response = null;
    if (useCache) {
      response = this.readCache(cacheFilePath);
      // For mutable providers a cache hit is kept only as a fallback and the service is still
      // asked.
      if (response != null && this.isImmutable()) {
        return response;
      }
    }

    try {
      final var url = new URI(fullURI).parseServerAuthority().toURL();
      final var conn = url.openConnection();
      // shorter timeout when cached data is available as fallback
      final int timeout = response != null ? 5000 : 30000;
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
      // Only a fully decoded and validated response reaches writeCache, so a bad reply never
      // overwrites a good cache file.
      try (final var is = conn.getInputStream()) {
        final var fetched = this.decodeConversionRates(is);
        this.writeCache(cacheFilePath, fetched);
        return fetched;
      } catch (IOException | DatabaseException e) {
        if (response != null) {
          this.log().warn(e, "failed to fetch conversion rates from '%s', using cached data", m_baseURI);
          return response;
        }
        // Rethrown IOExceptions reach the handlers below, so an encoding error becomes
        // InvalidDataException and other I/O errors DataAccessException.
        throw e;
      }
    } catch (URISyntaxException | MalformedURLException e) {
      throw new InvalidDataException(e, "invalid request URL '%s'", fullURI);
    } catch (CharacterCodingException e) {
      throw new InvalidDataException(e, "invalid response encoding");
    } catch (IOException e) {
      throw new DataAccessException(e, "failed to read response for %s", fullURI);
    }
  }

  /**
   * Any read or decode failure is logged and treated like a missing file, so a corrupt cache never
   * blocks a fetch.
   */
  private Response readCache(final Path cacheFilePath) {
    if (cacheFilePath == null || !Files.exists(cacheFilePath)) {
      return null;
    }

    try (final var is = Files.newInputStream(cacheFilePath)) {
      return this.decodeConversionRates(is);
    } catch (IOException | DatabaseException e) {
      this.log().warn(e, "failed to load cached conversion rates from '%s'", cacheFilePath);
    }
    return null;
  }

  private void writeCache(final Path cacheFilePath, final Response r) {
    if (cacheFilePath == null || !r.isSuccess()) {
      return;
    }

    Path tmpPath = null;
    try {
      // The temporary file is created in the cache directory itself so the rename below normally
      // stays on one file system.
      tmpPath = Files.createTempFile(m_cacheDir, "", "");
      try (final var os = Files.newOutputStream(tmpPath, StandardOpenOption.WRITE)) {
        final var w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        final var jg = Json.createGenerator(w);
        // Only base, date and rates are written; decodeConversionRates accepts this because a
        // missing success key counts as success.
        jg.writeStartObject();
        jg.write("base", r.base.getCurrencyCode());
        jg.write("date", r.date.toString());
        jg.writeStartObject("rates");
        for (final var kvp : r.rates.entrySet()) {
          // Rates are written as exact decimals via BigDecimal so rereading gives the same values.
          jg.write(kvp.getKey().getCurrencyCode(), kvp.getValue().bigDecimalValue());
        }
        jg.writeEnd();
        jg.writeEnd();
        jg.flush();
      }
      try {
        try {
          // The atomic rename means readers see either the old file or the complete new one; if it
          // fails, for example because the target exists on some platforms, the target is deleted
          // and the rename retried.
          Files.move(tmpPath, cacheFilePath, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException e) {
          Files.deleteIfExists(cacheFilePath);
          Files.move(tmpPath, cacheFilePath, StandardCopyOption.ATOMIC_MOVE);
        }
      } catch (AtomicMoveNotSupportedException e) {
        // example: cross-file-system move
        Files.deleteIfExists(cacheFilePath);
        Files.move(tmpPath, cacheFilePath);
      }
    } catch (IOException e) {
      this.log().warn(e, "failed to write cached conversion rates to '%s'", cacheFilePath);
      // The temporary file is removed so failed writes do not leave files behind in the cache
      // directory.
      if (tmpPath != null) {
        try {
          Files.deleteIfExists(tmpPath);
        } catch (IOException e1) {
          this.log().warn(e1, "failed to delete temporary file '%s'", tmpPath);
        }
      }
    }
  }

  private Response decodeConversionRates(final InputStream is) throws IOException, DatabaseException {
    // A strict UTF-8 decoder makes bad bytes raise CharacterCodingException rather than turning
    // into replacement characters.
    final var decoder = StandardCharsets.UTF_8.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
    final var r = new BufferedReader(new InputStreamReader(is, decoder));

    try {
      final var resp = new Response();
      final var jp = Json.createParser(r);

      if (!jp.hasNext()) {
        throw new InvalidDataException("empty input");
      }
      if (jp.next() != Event.START_OBJECT) {
        throw new InvalidDataException("start of object expected");
      }

      Event evt;
      // Top-level keys may come in any order; a repeated key overwrites the earlier value, and
      // unknown keys are skipped with their whole value.
      while ((evt = jp.next()) != Event.END_OBJECT) {
        if (evt != Event.KEY_NAME) {
          throw new InvalidDataException("key name expected");
        }
        switch (jp.getString()) {
          case "success":
            resp.success = parseSuccess(jp);
            break;
          case "error":
            resp.error = parseError(jp);
            break;
          case "timestamp":
            resp.timestamp = parseTimestamp(jp);
            break;
          case "base":
            resp.base = parseBaseCurrency(jp);
            break;
          case "date":
            resp.date = parseDate(jp);
            break;
          case "rates":
            resp.rates = parseRates(jp);
            break;
          case "historical":
            resp.historical = parseHistorical(jp);
            break;
          default:
            skipValue(jp);
            break;
        }
      }

      // The input must be exactly one JSON object with nothing after it.
      if (jp.hasNext()) {
        throw new InvalidDataException("unexpected data following conversion rates");
      }

      // Success is checked before the other fields, so a service error is reported with its code
      // rather than as a missing field.
      if (!resp.isSuccess()) {
        final var error = resp.error;
        if (error == null) {
          throw new DataAccessException("%s failed without error information", m_baseURI);
        }
        throw new DataAccessException("%s failed with %s", m_baseURI, error);
      }
      if (resp.base == null) {
        throw new InvalidDataException("base currency missing");
      }
      if (resp.date == null) {
        throw new InvalidDataException("date missing");
      }
      if (resp.rates == null) {
        throw new InvalidDataException("conversion rates missing");
      }
      // A missing base-currency rate is added as 1, which mutates resp.rates; a present one must
      // equal 1, e.g. base EUR with "EUR": 2 is rejected.
      if (!resp.rates.computeIfAbsent(resp.base, k -> Decimal64.ONE).isEqual(Decimal64.ONE)) {
        throw new InvalidDataException("conversion rate of base currency must be 1.0");
      }

      return resp;
    } catch (NoSuchElementException e) {
      throw new InvalidDataException("unexpected end of JSON data");
    } catch (JsonParsingException e) {
      throw new InvalidDataException(e, "invalid JSON data");
    } catch (JsonException e) {
      // I/O errors wrapped by the JSON library are unwrapped so callers can treat them as I/O
      // failures and fall back to the cache.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new DataAccessException(e, "error reading JSON data");
    }
  }

  /**
   * Entries are split on '&' and trimmed; unknown keys, entries without '=' and invalid currencies
   * raise IllegalArgumentException, and a repeated key keeps its last value.
   */
  private static EnumMap<Param, String> decodeQueryParams(final String query) {
    final var p = new EnumMap<Param, String>(Param.class);
    for (final var entry : Strings.gSplit(query, '&')) {
      final var kvp = Strings.gTrim(entry);
      if (kvp.isEmpty()) {
        continue; // ignore empty entries (e.g., 'k1=v1&&k2=v2')
      }
      final int ieq = kvp.indexOf('=');
      if (ieq == -1) {
        throw new IllegalArgumentException("'=' missing");
      }
      // kvp is already trimmed, so trimming only the inner sides makes "base = EUR" give key
      // "base" and value "EUR".
      final var k = Strings.gTrimRight(kvp.substring(0, ieq));
      String v = Strings.gTrimLeft(kvp.substring(ieq + 1));
      Param pk;
      switch (k) {
        case "access_key":
          pk = Param.AccessKey;
          break;
        case "base":
          pk = Param.Base;
          try {
            v = egr.generic.Util.gGetCurrencyInstance(v).getCurrencyCode();
          } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid base currency: " + e.getMessage());
          }
          break;
        case "symbols":
          pk = Param.Symbols;
          // Rebuilds the list from normalised codes, so "USD,,GBP" becomes "USD,GBP" and an
          // all-empty list becomes an empty value.
          final var sb = new StringBuilder(v.length());
          for (final var csv : Strings.gSplit(v, ',')) {
            final var cv = Strings.gTrim(csv);
            if (cv.isEmpty()) {
              // ignore empty entries (e.g., 'USD,,GBP')
              continue;
            }
            try {
              v = egr.generic.Util.gGetCurrencyInstance(cv).getCurrencyCode();
            } catch (IllegalArgumentException e) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "invalid currency '%s': %s", cv, e.getMessage()));
            }
            if (sb.length() != 0) {
              sb.append(',');
            }
            sb.append(v);
          }
          v = sb.toString();
          break;
        default:
          throw new IllegalArgumentException("invalid key '" + k + "'");
      }
      p.put(pk, v);
    }
    return p;
  }

  private static Boolean parseSuccess(final JsonParser jp) throws InvalidDataException {
    switch (jp.next()) {
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      default:
        throw new InvalidDataException("boolean value expected after 'success' key");
    }
  }

  /**
   * Expects the parser just after the "error" key; other keys inside the error object are skipped.
   */
  private static Response.Error parseError(final JsonParser jp) throws InvalidDataException {
    if (jp.next() != Event.START_OBJECT) {
      throw new InvalidDataException("start of object expected after 'error' key");
    }
    int code = 0;
    String type = "";
    String info = "";
    Event evt;
    while ((evt = jp.next()) != Event.END_OBJECT) {
      if (evt != Event.KEY_NAME) {
        throw new InvalidDataException("key name expected");
      }
      switch (jp.getString()) {
        case "code":
          if (jp.next() == Event.VALUE_NUMBER && jp.isIntegralNumber()) {
            code = jp.getInt();
          } else {
            throw new InvalidDataException("integral number expected after (errror) 'code' key");
          }
          break;
        case "type":
          if (jp.next() == Event.VALUE_STRING) {
            type = jp.getString();
          } else {
            throw new InvalidDataException("string expected after (error) 'type' key");
          }
          break;
        case "info":
          if (jp.next() == Event.VALUE_STRING) {
            info = jp.getString();
          } else {
            throw new InvalidDataException("string expected after (error) 'info' key");
          }
          break;
        default:
          skipValue(jp);
          break;
      }
    }
    return new Response.Error(code, type, info);
  }

  private static Instant parseTimestamp(final JsonParser jp) throws InvalidDataException {
    if (jp.next() == Event.VALUE_NUMBER && jp.isIntegralNumber()) {
      // The timestamp is read as whole seconds since the Unix epoch.
      return Instant.ofEpochSecond(jp.getLong());
    }
    throw new InvalidDataException("integral number expected after 'timestamp' key");
  }

  private static Currency parseBaseCurrency(final JsonParser jp) throws InvalidDataException {
    if (jp.next() == Event.VALUE_STRING) {
      final String code = jp.getString();
      try {
        return egr.generic.Util.gGetCurrencyInstance(code);
      } catch (IllegalArgumentException e) {
        throw new InvalidDataException("invalid base currency value (%s)", code);
      }
    }
    throw new InvalidDataException("string value expected after 'base' key");
  }

  private static LocalDate parseDate(final JsonParser jp) throws InvalidDataException {
    if (jp.next() == Event.VALUE_STRING) {
      final String date = jp.getString();
      try {
        return LocalDate.parse(date);
      } catch (DateTimeParseException e) {
        throw new InvalidDataException("invalid ISO date (%s)", date);
      }
    }
    throw new InvalidDataException("string value expected after 'date' key");
  }

  /**
   * Each value is read as text and parsed into Decimal64, so decimal digits are kept without
   * passing through a binary double.
   */
  private static Map<Currency, Decimal64> parseRates(final JsonParser jp) throws InvalidDataException {
    final var m = new HashMap<Currency, Decimal64>();
    if (jp.next() != Event.START_OBJECT) {
      throw new InvalidDataException("start of object expected after 'rates' key");
    }
    Event evt;
    while ((evt = jp.next()) != Event.END_OBJECT) {
      if (evt != Event.KEY_NAME) {
        throw new InvalidDataException("key name (currency code) expected");
      }
      final var currencyCode = jp.getString();
      if (jp.next() != Event.VALUE_NUMBER) {
        throw new InvalidDataException("number value expected after currency key");
      }
      final var rate = jp.getString();
      try {
        final var currency = egr.generic.Util.gGetCurrencyInstance(currencyCode);
        final var crate = Decimal64.parse(rate).normalize(0);
        // Rates rejected by Util.isValidConversionRate go through the NumberFormatException
        // handler and raise InvalidDataException naming the rate.
        if (!Util.isValidConversionRate(crate)) {
          throw new NumberFormatException();
        }
        final var ovalue = m.putIfAbsent(currency, crate);
        if (ovalue != null) {
          throw new InvalidDataException("duplicate rates (%s and %s) for currency '%s'", ovalue, crate, currency);
        }
      } catch (NumberFormatException e) {
        throw new InvalidDataException("invalid conversion rate (%s) for currency '%s'", rate, currencyCode);
      } catch (IllegalArgumentException e) {
        // unknown/unsupported ISO 4217 code -> skip the entry
        if (!looksLikeISO4217Code(currencyCode)) {
          throw new InvalidDataException("invalid currency key (%s)", currencyCode);
        }
      }
    }
    return m;
  }

  private static Boolean parseHistorical(final JsonParser jp) throws InvalidDataException {
    switch (jp.next()) {
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      default:
        throw new InvalidDataException("boolean value expected after 'historical' key");
    }
  }

  /**
   * Expects the parser just after a key: a scalar ends the loop after one event, while for
   * {"a":[1,{}]} the depth runs 1, 1, 2, 1, 0 and the loop stops at the closing brace.
   */
  private static void skipValue(final JsonParser jp) {
    int nestingCounter = 0; // inside array/object
    Event evt;
    do {
      evt = jp.next();
      switch (evt) {
        case START_ARRAY:
        case START_OBJECT:
          nestingCounter++;
          break;
        case END_ARRAY:
        case END_OBJECT:
          nestingCounter--;
          break;
        default:
          break;
      }
    } while (nestingCounter != 0);
  }

  /**
   * True only for exactly three ASCII capitals, e.g. "XYZ" but not "Usd" or "EURO"; the code need
   * not exist.
   */
  private static boolean looksLikeISO4217Code(String cc) {
    return cc.length() == 3 && CType.isAsciiUpper(cc.charAt(0)) && CType.isAsciiUpper(cc.charAt(1)) && CType.isAsciiUpper(cc.charAt(2));
  }
}
