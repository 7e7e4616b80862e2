package com.cydato.pulse.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads configuration from classpath defaults, optional external pulse-config.yaml, and
 * system property {@code -Dpulse.port=9090} / {@code PULSE_HOME} for where the database and config resolve.
 */
public class PulseConfig {

    private static final Logger log = LoggerFactory.getLogger(PulseConfig.class);

    private int serverPort = 9090;
    private String serverHost = "127.0.0.1";
    private String serverPublicUrl = "";
    private boolean tlsEnabled = false;
    private String tlsCertPath = "";
    private String tlsKeyPath = "";
    private String tlsKeystorePath = "";
    private String tlsKeystorePassword = "";
    private String profile = "default";
    private String databasePath = "pulse-data/pulse";
    /** PVSC VRF secret key location. */
    private String vrfKeyPath = "";
    private int accessTokenExpiryMinutes = 15;
    private int refreshTokenExpiryDays = 7;
    private String llmProvider = "echo";
    private String llmModel = "";
    private String llmApiKey = "";
    private boolean notificationsEnabled = false;
    private boolean autoDeployBuiltins = true;
    // When true, sink builtins run through the new runtime path; when false the
    // legacy inline implementation runs. Defaults to true.
    private boolean componentsSinkNewRuntime = true;
    // Same semantic as componentsSinkNewRuntime, but for SOURCE builtins.
    // Defaults to false: the legacy inline implementation still wins.
    private boolean componentsSourceNewRuntime = false;
    private String systemPrompt = "You are a helpful AI assistant for StreamFlow Pulse.";
    // SMTP defaults
    private String smtpHost = "";
    private int smtpPort = 587;
    private String smtpUser = "";
    private String smtpPassword = "";
    private String smtpFrom = "";
    // Telegram defaults
    private String telegramBotToken = "";
    // Webhook default
    private String webhookUrl = "";

    // IMAP email trigger settings (background inbox polling).
    private String imapHost = "";
    private int imapPort = 993;
    private String imapUsername = "";
    private String imapPassword = "";
    private int imapPollIntervalSeconds = 60;
    /** When non-empty, incoming messages are published as context events on this topic (email ingestion). */
    private String imapTopic = "";

    // Ollama embedding provider settings.
    private String ollamaBaseUrl = "http://localhost:11434";
    private String ollamaEmbeddingModel = "gemma4";
    private int ollamaEmbeddingDimensions = 256;

    // Uploads.
    private String uploadsDir = "data/uploads";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private long uploadsMaxBytes = 50L * 1024L * 1024L; // 50 MiB default

    // User-template workspace dir. Empty string falls back to
    // <parent-of-databasePath>/user-templates (see resolveUserTemplatesDir).
    private String userTemplatesDir = "";

    // Periodic file backup. Enabled by default; cadence and retention are
    // tunable via the `backup` section in pulse-config.yaml.
    private int backupIntervalHours = 24;
    private int backupRetainCount = 7;
    private boolean backupEnabled = true;

    // Update detection
    private boolean updateCheckEnabled = true;
    private int updateCheckIntervalHours = 24;
    /**
     * The update feed URL — what Pulse consults to learn whether a newer
     * version is available. Operators override this via the
     * {@code update.feedUrl} key in {@code pulse-config.yaml}.
     */
    private String updateFeedUrl = "https://api.github.com/repos/example-vendor/example-product/releases/latest";

    // Agent watchdog.
    /** Master switch, default-on. */
    private boolean agentWatchdogEnabled = true;
    /** Cycle interval in seconds (minimum 10). */
    private int agentWatchdogIntervalSeconds = 300;
    /** Whether the watchdog may try to recover agents it finds unhealthy. */
    private boolean agentWatchdogAutoRecover = true;

    // License + plan
    /** Base URL of the license server. */
    private String licenseServerUrl = "https://license.example-vendor.example";
    /**
     * Operator-facing upgrade URL. Distinct from {@link #licenseServerUrl}.
     */
    private String licenseMarketingUrl = "https://example-vendor.example/pricing";
    /**
     * How often the license is refreshed from the license server, in hours.
     */
    private int licenseRefreshIntervalHours = 24 * 7;

    /**
     * Marketed prices the operator sees.
     */
    private String proPriceMonthly = "$19";
    private String proPriceYearly = "$190";
    private int proPriceYearlySavingsPct = 17;
    private String templateUnlockPrice = "$7";

    /**
     * ISO-4217 currency code the operator declared as their default.
     */
    private String operatorCurrencyPreference = "USD";

    /**
     * FX backend selector — {@code "static"} or {@code "http"}.
     */
    private String fxRateBackend = "http";

    // ── DB maintenance ──────────────────────────────────────────────────────
    /** Chat history retention, in days. */
    private int chatHistoryRetentionDays = 90;
    /** Context event retention, in days. */
    private int eventRetentionDays = 30;
    /** Chat session retention, in days. */
    private int sessionRetentionDays = 180;
    /** Memory store retention, in days. */
    private int memoryRetentionDays = 365;
    /** State history retention, in days. */
    private int stateHistoryRetentionDays = 7;
    /** Per-topic event cap. */
    private int maxEventsPerTopic = 10_000;
    /** Periodic DB maintenance interval; default daily. */
    private int maintenanceIntervalHours = 24;

    /**
     * Loads configuration in this resolution order:
     * <ol>
     *   <li>Classpath: {@code pulse-defaults.yaml} (lowest).</li>
     *   <li>{@code <data-dir>/pulse-config.yaml} — when a data dir is
     *       configured and the file exists.</li>
     *   <li>Legacy cwd: {@code ./pulse-config.yaml} — fallback when the
     *       data-dir file doesn't exist.</li>
     *   <li>System property {@code -Dpulse.port=...} overrides the port.</li>
     *   <li>Database path is anchored to the data dir when set so that
     *       the database and config live side-by-side regardless of cwd.</li>
     * </ol>
     */
    public static PulseConfig load() {
        PulseConfig config = new PulseConfig();
        // 1. Classpath default (lowest priority — everything else overrides)
        config.loadFromClasspath();
        // 2. Data dir layer — anchor the DB path under it.
        Path dataDir = resolveDataDir();
        if (dataDir != null) {
            // This value is assigned again after the external file loads. With a data dir, a
            // database.path in YAML therefore never takes effect; it only counts when no data dir
            // is set.
            config.databasePath = dataDir.resolve("pulse").toString();
        }
        Path externalConfig = (dataDir != null) ? dataDir.resolve("pulse-config.yaml") : Path.of("pulse-config.yaml");
        // When the data-dir file is absent this falls back to the working-directory file. Without
        // a data dir both names are the same path, so this check changes nothing.
        if (!Files.exists(externalConfig)) externalConfig = Path.of("pulse-config.yaml");
        if (Files.exists(externalConfig)) {
            config.loadFromFile(externalConfig);
        }
        // 3. System property overrides — highest precedence.
        applySystemPropertyOverrides(config, dataDir);
        return config;
    }

    /**
     * Data dir = {@code pulse.data.dir} system property, then {@code PULSE_HOME}
     * env var, then {@code PULSE_HOME} system property. Auto-creates the
     * directory if missing.
     */
    private static Path resolveDataDir() {
        String prop = System.getProperty("pulse.data.dir");
        // A blank value counts as unset and falls through to the next source.
        if (prop == null || prop.isBlank()) prop = System.getenv("PULSE_HOME");
        if (prop == null || prop.isBlank()) prop = System.getProperty("PULSE_HOME");
        if (prop == null || prop.isBlank()) return null;
        // Made absolute so the database path derived from it is absolute too. For example,
        // PULSE_HOME=data with working directory /opt/app gives /opt/app/data and a database at
        // /opt/app/data/pulse.
        Path p = Path.of(prop).toAbsolutePath();
        // A creation failure is only logged; the path is still returned and used.
        try { Files.createDirectories(p); }
        catch (IOException e) { log.warn("Failed to create data directory {}: {}", p, e.getMessage()); }
        return p;
    }

    private static void applySystemPropertyOverrides(PulseConfig config, Path dataDir) {
        String portProp = System.getProperty("pulse.port");
        if (portProp != null && !portProp.isBlank()) {
            try {
                // Trimmed before parsing, so " 8080 " works. No range check is applied, so 0 or a
                // negative number is stored as given. On a parse error the value from YAML or the
                // default stays.
                config.serverPort = Integer.parseInt(portProp.trim());
            } catch (NumberFormatException e) {
                log.warn("Ignoring invalid pulse.port system property: {}", portProp);
            }
        }
        // Re-pin DB path AFTER any external config file has loaded so the data dir
        // takes precedence over a stray `database.path` in YAML.
        if (dataDir != null) {
            config.databasePath = dataDir.resolve("pulse").toString();
        }
    }

    /**
     * Updates a single field in the pulse-config.yaml that load() reads.
     *
     * <p>The field is persisted to the config file so it survives a restart;
     * the in-memory fields on {@link PulseConfig} are mutated by the caller
     * separately.
     *
     * <p>Existing keys in the file are read back and written out again, so
     * keys an operator added by hand are preserved.
     *
     * @param section YAML section name (e.g. {@code "license"}, {@code "currency"})
     * @param key     YAML key within the section
     * @param value   the new value — Jackson writes it as scalar; null or empty string removes the key
     * @throws RuntimeException on I/O failure (caller decides whether to retry)
     */
    @SuppressWarnings("unchecked")
    public static synchronized void persistOverride(String section, String key, Object value) {
        // The same file load() reads: the data-dir file when it exists, else the working-directory
        // file. The class lock serializes callers in this JVM so their read-modify-write cycles
        // cannot interleave; other processes writing the file are not covered.
        Path dataDir = resolveDataDir();
        Path target = (dataDir != null) ? dataDir.resolve("pulse-config.yaml") : Path.of("pulse-config.yaml");
        if (!Files.exists(target)) target = Path.of("pulse-config.yaml");
        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        Map<String, Object> root;
        if (Files.exists(target)) {
            try (InputStream is = Files.newInputStream(target)) {
                root = yamlMapper.readValue(is, Map.class);
                // An empty file parses to null and is treated as an empty document.
                if (root == null) root = new LinkedHashMap<>();
            } catch (IOException e) {
                // A read failure aborts before anything is written, so an unreadable file is not
                // replaced by one holding only the new key.
                throw new RuntimeException("Failed to read existing pulse-config.yaml: " + e.getMessage(), e);
            }
        } else {
            root = new LinkedHashMap<>();
        }

        // Navigate / create the section map.
        Object existing = root.get(section);
        Map<String, Object> sectionMap;
        // A non-map value already stored under the section name is replaced by a new map and is
        // lost.
        if (existing instanceof Map<?, ?> m) {
            sectionMap = (Map<String, Object>) m;
        } else {
            sectionMap = new LinkedHashMap<>();
            root.put(section, sectionMap);
        }
        // Null or empty string removes the override; an emptied section is dropped too.
        if (value == null || (value instanceof String s && s.isEmpty())) {
            sectionMap.remove(key);
            if (sectionMap.isEmpty()) root.remove(section);
        } else {
            sectionMap.put(key, value);
        }

        try {
            // Jackson rewrites the whole file from the map, so YAML comments and formatting in the
            // file are not kept.
            yamlMapper.writerWithDefaultPrettyPrinter().writeValue(target.toFile(), root);
            log.info("Persisted override {}.{} to {}", section, key, target.toAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException("Failed to write pulse-config.yaml: " + e.getMessage(), e);
        }
    }

    private void loadFromClasspath() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("pulse-defaults.yaml")) {
            // A missing pulse-defaults.yaml is not an error; the field initializers stay in
            // effect.
            if (is != null) {
                applyYaml(is);
                log.info("Loaded default configuration from pulse-defaults.yaml");
            }
        } catch (IOException e) {
            log.warn("Failed to load default configuration", e);
        }
    }

    private void loadFromFile(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            applyYaml(is);
            log.info("Loaded configuration from {}", path);
        } catch (IOException e) {
            // A file that cannot be read is logged and skipped, and the values from the defaults
            // layer remain.
            log.warn("Failed to load configuration from {}", path, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void applyYaml(InputStream is) throws IOException {
        var mapper = new ObjectMapper(new YAMLFactory());
        Map<String, Object> root = mapper.readValue(is, Map.class);
        // An empty YAML document parses to null and changes nothing.
        if (root == null) return;

        // Sections are cast without a type check. A mistyped value, such as a quoted port, raises
        // ClassCastException, and a null under a numeric or boolean key raises
        // NullPointerException on unboxing. loadFromFile and loadFromClasspath catch only
        // IOException, so either exception escapes load(), and fields assigned earlier in the pass
        // keep their new values.
        Map<String, Object> server = (Map<String, Object>) root.get("server");
        if (server != null) {
            // A port set here is still replaced by -Dpulse.port later in load().
            if (server.containsKey("port")) this.serverPort = ((Number) server.get("port")).intValue();
            if (server.containsKey("host")) {
                Object h = server.get("host");
                if (h != null) {
                    String trimmed = String.valueOf(h).trim();
                    // A null or blank host keeps the previous value.
                    if (!trimmed.isEmpty()) this.serverHost = trimmed;
                }
            }
            // A trailing slash is dropped, since the callback paths are appended to it.
            if (server.get("publicUrl") != null) this.serverPublicUrl = String.valueOf(server.get("publicUrl")).trim().replaceAll("/+$", "");
            Map<String, Object> tls = (Map<String, Object>) server.get("tls");
            if (tls != null) {
                if (tls.containsKey("enabled")) this.tlsEnabled = (Boolean) tls.get("enabled");
                if (tls.containsKey("certPath")) this.tlsCertPath = (String) tls.get("certPath");
                if (tls.containsKey("keyPath")) this.tlsKeyPath = (String) tls.get("keyPath");
                if (tls.containsKey("keystorePath")) this.tlsKeystorePath = (String) tls.get("keystorePath");
                if (tls.containsKey("keystorePassword")) this.tlsKeystorePassword = (String) tls.get("keystorePassword");
            }
        }

        Map<String, Object> database = (Map<String, Object>) root.get("database");
        if (database != null && database.containsKey("path")) {
            this.databasePath = (String) database.get("path");
        }

        Map<String, Object> pvsc = (Map<String, Object>) root.get("pvsc");
        if (pvsc != null && pvsc.containsKey("vrfKeyPath")) {
            Object v = pvsc.get("vrfKeyPath");
            // A null value keeps the previous path; other scalars are stored as their text.
            if (v != null) this.vrfKeyPath = String.valueOf(v);
        }

        Map<String, Object> security = (Map<String, Object>) root.get("security");
        if (security != null) {
            if (security.containsKey("accessTokenExpiryMinutes"))
                this.accessTokenExpiryMinutes = ((Number) security.get("accessTokenExpiryMinutes")).intValue();
            if (security.containsKey("refreshTokenExpiryDays"))
                this.refreshTokenExpiryDays = ((Number) security.get("refreshTokenExpiryDays")).intValue();
        }

        Map<String, Object> llm = (Map<String, Object>) root.get("llm");
        if (llm != null) {
            if (llm.containsKey("provider")) this.llmProvider = (String) llm.get("provider");
            if (llm.containsKey("model"))    this.llmModel    = (String) llm.get("model");
            if (llm.containsKey("apiKey"))   this.llmApiKey   = (String) llm.get("apiKey");
        }

        Map<String, Object> notifications = (Map<String, Object>) root.get("notifications");
        if (notifications != null) {
            if (notifications.containsKey("enabled"))
                this.notificationsEnabled = (Boolean) notifications.get("enabled");
        }

        Map<String, Object> agents = (Map<String, Object>) root.get("agents");
        if (agents != null) {
            if (agents.containsKey("autoDeployBuiltins"))
                this.autoDeployBuiltins = (Boolean) agents.get("autoDeployBuiltins");
        }

        Map<String, Object> components = (Map<String, Object>) root.get("components");
        if (components != null) {
            Object sinkSection = components.get("sink");
            // Unlike the other sections, these flags are type-checked. A missing or non-boolean
            // newRuntime is ignored rather than thrown.
            if (sinkSection instanceof Map<?, ?> sinkMap) {
                Object v = ((Map<String, Object>) sinkMap).get("newRuntime");
                if (v instanceof Boolean b) this.componentsSinkNewRuntime = b;
            }
            Object srcSection = components.get("source");
            if (srcSection instanceof Map<?, ?> srcMap) {
                Object v = ((Map<String, Object>) srcMap).get("newRuntime");
                if (v instanceof Boolean b) this.componentsSourceNewRuntime = b;
            }
        }

        Map<String, Object> chat = (Map<String, Object>) root.get("chat");
        if (chat != null && chat.containsKey("systemPrompt"))
            this.systemPrompt = (String) chat.get("systemPrompt");

        // smtp, telegram and webhookUrl live under the same notifications section read above.
        if (notifications != null) {
            Map<String, Object> smtp = (Map<String, Object>) notifications.get("smtp");
            if (smtp != null) {
                if (smtp.containsKey("host"))     this.smtpHost     = (String) smtp.get("host");
                if (smtp.containsKey("port"))     this.smtpPort     = ((Number) smtp.get("port")).intValue();
                if (smtp.containsKey("user"))     this.smtpUser     = (String) smtp.get("user");
                if (smtp.containsKey("password")) this.smtpPassword = (String) smtp.get("password");
                if (smtp.containsKey("from"))     this.smtpFrom     = (String) smtp.get("from");
            }
            Map<String, Object> telegram = (Map<String, Object>) notifications.get("telegram");
            if (telegram != null) {
                if (telegram.containsKey("botToken")) this.telegramBotToken = (String) telegram.get("botToken");
            }
            if (notifications.containsKey("webhookUrl")) this.webhookUrl = (String) notifications.get("webhookUrl");
        }

        Map<String, Object> email = (Map<String, Object>) root.get("email");
        if (email != null) {
            Map<String, Object> imap = (Map<String, Object>) email.get("imap");
            if (imap != null) {
                if (imap.containsKey("host"))                 this.imapHost                 = (String) imap.get("host");
                if (imap.containsKey("port"))                 this.imapPort                 = ((Number) imap.get("port")).intValue();
                if (imap.containsKey("username"))             this.imapUsername             = (String) imap.get("username");
                if (imap.containsKey("password"))             this.imapPassword             = (String) imap.get("password");
                if (imap.containsKey("pollIntervalSeconds"))  this.imapPollIntervalSeconds  = ((Number) imap.get("pollIntervalSeconds")).intValue();
                if (imap.containsKey("topic"))                this.imapTopic                = (String) imap.get("topic");
            }
        }

        Map<String, Object> ollama = (Map<String, Object>) root.get("ollama");
        if (ollama != null) {
            if (ollama.containsKey("baseUrl")) this.ollamaBaseUrl = (String) ollama.get("baseUrl");
            if (ollama.containsKey("embeddingModel")) this.ollamaEmbeddingModel = (String) ollama.get("embeddingModel");
            if (ollama.containsKey("embeddingDimensions")) this.ollamaEmbeddingDimensions = ((Number) ollama.get("embeddingDimensions")).intValue();
        }

        Map<String, Object> uploads = (Map<String, Object>) root.get("uploads");
        if (uploads != null) {
            if (uploads.containsKey("dir"))      this.uploadsDir = (String) uploads.get("dir");
            // Read as long so values above the int range survive. Unlike setUploadsMaxBytes, no
            // 1024-byte floor is applied here.
            if (uploads.containsKey("maxBytes")) this.uploadsMaxBytes = ((Number) uploads.get("maxBytes")).longValue();
        }

        Map<String, Object> templates = (Map<String, Object>) root.get("templates");
        if (templates != null && templates.containsKey("userDir")) {
            Object v = templates.get("userDir");
            if (v != null) this.userTemplatesDir = String.valueOf(v);
        }

        // Periodic backup. Enabled by default — operators opt out via
        // backup.enabled: false. Cadence and retention are tunable without a
        // code change.
        Map<String, Object> backup = (Map<String, Object>) root.get("backup");
        if (backup != null) {
            if (backup.containsKey("enabled"))
                this.backupEnabled = (Boolean) backup.get("enabled");
            if (backup.containsKey("intervalHours"))
                this.backupIntervalHours = ((Number) backup.get("intervalHours")).intValue();
            if (backup.containsKey("retainCount"))
                this.backupRetainCount = ((Number) backup.get("retainCount")).intValue();
        }

        // Update detection. Enabled by default — operators on
        // air-gapped deployments set update.checkEnabled: false.
        Map<String, Object> update = (Map<String, Object>) root.get("update");
        if (update != null) {
            if (update.containsKey("checkEnabled"))
                this.updateCheckEnabled = (Boolean) update.get("checkEnabled");
            if (update.containsKey("checkIntervalHours"))
                this.updateCheckIntervalHours = ((Number) update.get("checkIntervalHours")).intValue();
            if (update.containsKey("feedUrl")) {
                Object v = update.get("feedUrl");
                // Trimmed; a null value keeps the previous URL.
                if (v != null) this.updateFeedUrl = String.valueOf(v).trim();
            }
        }

        // Agent watchdog — defaults declared at field-init, only override if YAML
        // explicitly sets the keys.
        Map<String, Object> agentsSection = (Map<String, Object>) root.get("agents");
        // agents is read a second time here. The instanceof check skips a missing or non-map
        // watchdog entry.
        if (agentsSection != null && agentsSection.get("watchdog") instanceof Map<?, ?> wd) {
            @SuppressWarnings("unchecked")
            Map<String, Object> watchdog = (Map<String, Object>) wd;
            if (watchdog.containsKey("enabled"))         agentWatchdogEnabled         = (Boolean) watchdog.get("enabled");
            // Floored at 10, e.g. 5 becomes 10.
            if (watchdog.containsKey("intervalSeconds")) agentWatchdogIntervalSeconds = Math.max(10, ((Number) watchdog.get("intervalSeconds")).intValue());
            if (watchdog.containsKey("autoRecover"))     agentWatchdogAutoRecover     = (Boolean) watchdog.get("autoRecover");
        }

        // License + plan. Defaults baked into the field declarations;
        // we only override when the YAML explicitly sets the keys.
        Map<String, Object> license = (Map<String, Object>) root.get("license");
        if (license != null) {
            if (license.containsKey("serverUrl")) {
                Object v = license.get("serverUrl");
                if (v != null) this.licenseServerUrl = String.valueOf(v).trim();
            }
            if (license.containsKey("marketingUrl")) {
                Object v = license.get("marketingUrl");
                if (v != null) this.licenseMarketingUrl = String.valueOf(v).trim();
            }
            if (license.containsKey("refreshIntervalHours")) {
                // Floored at 1, so 0 or a negative value becomes 1.
                this.licenseRefreshIntervalHours = Math.max(1, ((Number) license.get("refreshIntervalHours")).intValue());
            }
            // Marketed prices — operators change these without rebuilding.
            if (license.get("pro") instanceof Map<?, ?> proRaw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pro = (Map<String, Object>) proRaw;
                // The setter trims and restores the default for blank text.
                if (pro.containsKey("priceMonthly"))          this.setProPriceMonthly(String.valueOf(pro.get("priceMonthly")));
                if (pro.containsKey("priceYearly"))           this.setProPriceYearly(String.valueOf(pro.get("priceYearly")));
                if (pro.containsKey("priceYearlySavingsPct")) {
                    Object v = pro.get("priceYearlySavingsPct");
                    // Non-numeric values are ignored; the setter clamps to 0..95.
                    if (v instanceof Number n) this.setProPriceYearlySavingsPct(n.intValue());
                }
            }
            if (license.containsKey("templateUnlockPrice"))
                this.setTemplateUnlockPrice(String.valueOf(license.get("templateUnlockPrice")));
        }

        // Currency.
        Map<String, Object> currency = (Map<String, Object>) root.get("currency");
        if (currency != null) {
            if (currency.containsKey("operatorPreference"))
                this.setOperatorCurrencyPreference(String.valueOf(currency.get("operatorPreference")));
            if (currency.containsKey("fxRateBackend"))
                this.setFxRateBackend(String.valueOf(currency.get("fxRateBackend")));
        }

        // Apply profile overrides
        if (root.containsKey("profiles")) {
            Map<String, Object> profiles = (Map<String, Object>) root.get("profiles");
            // PULSE_PROFILE from the environment beats the pulse.profile system property. With
            // neither set, the name is whatever an earlier layer already activated, "default" at
            // first.
            String activeProfile = System.getenv("PULSE_PROFILE");
            if (activeProfile == null || activeProfile.isBlank()) {
                activeProfile = System.getProperty("pulse.profile", this.profile);
            }
            // An active name with no matching entry under profiles is ignored without a log line.
            if (profiles != null && profiles.containsKey(activeProfile)) {
                Map<String, Object> profileOverrides = (Map<String, Object>) profiles.get(activeProfile);
                if (profileOverrides != null) {
                    // Re-apply profile section on top
                    try {
                        var profileMapper = new ObjectMapper(new YAMLFactory());
                        byte[] profileBytes = profileMapper.writeValueAsBytes(profileOverrides);
                        // The profile map is serialized back to YAML and run through this same
                        // method, so it may hold any top-level section. This step runs after every
                        // section of the enclosing document, so where both set the same key the
                        // profile value is kept.
                        applyYaml(new ByteArrayInputStream(profileBytes));
                        // profile only changes when a matching section was applied, so
                        // isProductionProfile stays false unless such a section exists.
                        this.profile = activeProfile;
                        log.info("Applied profile overrides: {}", activeProfile);
                    } catch (Exception e) {
                        // Any failure, including a ClassCastException from a mistyped value, is
                        // logged and skipped. Fields the profile pass had already set before the
                        // failure keep their new values, and profile is left unchanged.
                        log.warn("Failed to apply profile '{}': {}", activeProfile, e.getMessage());
                    }
                }
            }
        }
    }

    // ── Getters ──

    public int getServerPort() { return serverPort; }
    /** Bind address for HTTP (e.g. 127.0.0.1, 0.0.0.0). Default 127.0.0.1. */
    public String getServerHost() { return serverHost; }
    public void setServerHost(String host) {
        // Null or blank resets to the loopback default rather than storing empty text.
        this.serverHost = (host == null || host.isBlank()) ? "127.0.0.1" : host.trim();
    }
    /** Address browsers reach this server at, for SSO and OAuth callbacks (e.g. https://pulse.example.com). Default blank: http://localhost:{port}. */
    public String getServerPublicUrl() { return serverPublicUrl; }
    public boolean isTlsEnabled() { return tlsEnabled; }
    public String getTlsCertPath() { return tlsCertPath; }
    public String getTlsKeyPath() { return tlsKeyPath; }
    public String getTlsKeystorePath() { return tlsKeystorePath; }
    public String getTlsKeystorePassword() { return tlsKeystorePassword; }
    /**
     * Stays "default" unless a matching profile section was applied during load.
     */
    public String getProfile() { return profile; }
    /**
     * Returns {@code true} when the active profile is {@code "production"}.
     */
    public boolean isProductionProfile() { return "production".equalsIgnoreCase(profile); }
    public String getDatabasePath() { return databasePath; }
    /** Path to the PVSC VRF secret key. */
    public String getVrfKeyPath() { return vrfKeyPath; }
    /** Operator override; null becomes empty. */
    public void setVrfKeyPath(String path) { this.vrfKeyPath = path == null ? "" : path; }
    public int getAccessTokenExpiryMinutes() { return accessTokenExpiryMinutes; }
    public int getRefreshTokenExpiryDays() { return refreshTokenExpiryDays; }
    public String getLlmProvider() { return llmProvider; }
    public String getLlmModel() { return llmModel; }
    public String getLlmApiKey() { return llmApiKey; }
    /** Returns true when the LLM provider is absent, blank, or explicitly "echo" (mock mode). */
    public boolean isLlmMockMode() { return llmProvider == null || llmProvider.isBlank() || "echo".equalsIgnoreCase(llmProvider); }
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    public boolean isAutoDeployBuiltins() { return autoDeployBuiltins; }
    public boolean isComponentsSinkNewRuntime() { return componentsSinkNewRuntime; }
    public void setComponentsSinkNewRuntime(boolean v) { this.componentsSinkNewRuntime = v; }
    public boolean isComponentsSourceNewRuntime() { return componentsSourceNewRuntime; }
    public void setComponentsSourceNewRuntime(boolean v) { this.componentsSourceNewRuntime = v; }
    public String getSystemPrompt() { return systemPrompt; }

    public String getSmtpHost()     { return smtpHost;     }
    public int    getSmtpPort()     { return smtpPort;     }
    public String getSmtpUser()     { return smtpUser;     }
    public String getSmtpPassword() { return smtpPassword; }
    public String getSmtpFrom()     { return smtpFrom;     }

    public String getTelegramBotToken() { return telegramBotToken; }

    public String getWebhookUrl() { return webhookUrl; }

    public String getImapHost() { return imapHost; }
    public int getImapPort() { return imapPort; }
    public String getImapUsername() { return imapUsername; }
    public String getImapPassword() { return imapPassword; }
    public int getImapPollIntervalSeconds() { return imapPollIntervalSeconds; }
    public String getImapTopic() { return imapTopic; }

    public String getOllamaBaseUrl() { return ollamaBaseUrl; }
    /** Base URL for an LLM client of this provider: the Ollama base URL for "ollama", else null (the provider's own). */
    public String llmBaseUrl(String provider) { return "ollama".equalsIgnoreCase(provider) ? ollamaBaseUrl : null; }
    public String getOllamaEmbeddingModel() { return ollamaEmbeddingModel; }
    public int getOllamaEmbeddingDimensions() { return ollamaEmbeddingDimensions; }
    public void setOllamaBaseUrl(String url) {
        this.ollamaBaseUrl = (url == null || url.isBlank()) ? "http://localhost:11434" : url.trim();
    }
    public void setOllamaEmbeddingModel(String model) {
        this.ollamaEmbeddingModel = (model == null || model.isBlank()) ? "gemma4" : model.trim();
    }
    public void setOllamaEmbeddingDimensions(int dims) {
        // Zero or negative falls back to 256.
        this.ollamaEmbeddingDimensions = (dims <= 0) ? 256 : dims;
    }

    // ── Setters ──

    public void setLlmProvider(String provider) { this.llmProvider = provider; }
    public void setLlmModel(String model) { this.llmModel = model; }
    public void setLlmApiKey(String apiKey) { this.llmApiKey = apiKey; }
    public void setNotificationsEnabled(boolean enabled) { this.notificationsEnabled = enabled; }
    public void setSystemPrompt(String prompt) { this.systemPrompt = prompt; }

    public void setSmtpHost(String host)         { this.smtpHost = host;         }
    public void setSmtpPort(int port)            { this.smtpPort = port;         }
    public void setSmtpUser(String user)         { this.smtpUser = user;         }
    public void setSmtpPassword(String password) { this.smtpPassword = password; }
    public void setSmtpFrom(String from)         { this.smtpFrom = from;         }

    public void setTelegramBotToken(String token) { this.telegramBotToken = token; }

    public void setWebhookUrl(String url) { this.webhookUrl = url; }

    public void setImapHost(String host) { this.imapHost = host; }
    public void setImapPort(int port) { this.imapPort = port; }
    public void setImapUsername(String username) { this.imapUsername = username; }
    public void setImapPassword(String password) { this.imapPassword = password; }
    public void setImapPollIntervalSeconds(int seconds) { this.imapPollIntervalSeconds = seconds; }

    // ── DB maintenance ──
    public int getChatHistoryRetentionDays()    { return chatHistoryRetentionDays; }
    /**
     * The retention, cap and maintenance values in this group have no key in applyYaml; they
     * change only through these setters.
     */
    public void setChatHistoryRetentionDays(int days) { this.chatHistoryRetentionDays = Math.max(1, days); }

    public int getEventRetentionDays()          { return eventRetentionDays; }
    public void setEventRetentionDays(int days) { this.eventRetentionDays = Math.max(1, days); }

    public int getSessionRetentionDays()          { return sessionRetentionDays; }
    public void setSessionRetentionDays(int days) { this.sessionRetentionDays = Math.max(1, days); }

    public int getMemoryRetentionDays()          { return memoryRetentionDays; }
    public void setMemoryRetentionDays(int days) { this.memoryRetentionDays = Math.max(1, days); }

    public int getStateHistoryRetentionDays()          { return stateHistoryRetentionDays; }
    public void setStateHistoryRetentionDays(int days) { this.stateHistoryRetentionDays = Math.max(1, days); }

    public int getMaxEventsPerTopic()          { return maxEventsPerTopic; }
    /**
     * Floored at 100, e.g. 50 becomes 100.
     */
    public void setMaxEventsPerTopic(int max)  { this.maxEventsPerTopic = Math.max(100, max); }

    public int getMaintenanceIntervalHours()          { return maintenanceIntervalHours; }
    public void setMaintenanceIntervalHours(int hours){ this.maintenanceIntervalHours = Math.max(1, hours); }

    /** Configured upload dir as written in config; see {@link #resolveUploadsDir()} for the resolved path. */
    public String getUploadsDir() { return uploadsDir; }
    public void setUploadsDir(String dir) { this.uploadsDir = dir; }
    public long getUploadsMaxBytes() { return uploadsMaxBytes; }
    /**
     * Floored at 1024 bytes; the YAML path does not apply this floor.
     */
    public void setUploadsMaxBytes(long bytes) { this.uploadsMaxBytes = Math.max(1024L, bytes); }

    /** Workspace dir holding operator-authored templates. Empty = default location. */
    public String getUserTemplatesDir() { return userTemplatesDir; }
    /**
     * Null is stored as empty, which resolveUserTemplatesDir treats as the default location.
     */
    public void setUserTemplatesDir(String dir) { this.userTemplatesDir = dir == null ? "" : dir; }

    // ── Periodic backup ──
    public int getBackupIntervalHours()  { return backupIntervalHours;  }
    public int getBackupRetainCount()    { return backupRetainCount;    }
    public boolean isBackupEnabled()     { return backupEnabled;        }
    public void setBackupEnabled(boolean enabled) { this.backupEnabled = enabled; }
    public void setBackupIntervalHours(int hours) {
        this.backupIntervalHours = Math.max(1, hours);
    }
    public void setBackupRetainCount(int count) {
        this.backupRetainCount = Math.max(1, count);
    }

    // ── Update detection ──
    public boolean isUpdateCheckEnabled()              { return updateCheckEnabled;       }
    public void setUpdateCheckEnabled(boolean enabled) { this.updateCheckEnabled = enabled;}
    public int getUpdateCheckIntervalHours()           { return updateCheckIntervalHours; }
    public void setUpdateCheckIntervalHours(int hours) { this.updateCheckIntervalHours = Math.max(1, hours); }
    /**
     * Configured update feed URL.
     */
    public String getUpdateFeedUrl()                   { return updateFeedUrl; }
    /**
     * Null becomes empty rather than the built-in feed URL.
     */
    public void setUpdateFeedUrl(String url)           { this.updateFeedUrl = url == null ? "" : url.trim(); }

    // ── Agent watchdog ──
    public boolean isAgentWatchdogEnabled()                       { return agentWatchdogEnabled; }
    public void setAgentWatchdogEnabled(boolean enabled)          { this.agentWatchdogEnabled = enabled; }
    public int getAgentWatchdogIntervalSeconds()                  { return agentWatchdogIntervalSeconds; }
    public void setAgentWatchdogIntervalSeconds(int seconds)      { this.agentWatchdogIntervalSeconds = Math.max(10, seconds); }
    public boolean isAgentWatchdogAutoRecover()                   { return agentWatchdogAutoRecover; }
    public void setAgentWatchdogAutoRecover(boolean recover)      { this.agentWatchdogAutoRecover = recover; }

    // ── License + plan ──
    /** License server base URL. */
    public String getLicenseServerUrl() { return licenseServerUrl; }
    public void setLicenseServerUrl(String url) { this.licenseServerUrl = url == null ? "" : url.trim(); }

    /** Operator-facing upgrade URL. */
    public String getLicenseMarketingUrl() { return licenseMarketingUrl; }
    public void setLicenseMarketingUrl(String url) { this.licenseMarketingUrl = url == null ? "" : url.trim(); }

    /** Hours between license refreshes — defaults to one week. */
    public int getLicenseRefreshIntervalHours() { return licenseRefreshIntervalHours; }
    public void setLicenseRefreshIntervalHours(int hours) {
        this.licenseRefreshIntervalHours = Math.max(1, hours);
    }

    // ── Marketed prices ─────────────────────────────────────────────────
    public String getProPriceMonthly()              { return proPriceMonthly; }
    public void setProPriceMonthly(String p)        {
        this.proPriceMonthly = (p == null || p.isBlank()) ? "$19" : p.trim();
    }
    public String getProPriceYearly()               { return proPriceYearly; }
    public void setProPriceYearly(String p)         {
        this.proPriceYearly = (p == null || p.isBlank()) ? "$190" : p.trim();
    }
    public int getProPriceYearlySavingsPct()        { return proPriceYearlySavingsPct; }
    public void setProPriceYearlySavingsPct(int v)  {
        // Clamped to 0..95, e.g. 120 becomes 95 and -5 becomes 0.
        this.proPriceYearlySavingsPct = Math.max(0, Math.min(95, v));
    }
    public String getTemplateUnlockPrice()          { return templateUnlockPrice; }
    public void setTemplateUnlockPrice(String p)    {
        this.templateUnlockPrice = (p == null || p.isBlank()) ? "$7" : p.trim();
    }

    // ── Currency ─────────────────────────────────────────────────────────
    public String getOperatorCurrencyPreference()              { return operatorCurrencyPreference; }
    public void setOperatorCurrencyPreference(String code)     {
        if (code == null) { this.operatorCurrencyPreference = "USD"; return; }
        // Locale.ROOT keeps case conversion independent of the JVM default locale. " eur " becomes
        // "EUR", and blank text becomes "USD".
        String c = code.trim().toUpperCase(Locale.ROOT);
        this.operatorCurrencyPreference = c.isEmpty() ? "USD" : c;
    }
    public String getFxRateBackend()                            { return fxRateBackend; }
    /** Accepts {@code "static"} or {@code "http"} — anything else falls back to {@code "http"}. */
    public void setFxRateBackend(String backend) {
        if (backend == null) { this.fxRateBackend = "http"; return; }
        String b = backend.trim().toLowerCase(Locale.ROOT);
        // " HTTP " becomes "http"; any other name, such as "redis", falls back to "http".
        this.fxRateBackend = "static".equals(b) || "http".equals(b) ? b : "http";
    }

    /**
     * Resolves the on-disk user-template workspace. Defaults to
     * {@code <parent-of-databasePath>/user-templates} when {@code userTemplatesDir}
     * is empty, keeping operator templates inside the data directory.
     *
     * <p>A leading {@code ~} and any {@code ${user.home}} occurrence are
     * replaced by the {@code user.home} system property, so operators can
     * write portable values in {@code pulse-config.yaml} without hardcoding
     * the username.
     */
    public Path resolveUserTemplatesDir() {
        if (userTemplatesDir != null && !userTemplatesDir.isBlank()) {
            String expanded = userTemplatesDir.trim();
            String home = System.getProperty("user.home");
            if (home != null && !home.isBlank()) {
                // Only a leading "~/" or a lone "~" is expanded; "~name/x" is left as written.
                // With user.home /home/op, "~/tpl" becomes /home/op/tpl.
                if (expanded.startsWith("~/") || expanded.equals("~")) {
                    expanded = home + expanded.substring(1);
                }
                expanded = expanded.replace("${user.home}", home);
            }
            // A relative value resolves against the working directory, unlike the default below,
            // which sits next to the database.
            return Path.of(expanded).toAbsolutePath();
        }
        // With the default databasePath pulse-data/pulse this gives
        // <cwd>/pulse-data/user-templates.
        Path dbPath = Path.of(databasePath).toAbsolutePath();
        Path parent = dbPath.getParent();
        // getParent is null only when the absolute database path is a filesystem root; the working
        // directory is used then.
        if (parent == null) parent = Path.of(".").toAbsolutePath();
        return parent.resolve("user-templates");
    }

    /**
     * Resolves the per-install WASM module dir:
     * {@code <parent-of-databasePath>/wasm-modules}.
     */
    public Path resolveWasmModulesDir() {
        // With a data dir /srv/pulse the database path is /srv/pulse/pulse, so this gives
        // /srv/pulse/wasm-modules.
        Path dbPath = Path.of(databasePath).toAbsolutePath();
        Path parent = dbPath.getParent();
        if (parent == null) parent = Path.of(".").toAbsolutePath();
        return parent.resolve("wasm-modules");
    }

    /**
     * Resolved upload root. If {@code uploadsDir} is absolute it is used as-is;
     * otherwise it's anchored under databasePath.getParent().
     */
    public Path resolveUploadsDir() {
        // Blank falls back to "uploads".
        String raw = (uploadsDir == null || uploadsDir.isBlank()) ? "uploads" : uploadsDir.trim();
        Path candidate = Path.of(raw);
        if (candidate.isAbsolute()) return candidate;
        Path dbPath = Path.of(databasePath).toAbsolutePath();
        Path parent = dbPath.getParent();
        if (parent == null) parent = Path.of(".").toAbsolutePath();
        // Relative values sit beside the database. The default data/uploads with databasePath
        // pulse-data/pulse gives <cwd>/pulse-data/data/uploads.
        return parent.resolve(candidate);
    }

    /** Model storage directory: {@code <parent-of-databasePath>/ml-models}. */
    public Path resolveMlModelsDir() {
        Path dbPath = Path.of(databasePath).toAbsolutePath();
        Path parent = dbPath.getParent();
        if (parent == null) parent = Path.of(".").toAbsolutePath();
        return parent.resolve("ml-models");
    }
}
