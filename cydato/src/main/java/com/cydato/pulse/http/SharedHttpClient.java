package com.cydato.pulse.http;

import com.cydato.pulse.mcp.PulsePluginDefaults;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Process-wide {@link HttpClient} singleton, so outbound HTTP call sites
 * share a single connection pool.
 *
 * <p>{@link #applyPoolDefaults()} sets JDK HttpClient system properties on
 * first call, and {@link #MAX_TOTAL_CONNECTIONS} / {@link #MAX_CONNECTIONS_PER_ROUTE}
 * are the values it uses.</p>
 */
public final class SharedHttpClient {

    /** Value for {@code jdk.httpclient.connectionPoolSize}. */
    public static final int MAX_TOTAL_CONNECTIONS = 256;

    /** Value for {@code jdk.httpclient.maxstreams}. */
    public static final int MAX_CONNECTIONS_PER_ROUTE = 32;

    private static volatile HttpClient instance;

    private SharedHttpClient() {
        // utility
    }

    /**
     * Returns the lazily-initialised shared client. First call applies the
     * connection-pool system properties before building the client.
     */
    public static HttpClient get() {
        // The fast path needs no lock; the field is volatile so other threads never see a
        // half-built client.
        HttpClient local = instance;
        if (local != null) return local;
        synchronized (SharedHttpClient.class) {
            // Re-checks under the lock so that racing first calls build only one client.
            if (instance != null) return instance;
            // Runs once, before the first build, so the pool properties are in place when the
            // client is created.
            applyPoolDefaults();
            // The connect timeout is read once here; later changes to the plugin defaults do not
            // affect this client.
            instance = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(PulsePluginDefaults.connectTimeoutMs()))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            return instance;
        }
    }

    /** Test hook — clears the singleton so a fresh client can be built. */
    static synchronized void resetForTests() {
        // Shares the class lock with get(). The system properties stay set, so the next build
        // reuses them.
        instance = null;
    }

    /** Alias for {@link #get()}. */
    public static HttpClient instance() {
        return get();
    }

    /** Documentation accessor — the underlying JDK pool size we configured. */
    public static int poolSize() {
        return MAX_TOTAL_CONNECTIONS;
    }

    /** Documentation accessor — per-route concurrency cap. */
    public static int perRouteCap() {
        return MAX_CONNECTIONS_PER_ROUTE;
    }

    /**
     * Sets the JDK HttpClient pool properties; a property that is already
     * set is left untouched.
     */
    private static void applyPoolDefaults() {
        // A value already set, for example via -D on the command line, wins over these defaults.
        if (System.getProperty("jdk.httpclient.connectionPoolSize") == null) {
            System.setProperty("jdk.httpclient.connectionPoolSize",
                    Integer.toString(MAX_TOTAL_CONNECTIONS));
        }
        if (System.getProperty("jdk.httpclient.maxstreams") == null) {
            System.setProperty("jdk.httpclient.maxstreams",
                    Integer.toString(MAX_CONNECTIONS_PER_ROUTE));
        }
    }
}
