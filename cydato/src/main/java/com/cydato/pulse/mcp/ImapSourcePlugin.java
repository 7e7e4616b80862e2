/*
 * Runs an `ImapPoller` as an event source that publishes incoming mail on a topic of the shared
 * `PulseEventBus`; it offers no callable tools. The event bus must be injected through
 * `setEventBus` before `initialize`, which parses and checks the mailbox settings, applies
 * defaults, then builds and starts the poller. Connection status comes from a volatile flag
 * combined with the poller's own running state, and `shutdown` closes the poller and resets that
 * flag.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.agent.builtin.ImapPoller;
import com.cydato.pulse.event.PulseEventBus;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link McpPlugin} that starts an embedded IMAP poller as an event
 * source. Configure once per mailbox; each new message is published as
 * an event on the configured topic.
 *
 * No JavaMail dependency — polling is done by {@link ImapPoller}.
 */
public final class ImapSourcePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ImapSourcePlugin.class);

    /**
     * Handed to the poller at construction; replacing it afterwards does not affect a poller that
     * is already running.
     */
    private PulseEventBus eventBus;
    private ImapPoller poller;
    /**
     * Volatile because `isConnected` may be called from threads other than the one that ran
     * `initialize` or `shutdown`.
     */
    private volatile boolean connected;

    /** Wired by the plugin factory; must be set before {@link #initialize}. */
    public void setEventBus(PulseEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override public String pluginId() { return "imap-source"; }
    @Override public String displayName() { return "IMAP (email source)"; }
    @Override public String description() {
        return "Polls an IMAP mailbox at a fixed interval and publishes each new "
                + "message as an event. Works with Gmail, Outlook / Office 365, "
                + "Fastmail, iCloud, and any RFC-3501 server. Pure-Java — no "
                + "JavaMail dependency. Point `topic` at an existing agent's "
                + "inputTopic to make incoming email drive your pipeline.";
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("host", "IMAP host",
                        "imap.gmail.com / outlook.office365.com / imap.fastmail.com",
                        "https://en.wikipedia.org/wiki/Comparison_of_mail_servers"),
                ConfigField.text("port", "IMAP port",
                        "993 (TLS, default) or 143 (plain)",
                        "https://en.wikipedia.org/wiki/Internet_Message_Access_Protocol"),
                ConfigField.text("username", "IMAP username",
                        "usually the mailbox address",
                        "https://en.wikipedia.org/wiki/Internet_Message_Access_Protocol"),
                ConfigField.password("password", "IMAP password / app password",
                        "https://support.google.com/accounts/answer/185833"),
                ConfigField.text("topic", "Target topic",
                        "Topic to publish incoming emails on (e.g. 'email-respond')"),
                ConfigField.text("pollIntervalSeconds", "Poll interval (seconds)",
                        "30 (default) — how often to check the mailbox"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Checked before any config is read, so a missing bus fails fast regardless of the other
        // settings.
        if (eventBus == null) {
            throw new IllegalStateException(
                    "ImapSourcePlugin needs a PulseEventBus (wired by the "
                            + "factory). If you see this from a test, call "
                            + "setEventBus() before initialize().");
        }
        String host = trim(config.get("host"));
        String portStr = trim(config.get("port"));
        // A blank port means 993. Non-numeric text throws NumberFormatException out of
        // `initialize`, before the required-field checks below run.
        int port = portStr.isEmpty() ? 993 : Integer.parseInt(portStr);
        String username = trim(config.get("username"));
        // Unlike the other fields, the password is not trimmed, so surrounding spaces are kept and
        // only an absent or empty value is rejected.
        String password = config.getOrDefault("password", "");
        String topic = trim(config.get("topic"));
        String intervalStr = trim(config.get("pollIntervalSeconds"));
        // A blank interval means 30 seconds. The value gets no range check here, and non-numeric
        // text throws like the port does.
        int interval = intervalStr.isEmpty() ? 30 : Integer.parseInt(intervalStr);

        if (host.isEmpty()) throw new IllegalArgumentException("host is required");
        if (username.isEmpty()) throw new IllegalArgumentException("username is required");
        if (password.isEmpty()) throw new IllegalArgumentException("password is required");

        // A blank topic falls back to `"pulse.email.incoming"`; the log line below repeats the
        // same fallback so it reports the topic actually used.
        poller = new ImapPoller(host, port, username, password, interval,
                topic.isEmpty() ? "pulse.email.incoming" : topic,
                eventBus);
        poller.start();
        // Set only after `start` returns, so a failed start leaves the plugin reported as not
        // connected.
        connected = true;
        log.info("IMAP source plugin initialised — polling {}@{}:{} every {}s → topic '{}'",
                username, host, port, interval,
                topic.isEmpty() ? "pulse.email.incoming" : topic);
    }

    /**
     * All three must hold, so a poller that stops on its own makes the plugin report disconnected
     * even though `connected` is still true.
     */
    @Override public boolean isConnected() { return connected && poller != null && poller.isRunning(); }

    /**
     * Returns no tools because the plugin only pushes events onto the bus.
     */
    @Override public List<McpTool> getTools() { return List.of(); }

    @Override
    public void shutdown() {
        if (poller != null) {
            // Close errors are logged and swallowed, and the poller is still nulled afterwards, so
            // `shutdown` always completes and can safely be called again.
            try { poller.close(); } catch (Exception e) {
                log.warn("Error stopping IMAP poller: {}", e.getMessage());
            }
            poller = null;
        }
        connected = false;
    }

    /**
     * Maps a missing key to an empty string, so the emptiness checks in `initialize` cover absent
     * and blank values alike.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }
}
