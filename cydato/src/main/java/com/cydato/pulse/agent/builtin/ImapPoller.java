package com.cydato.pulse.agent.builtin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background IMAP poller that fetches unseen emails using raw Java SSLSocket sockets.
 *
 * <p>Connects to the configured IMAP server over SSL/TLS, searches for UNSEEN messages, fetches
 * headers and body, marks them as read, and publishes each email as a JSON event to the configured
 * topic on the event bus.
 *
 * <p>The protocol implementation uses basic IMAP commands: LOGIN, SELECT, SEARCH, FETCH, STORE
 * (+FLAGS \Seen), LOGOUT. No external IMAP library is used - everything is implemented with a raw
 * {@link SSLSocket} and {@link BufferedReader}/{@link BufferedWriter} for line-oriented IMAP
 * communication.
 *
 * <p>Each email is published as a JSON string with fields: from, to, subject, date, body.
 */
public final class ImapPoller implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(ImapPoller.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Default topic for incoming email events. */
  public static final String DEFAULT_EMAIL_TOPIC = "pulse.email.incoming";

  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final int pollIntervalSeconds;
  private final String emailTopic;
  private final PulseEventBus eventBus;

  private final AtomicBoolean running = new AtomicBoolean(false);
  private volatile Thread pollerThread;

  /**
   * Creates an ImapPoller from the given Pulse configuration.
   *
   * @param config the Pulse config containing IMAP settings
   * @param eventBus the event bus to publish emails to
   */
  public ImapPoller(PulseConfig config, PulseEventBus eventBus) {
    this.host = config.getImapHost();
    this.port = config.getImapPort();
    this.username = config.getImapUsername();
    this.password = config.getImapPassword();
    this.pollIntervalSeconds = config.getImapPollIntervalSeconds();
    String configured = config.getImapTopic();
    // A blank or null topic falls back to DEFAULT_EMAIL_TOPIC; otherwise surrounding whitespace is
    // trimmed. For example, " t " becomes "t".
    this.emailTopic =
        configured != null && !configured.isBlank() ? configured.trim() : DEFAULT_EMAIL_TOPIC;
    this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
  }

  /**
   * Constructs an ImapPoller with explicit parameters.
   *
   * @param host IMAP server hostname
   * @param port IMAP server port
   * @param username IMAP username
   * @param password IMAP password
   * @param pollIntervalSeconds seconds between poll cycles
   * @param eventBus the event bus to publish emails to
   */
  public ImapPoller(
      String host,
      int port,
      String username,
      String password,
      int pollIntervalSeconds,
      PulseEventBus eventBus) {
    this(host, port, username, password, pollIntervalSeconds, DEFAULT_EMAIL_TOPIC, eventBus);
  }

  /**
   * Constructs an ImapPoller with explicit parameters including the email topic.
   *
   * @param host IMAP server hostname
   * @param port IMAP server port
   * @param username IMAP username
   * @param password IMAP password
   * @param pollIntervalSeconds seconds between poll cycles
   * @param emailTopic topic for published email events
   * @param eventBus the event bus to publish emails to
   */
  public ImapPoller(
      String host,
      int port,
      String username,
      String password,
      int pollIntervalSeconds,
      String emailTopic,
      PulseEventBus eventBus) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.pollIntervalSeconds = pollIntervalSeconds;
    this.emailTopic =
        emailTopic != null && !emailTopic.isBlank() ? emailTopic.trim() : DEFAULT_EMAIL_TOPIC;
    this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
  }

  /** Starts the IMAP poller as a virtual thread. Idempotent - safe to call multiple times. */
  public void start() {
    // The compare-and-set lets only one caller start a thread; later calls only log a warning.
    if (!running.compareAndSet(false, true)) {
      log.warn("ImapPoller is already running");
      return;
    }
    pollerThread = Thread.ofVirtual().name("imap-poller").start(this::pollLoop);
    log.info(
        "ImapPoller started: {}:{} as {} (poll every {}s)",
        host,
        port,
        username,
        pollIntervalSeconds);
  }

  /** Stops the IMAP poller gracefully. */
  @Override
  public void close() {
    if (!running.compareAndSet(true, false)) {
      return;
    }
    Thread t = pollerThread;
    if (t != null) {
      // The interrupt ends the sleep between cycles. The join waits at most 5 s, so close()
      // returns even if a socket read is still blocked.
      t.interrupt();
      try {
        t.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    log.info("ImapPoller stopped");
  }

  /**
   * Returns whether the poller is currently running.
   *
   * @return true after {@link #start()} and before {@link #close()}
   */
  public boolean isRunning() {
    return running.get();
  }

  // --- Poll loop ---

  private void pollLoop() {
    while (running.get()) {
      try {
        pollOnce();
      } catch (Exception e) {
        // Once close() has cleared the flag, failures caused by shutdown are not logged as errors.
        if (running.get()) {
          log.error(
              "IMAP poll failed (will retry in {}s): {}",
              pollIntervalSeconds,
              e.getMessage(),
              e);
        }
      }
      try {
        // The multiply is done in long, so large intervals cannot overflow int milliseconds. For
        // example, 3,000,000 s gives 3,000,000,000 ms. A value of 0 polls back to back.
        Thread.sleep(pollIntervalSeconds * 1000L);
      } catch (InterruptedException e) {
        // Restore the interrupt flag and leave the loop; the flag alone would not stop a sleeping
        // thread.
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  /**
   * Performs a single IMAP poll cycle: connect, login, select INBOX, search UNSEEN, fetch each,
   * publish, mark as read, logout.
   */
  private void pollOnce() throws IOException {
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
      // Verify that the server certificate matches the host name
      SSLParameters sslParams = socket.getSSLParameters();
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(sslParams);
      // Every blocking read gives up after 30 s with an exception that pollLoop logs, then it
      // retries next cycle.
      socket.setSoTimeout(30000);
      // The handshake runs before the reader and writer are built, so TLS or host-name failures
      // surface here as IOException.
      socket.startHandshake();

      var reader =
          new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      var writer =
          new BufferedWriter(
              new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

      // Read greeting
      String greeting = readLine(reader);
      if (greeting == null || !greeting.startsWith("* OK")) {
        log.warn("Unexpected IMAP greeting: {}", greeting);
        return;
      }

      // LOGIN
      String loginResp =
          sendCommand(reader, writer, "A001", "LOGIN " + quoteImap(username) + " " + quoteImap(password));
      if (!loginResp.contains("A001 OK")) {
        log.error("IMAP LOGIN failed for user {}", username);
        return;
      }

      // SELECT INBOX
      String selectResp = sendCommand(reader, writer, "A002", "SELECT INBOX");
      if (!selectResp.contains("A002 OK")) {
        log.warn("IMAP SELECT INBOX failed: {}", selectResp);
        // Try to log out gracefully
        sendCommand(reader, writer, "A006", "LOGOUT");
        return;
      }

      // SEARCH UNSEEN
      String searchResp = sendCommand(reader, writer, "A003", "SEARCH UNSEEN");
      // SEARCH returns sequence numbers, which are only meaningful inside this selected session.
      // That is why FETCH and STORE run on the same connection.
      List<String> unseenIds = parseSearchResponse(searchResp);
      if (unseenIds.isEmpty()) {
        log.debug("No unseen emails found");
        sendCommand(reader, writer, "A006", "LOGOUT");
        return;
      }
      log.info("Found {} unseen email(s)", unseenIds.size());

      // Tags must be unique within the session. With two messages that both parse, the tags are
      // F100, S101, F102, S103.
      int tagCounter = 100;
      for (String msgId : unseenIds) {
        if (!running.get()) break;

        // FETCH headers and body
        String fetchTag = "F" + (tagCounter++);
        String fetchResp =
            sendCommand(
                reader,
                writer,
                fetchTag,
                "FETCH " + msgId + " (BODY.PEEK[HEADER.FIELDS (FROM TO SUBJECT DATE)] BODY.PEEK[TEXT])");

        Map<String, String> email = parseFetchResponse(fetchResp);
        // A message that parses to nothing, or whose publish fails, is not flagged \Seen, so it is
        // found again on the next poll.
        if (!email.isEmpty() && publishEmail(email)) {
          // Mark as read
          String storeTag = "S" + (tagCounter++);
          sendCommand(reader, writer, storeTag, "STORE " + msgId + " +FLAGS (\\Seen)");
        }
      }

      // LOGOUT
      sendCommand(reader, writer, "A006", "LOGOUT");
    }
  }

  // --- IMAP protocol helpers ---

  /**
   * Sends an IMAP command and reads the response lines until we see the tagged final response.
   *
   * @param reader the socket reader
   * @param writer the socket writer
   * @param tag the IMAP tag (e.g., "A001")
   * @param command the IMAP command (without the tag)
   * @return all response lines concatenated
   */
  private String sendCommand(
      BufferedReader reader, BufferedWriter writer, String tag, String command) throws IOException {
    String fullCommand = tag + " " + command;
    writer.write(fullCommand + "\r\n");
    writer.flush();

    StringBuilder response = new StringBuilder();
    String line;
    // This reads until the line that starts with this tag plus a space. On EOF it returns whatever
    // arrived, so callers check for "<tag> OK" in the text rather than trusting the return.
    while ((line = readLine(reader)) != null) {
      response.append(line).append("\n");
      // Check if this line is the tagged final response
      if (line.startsWith(tag + " ")) {
        break;
      }
    }

    return response.toString();
  }

  /**
   * Reads a single line from the IMAP server, logging it at TRACE level.
   *
   * @param reader the socket reader
   * @return the line, or null on EOF
   */
  private String readLine(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    if (line != null) {
      log.trace("IMAP <<< {}", line);
    }
    return line;
  }

  /**
   * Quotes a string for IMAP (escape backslashes and double quotes).
   *
   * @param value the raw string
   * @return the quoted string suitable for IMAP commands
   */
  private String quoteImap(String value) {
    // A null becomes an empty quoted string. For example, a"b\c becomes "a\"b\\c". Backslashes are
    // escaped first so the added escapes are not doubled.
    if (value == null) return "\"\"";
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Parses an IMAP SEARCH response extracting message sequence numbers.
   *
   * @param response the raw IMAP response lines
   * @return list of message ID strings (e.g., ["1", "2", "3"])
   */
  private List<String> parseSearchResponse(String response) {
    List<String> ids = new ArrayList<>();
    for (String line : response.split("\n")) {
      line = line.strip();
      if (line.startsWith("* SEARCH")) {
        // Parse: "* SEARCH 1 2 3 ..."
        String idsStr = line.substring("* SEARCH".length()).strip();
        if (!idsStr.isEmpty()) {
          for (String id : idsStr.split("\\s+")) {
            String trimmed = id.strip();
            if (!trimmed.isEmpty()) {
              ids.add(trimmed);
            }
          }
        }
      }
    }
    return ids;
  }

  /**
   * Parses an IMAP FETCH response for headers and body, returning an email map with keys: from, to,
   * subject, date, body.
   *
   * <p>The FETCH response returns multiple data items in one response (headers and text). We parse
   * them by looking for section markers like "HEADER.FIELDS" and "TEXT".
   */
  private Map<String, String> parseFetchResponse(String response) {
    Map<String, String> email = new LinkedHashMap<>();
    String from = "";
    String to = "";
    String subject = "";
    String date = "";
    StringBuilder body = new StringBuilder();
    boolean inHeaders = false;
    boolean inBody = false;

    String[] lines = response.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String trimmed = line.strip();

      // Start of headers section
      if (trimmed.contains("BODY[HEADER.FIELDS")) {
        inHeaders = true;
        inBody = false;
        continue;
      }
      // Start of body section
      if (trimmed.contains("BODY[TEXT]")) {
        inHeaders = false;
        inBody = true;
        continue;
      }
      // End of this FETCH response data item
      if (i == lines.length - 1 && trimmed.startsWith("F") && trimmed.contains(" OK ")) {
        break;
      }

      if (inHeaders) {
        if (trimmed.isEmpty() || trimmed.equals(")")) {
          inHeaders = false;
          continue;
        }
        String upper = trimmed.toUpperCase(Locale.ROOT);
        if (upper.startsWith("FROM:")) {
          // Each offset equals its prefix length: FROM: 5, TO: 3, SUBJECT: 8, DATE: 5. Matching
          // uses the upper-cased copy, so "subject:" is accepted too.
          from = trimmed.substring(5).strip();
        } else if (upper.startsWith("TO:")) {
          to = trimmed.substring(3).strip();
        } else if (upper.startsWith("SUBJECT:")) {
          subject = trimmed.substring(8).strip();
        } else if (upper.startsWith("DATE:")) {
          date = trimmed.substring(5).strip();
        }
      }

      if (inBody) {
        if (trimmed.equals(")")
            || (i == lines.length - 1 && trimmed.startsWith("S") && trimmed.contains(" OK "))) {
          inBody = false;
          continue;
        }
        if (body.length() > 0) body.append("\n");
        // The raw line is appended, not the stripped one, so body indentation is kept. Only the
        // joined result is stripped at the end.
        body.append(line);
      }
    }

    // A response with no sender, subject or body counts as no message, and the caller then skips
    // publish and STORE.
    if (from.isEmpty() && subject.isEmpty() && body.isEmpty()) {
      return Map.of();
    }

    email.put("from", from);
    email.put("to", to);
    email.put("subject", subject);
    email.put("date", date);
    email.put("body", body.toString().strip());
    return email;
  }

  /**
   * Publishes an email map as a JSON event to the configured topic, keyed by "email:" plus the
   * sender, and returns whether the publish succeeded.
   */
  private boolean publishEmail(Map<String, String> email) {
    try {
      String value = MAPPER.writeValueAsString(email);
      // The record key groups events by sender; the value is the five-field JSON object.
      String key = "email:" + email.getOrDefault("from", "unknown");
      eventBus.publish(emailTopic, key, value);
      log.info(
          "Published email from '{}' subject '{}'",
          email.getOrDefault("from", "?"),
          email.getOrDefault("subject", "?"));
      return true;
    } catch (Exception e) {
      // Publish failures are logged and reported, so the caller skips the STORE step.
      log.error("Failed to publish email event: {}", e.getMessage(), e);
      return false;
    }
  }
}
