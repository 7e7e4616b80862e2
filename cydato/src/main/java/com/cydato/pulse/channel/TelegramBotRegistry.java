package com.cydato.pulse.channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge Pulse — Telegram Bot Registry.
 *
 * <p>Process-wide mapping from a bot's short ID (the leading digits of
 * its {@code botToken}) to the running {@link TelegramChannel} instance,
 * so that a webhook callback under
 * {@code /api/pulse/telegram-webhook/{botShortId}} can be routed to the
 * matching channel. Each bot has its own short ID.</p>
 */
public final class TelegramBotRegistry {

    private static final Logger log = LoggerFactory.getLogger(TelegramBotRegistry.class);

    /**
     * Created eagerly, so all callers share one registry for the life of the class loader.
     */
    private static final TelegramBotRegistry INSTANCE = new TelegramBotRegistry();

    /**
     * A short ID maps to at most one channel, and the latest registration wins.
     */
    private final Map<String, TelegramChannel> byShortId = new ConcurrentHashMap<>();

    /** Shared secret token used to authenticate Telegram webhook callbacks. */
    private volatile String webhookSecret;

    private TelegramBotRegistry() {
        // Singleton — never construct directly.
    }

    public static TelegramBotRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Extracts the short bot ID — the leading digits before the first
     * {@code :} in a Telegram bot token. Tokens look like
     * {@code 123456789:ABC...}; the short ID is {@code 123456789}.
     *
     * @return the short ID, or {@code null} if the token is malformed.
     */
    public static String shortIdOf(String botToken) {
        if (botToken == null) return null;
        int colon = botToken.indexOf(':');
        // Rejects tokens with no colon as well as tokens starting with ":", where the prefix would
        // be empty.
        if (colon <= 0) return null;
        String id = botToken.substring(0, colon);
        // Sanity check — Telegram IDs are decimal digits.
        for (int i = 0; i < id.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, so those pass this check too.
            if (!Character.isDigit(id.charAt(i))) return null;
        }
        return id;
    }

    /**
     * Registers a running channel. Replaces any prior registration
     * under the same short ID.
     */
    public void register(TelegramChannel channel) {
        Objects.requireNonNull(channel, "channel");
        String shortId = shortIdOf(channel.botToken());
        if (shortId == null) {
            log.warn("TelegramBotRegistry.register: bot token shape unrecognized; "
                    + "webhook callbacks for this bot won't route");
            return;
        }
        // A replaced channel is not stopped or closed here; the registry only forgets it.
        byShortId.put(shortId, channel);
        log.info("TelegramBotRegistry: bot {} registered "
                + "(callbacks will route to /api/pulse/telegram-webhook/{})", shortId, shortId);
    }

    /**
     * Looks up the channel for a given short bot ID. Returns
     * {@code null} when no matching channel is registered.
     */
    public TelegramChannel lookupByShortId(String shortId) {
        if (shortId == null) return null;
        return byShortId.get(shortId);
    }

    /** Removes the channel registered under the given short ID. */
    public void deregister(String shortId) {
        // A null or unknown ID is a no-op.
        if (shortId != null) byShortId.remove(shortId);
    }

    /** Sets the shared webhook secret token. */
    public void setWebhookSecret(String secret) {
        // The volatile field makes a new value visible to webhook threads immediately. null means
        // no secret is set.
        this.webhookSecret = secret;
    }

    /**
     * Returns the currently configured webhook secret, or {@code null}
     * if none is set.
     */
    public String webhookSecret() {
        return webhookSecret;
    }

    /**
     * The secret_token a bot's webhook callbacks must carry: the configured secret, or else one
     * derived from the bot token, so it stays the same across restarts and only a holder of the
     * token can know it.
     */
    public String webhookSecretFor(String botToken) {
        String s = webhookSecret;
        if (s != null && !s.isBlank()) return s;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(("telegram-webhook:" + botToken).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wipes all registrations and the webhook secret. */
    public void clear() {
        byShortId.clear();
        // After clear, lookups return null and webhookSecret() returns null until it is set again.
        webhookSecret = null;
    }
}
