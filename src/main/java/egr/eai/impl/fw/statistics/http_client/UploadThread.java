/*
 * Runs a background thread that takes encoded stats messages from a shared queue and POSTs each to
 * the configured server. The loop in run calls processMessage, which waits on the queue and asks
 * the client to flush its current message when the wait times out. After upload, expired or failed
 * messages are logged and dropped, while retryable ones are rewound and put back at the head of
 * the queue. Every unsuccessful upload is followed by a pause that also purges messages that
 * expire meanwhile. The thread ends once an interrupt arrives after the client has been disposed.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.eai.fw.ILogger;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDREncodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Thread that uploads messages enqueued by the HTTP client.
 */

final
class UploadThread extends Thread {

  /**
   * The queue is shared with the client, which fills it, while this thread is the one that drains
   * it.
   */
  UploadThread (HTTPClient httpClient, MessageQueue messageQueue) {
    super("http-stats-event-upload");
    m_httpClient = httpClient;
    m_queue      = messageQueue;
  }

  /**
   * Keeps uploading until processMessage returns false, and any unexpected throwable ends the
   * thread after an error log.
   */
  @Override
  public void run() {
    try {
      while (processMessage()) ;
    }
    catch (final Throwable cause) {
      log().err(cause, "HTTP stats event upload: upload thread terminated abnormally");
    }
  }

  // Private - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  private boolean processMessage() {
    // Returns false only when interrupted after the client was disposed, and an interrupt at any
    // other time is logged at debug level so the loop goes on.
    try {
      final HTTPMessage message = waitForMessage();
      if (message.isExpired()) {
        log().info("HTTP stats event upload: expired message discarded (size=%d, evcnt=%d)", message.size(), message.eventCount());
      }
      else {
        final UploadResult result = upload(message);
        if (result != UploadResult.Success) {
          // On retry the message is put back at the head of the queue.
          String discardReason = null;
          if (result == UploadResult.Retry) {
            // The message is rewound so the next attempt writes it from the start, and offerFirst
            // keeps its place ahead of newer messages. If the queue refuses it, the message is
            // dropped.
            if (!m_queue.offerFirst(message.rewind())) {
              discardReason = "upload failure and queue overflow";
            }
          }
          else {
            discardReason = "upload failure";
          }
          if (discardReason != null) {
            log().info("HTTP stats event upload: message discarded after %s (size=%d, evcnt=%d)", discardReason, message.size(), message.eventCount());
          }
          // Reached for both Retry and Failure, so every unsuccessful upload delays the next
          // attempt.
          waitAfterError();
        }
      }
    }
    catch (final InterruptedException cause) {
      if (m_httpClient.isDisposed()) {
        return false;
      }
      log().debug(cause);
    }
    return true;
  }

  private HTTPMessage waitForMessage() throws InterruptedException {
    for (;;) {
      // The poll timeout comes from the client's current-message delay, so a timed-out poll is the
      // signal to check whether the partly filled current message should be enqueued.
      final HTTPMessage message = m_queue.poll(m_httpClient.getCurrentMessageEnqueueDelay());
      if (message != null) {
        return message;
      }
      try {
        m_httpClient.enqueueCurrentMessageIfOld();
      }
      catch (final GDREncodingException cause) {
        // An encoding failure is only logged and the loop keeps polling.
        log().debug(cause);
      }
    }
  }

  /**
   * Pauses for the configured error retry delay, discarding expired messages from the queue meanwhile.
   *
   * - desired resume time: (now + errorRetryDelay)
   * - discard expired messages from the queue
   * - if no message is left, sleep until (desired resume time) or for (max message age), whichever is less;
   *   otherwise sleep until (desired resume time) or (expiration time of the head message), whichever is earlier
   * - start over until the desired resume time has been reached
   */

  private void waitAfterError() throws InterruptedException {
    final Options opts = m_httpClient.getOptions();
    final Instant desiredResume = Instant.now().plus(opts.errorRetryDelay);
    log().info("HTTP stats event upload: pausing until %s after upload failure", desiredResume);
    for (;;) {
      // Removes every expired message, logging each, and returns the message left at the head or
      // null if the queue is empty.
      final HTTPMessage current = m_queue.drain(HTTPMessage::isExpired, (final HTTPMessage expired) -> {
        log().info("HTTP stats event upload: expired message discarded while paused after error (size=%d, evcnt=%d)", expired.size(), expired.eventCount());
      });
      Instant now = Instant.now();
      if (current == null) {
        // For example, with an empty queue, a 5-minute maxMessageAge and 30 s left until
        // desiredResume, this sleeps 30 s.
        final Duration min = Util.gMin(opts.maxMessageAge, Duration.between(now, desiredResume));
        Util.gSleep(min);
      }
      else {
        final Instant min = Util.gMin(current.getExpirationTime(), desiredResume);
        // For example, with a 30 s retry delay and a head message expiring in 10 s, this sleeps 10
        // s, and the next pass drains that message and sleeps the remaining 20 s or less.
        Util.gSleep(Duration.between(now, min));
      }
      now = Instant.now();
      if (now.isBefore(desiredResume)) {
        // The desired resume time has not been reached yet.
      }
      else {
        // We've reached the minimum time we wanted to wait.
        break;
      }
    }
  }

  private UploadResult upload(final HTTPMessage message) {
    final Options opts = message.getOptions();
    final HttpURLConnection connection;
    try {
      // A URL that does not give an HTTP connection, or a failure to open it, counts as retryable.
      if ((connection = openConnection(opts)) == null) {
        return UploadResult.Retry;
      }
      connection.setAllowUserInteraction(false);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setConnectTimeout(60_000);
      connection.setReadTimeout(60_000);
      // Fixed-length streaming requires message.write to produce exactly message.size() bytes.
      connection.setFixedLengthStreamingMode(message.size());
      // With redirects off, a 3xx response lands in the default branch and counts as a Failure.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", opts.encoding.getContentType());
      final Compression compression = opts.compression;
      if (compression != Compression.None) {
        connection.setRequestProperty("Content-Encoding", compression.getContentCoding());
      }
      for (final Map.Entry<String, String> entry : opts.requestProperties.entrySet()) {
        connection.addRequestProperty(entry.getKey(), entry.getValue());
      }
      connection.connect();
    }
    catch (final IOException cause) {
      log().err(cause, "HTTP stats event upload: connecting to %s failed", opts.serverURL);
      return UploadResult.Retry;
    }
    try (final OutputStream outputStream = connection.getOutputStream()) {
      message.write(outputStream);
    }
    catch (final IOException cause) {
      log().err(cause, "HTTP stats event upload: writing to %s failed", opts.serverURL);
      // A message that was partly written is reported as Retry, otherwise as Failure.
      return UploadResult.error(message.isPartiallyWritten());
    }
    try {
      final int responseCode = connection.getResponseCode();
      final UploadResult result;
      switch (responseCode) {
      default:
        if (responseCode < 0) {
          // We received an invalid response.
          log().err("HTTP stats event upload: invalid server response");
        }
        else {
          log().err("HTTP stats event upload: server response: %d %s", responseCode, Strings.gEnsureNonNull(connection.getResponseMessage()));
        }
        // Only 404, 408 and 503 are treated as retryable, and every other unexpected or negative
        // code is a Failure.
        result = UploadResult.error(responseCode == HttpURLConnection.HTTP_NOT_FOUND
            || responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
            || responseCode == HttpURLConnection.HTTP_UNAVAILABLE);
        break;
      // 201 and 205 are logged as unexpected but still count as Success.
      case HttpURLConnection.HTTP_CREATED:
      case HttpURLConnection.HTTP_RESET:
        log().warn("HTTP stats event upload: unexpected server response: %d %s", responseCode, Strings.gEnsureNonNull(connection.getResponseMessage()));
        // And fall through.
      case HttpURLConnection.HTTP_OK:
      case HttpURLConnection.HTTP_ACCEPTED:
      case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
      case HttpURLConnection.HTTP_NO_CONTENT:
        result = UploadResult.Success;
        break;
      }
      try (final InputStream messageBodyInputStream = getMessageBodyInputStream(connection, responseCode)) {
        // The body is read to its end and discarded, so a failure here is only logged and does not
        // change the result.
        if (messageBodyInputStream != null && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
          byte [] buffer = new byte[64];
          for (int bytesRead; (bytesRead = messageBodyInputStream.read(buffer)) >= 0;) {
            // The buffer doubles each time a read fills it, going 64, 128 and so on up to 4096,
            // where a full read no longer grows it.
            if (bytesRead == buffer.length && bytesRead != 4096) {
              buffer = new byte[bytesRead * 2];
            }
          }
        }
      }
      catch (final IOException cause) {
        log().err(cause, "HTTP stats event upload: reading response body from %s failed", opts.serverURL);
      }
      return result;
    }
    catch (final IOException cause) {
      log().err(cause, "HTTP stats event upload: reading response headers from %s failed", opts.serverURL);
      // Missing or unreadable response headers count as a Failure, not a retry.
      return UploadResult.Failure;
    }
  }

  private HttpURLConnection openConnection(final Options opts) {
    try {
      final URLConnection connection = opts.serverURL.openConnection();
      if (!(connection instanceof HttpURLConnection)) {
        log().debug("HTTP stats event upload: expected connection of type %s, got %s", HttpURLConnection.class, connection.getClass());
        return null;
      }
      // With certificate validation turned off, HTTPS connections get the socket factory from
      // InsecureSSL.
      if (!opts.certificateValidation && connection instanceof HttpsURLConnection) {
        final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
        sslConnection.setSSLSocketFactory(InsecureSSL.getSocketFactory());
      }
      return (HttpURLConnection) connection;
    }
    catch (final IOException cause) {
      log().err(cause, "HTTP stats event upload: failed to acquire connection to %s", opts.serverURL);
      return null;
    }
  }

  private InputStream getMessageBodyInputStream(final HttpURLConnection connection, int responseCode) throws IOException {
    // For codes of 400 and above the error stream is used, and it may be null, which the caller
    // checks.
    return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
  }

  private ILogger log() {
    return m_httpClient.log();
  }

  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  static
  enum UploadResult {

    Success,
    Retry,
    Failure;

    static
    UploadResult error(final boolean retry) {
      return retry ? Retry : Failure;
    }

  }

  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  private final HTTPClient m_httpClient;
  private final MessageQueue m_queue;

}
