/*
 * Serves the settings and user-management HTTP API and keeps a set of organisation,
 * language-model, notification, chat and search settings that it persists to a YAML file. Each
 * route handler first checks the caller from PulseHttpServer.currentUser(), then a permission once
 * registerRoutes has stored the server, and only then dispatches on the HTTP method. Reads
 * assemble maps from PulseConfig and four fields held only in this handler. Writes parse the JSON
 * body and pass it through the shared apply helpers, rewrite the whole settings file, optionally
 * run the search-reload callback, and record an audit entry. The same apply helpers replay the
 * saved file once during construction, so request bodies and the file share one set of parsing
 * rules.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.cost.FxRateService;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.EncryptionService;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PasswordHasher;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for settings, user management, and admin operations.
 *
 * <p>
 * Routes:
 *
 * <pre>
 * GET  /api/pulse/settings                    — get all settings
 * PUT  /api/pulse/settings                    — update all settings
 * GET  /api/pulse/settings/general            — get general settings
 * PUT  /api/pulse/settings/general            — update general settings
 * GET  /api/pulse/settings/llm                — get LLM settings
 * PUT  /api/pulse/settings/llm                — update LLM settings
 * GET  /api/pulse/settings/notifications      — get notification settings
 * PUT  /api/pulse/settings/notifications      — update notification settings
 * GET  /api/pulse/settings/search             — get search/embedding settings
 * PUT  /api/pulse/settings/search             — update search/embedding settings
 * GET  /api/pulse/settings/users              — list users
 * POST /api/pulse/settings/users              — create user
 * DELETE /api/pulse/settings/users/{userId}   — delete user
 * GET  /api/pulse/users                       — list users
 * POST /api/pulse/users                       — create user
 * DELETE /api/pulse/users/{userId}             — delete user
 * </pre>
 */
public class SettingsHandler {

	private static final Logger log = LoggerFactory.getLogger(SettingsHandler.class);
	/**
	 * Request bodies are always read into plain maps, so each apply helper below does its own key
	 * and type checks.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * Used only for the settings file: written in persistSettings and read back in
	 * loadPersistedSettings.
	 */
	private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

	/**
	 * A relative path, so the file's location depends on the working directory of the process.
	 */
	private static final Path SETTINGS_FILE = Path.of("pulse-data/pulse-settings.yaml");

	private final PulseConfig config;
	private final UserStore userStore;
	private final AuditStore auditLog;
	private final EncryptionService encryptionService;

	/** Organization name stored in settings. */
	private String organizationName = "My Organization";
	/** UI language code. */
	private String language = "en";
	/** Telegram chat ID for notifications. */
	private String telegramChatId = "";
	/** Whether advanced configuration is enabled. Defaults to false. */
	private boolean advancedConfiguration = false;

	/**
	 * Optional callback invoked after search settings change to trigger backend
	 * reload.
	 */
	private volatile Runnable onSearchSettingsChanged;
	/** Callback to get the currently active search backend name. */
	private volatile Supplier<String> searchBackendNameProvider;

	/** Reference to the server for role-based authorization. */
	private volatile PulseHttpServer server;

	/**
	 * The four dependencies are null-checked before loadPersistedSettings runs, because the apply
	 * helpers it calls write straight into config. Values found on disk therefore replace whatever
	 * config held at construction.
	 */
	public SettingsHandler(PulseConfig config, UserStore userStore, AuditStore auditLog,
			EncryptionService encryptionService) {
		this.config = Objects.requireNonNull(config, "config");
		this.userStore = Objects.requireNonNull(userStore, "userStore");
		this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
		this.encryptionService = Objects.requireNonNull(encryptionService, "encryptionService");

		// Load persisted settings from disk (overrides config defaults)
		loadPersistedSettings();
	}

	/**
	 * Sets a callback to be invoked when search settings change (triggers backend
	 * reload).
	 */
	public void setOnSearchSettingsChanged(Runnable callback) {
		this.onSearchSettingsChanged = callback;
	}

	/** Sets a provider for the active search backend name. */
	public void setSearchBackendNameProvider(Supplier<String> provider) {
		this.searchBackendNameProvider = provider;
	}

	/** Registers routes on the given server. */
	public void registerRoutes(PulseHttpServer server) {
		// The server is stored before any route is added, so once a handler can be reached it also
		// sees the server and runs the permission check.
		this.server = server;
		// The form without a trailing slash serves the whole-settings endpoint. The
		// slash-terminated forms serve the section and per-user sub-paths, whose handlers cut off
		// that prefix to get the section name or user id.
		server.addRoute("/api/pulse/settings", this::handleSettings);
		server.addRoute("/api/pulse/settings/", this::handleSettingsSection);
		server.addRoute("/api/pulse/users", this::handleUsers);
		server.addRoute("/api/pulse/users/", this::handleUserById);
	}

	// ── Main settings: GET / PUT /api/pulse/settings ─────────────────────────

	private void handleSettings(HttpExchange exchange) throws IOException {
		JwtClaims user = PulseHttpServer.currentUser();
		if (user == null) {
			PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
			return;
		}

		// Authorize: gated on 'org.update_settings' permission (or legacy ADMIN fallback).
		if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "org.update_settings", "/api/pulse/settings")) {
			return;
		}

		// The method name is upper-cased, so a request sent as "put" is routed the same way as
		// "PUT".
		String method = exchange.getRequestMethod().toUpperCase();
		switch (method) {
			case "GET" -> getSettings(exchange, user);
			case "PUT" -> updateSettings(exchange, user);
			default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
		}
	}

	/** Routes for /api/pulse/settings/* (individual sections). */
	private void handleSettingsSection(HttpExchange exchange) throws IOException {
		JwtClaims user = PulseHttpServer.currentUser();
		if (user == null) {
			PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
			return;
		}

		// Authorize: gated on 'org.update_settings' permission (or legacy ADMIN fallback).
		if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "org.update_settings", exchange.getRequestURI().getPath())) {
			return;
		}

		String path = exchange.getRequestURI().getPath();
		// The section is whatever follows the prefix. For example "/api/pulse/settings/llm" gives
		// "llm", while "/api/pulse/settings/llm/" gives "llm/", which matches no case below and
		// returns 404.
		String section = path.substring("/api/pulse/settings/".length());
		String method = exchange.getRequestMethod().toUpperCase();

		// Handle /api/pulse/settings/users/{userId} (DELETE) - must be before switch
		if (section.startsWith("users/")) {
			// For "/api/pulse/settings/users/abc" this gives "abc". A blank id, or any method
			// other than DELETE, falls through to the switch, where "users/abc" matches no case
			// and gets the 404 unknown-section reply.
			String userId = section.substring("users/".length());
			if (!userId.isBlank() && "DELETE".equals(method)) {
				deleteUserById(exchange, user, userId);
				return;
			}
		}

		// Routes under this prefix, including user creation and deletion, are gated by
		// org.update_settings. The /api/pulse/users routes use org.invite and org.remove_member
		// instead.
		switch (section) {
			case "general" -> {
				switch (method) {
					case "GET" -> getGeneralSettings(exchange, user);
					case "PUT" -> updateGeneralSettings(exchange, user);
					default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
				}
			}
			case "llm" -> {
				switch (method) {
					case "GET" -> getLlmSettings(exchange, user);
					case "PUT" -> updateLlmSettings(exchange, user);
					default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
				}
			}
			case "notifications" -> {
				switch (method) {
					case "GET" -> getNotificationSettings(exchange, user);
					case "PUT" -> updateNotificationSettings(exchange, user);
					default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
				}
			}
			case "search" -> {
				switch (method) {
					case "GET" -> getSearchSettings(exchange, user);
					case "PUT" -> updateSearchSettings(exchange, user);
					default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
				}
			}
			case "users" -> {
				switch (method) {
					case "GET" -> listUsersForSettings(exchange, user);
					case "POST" -> createUser(exchange, user);
					default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
				}
			}
			default -> PulseHttpServer.sendJsonResponse(exchange, 404,
					Map.of("error", "Unknown settings section: " + section));
		}
	}

	// ── GET /api/pulse/settings ─────────────────────────────────────────────

	private void getSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		// A LinkedHashMap keeps the sections in this insertion order in the JSON output. Each
		// section comes from the same builder that the single-section GET endpoints use.
		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("general", buildGeneralSettings());
		settings.put("notifications", buildNotificationSettings());
		settings.put("llm", buildLlmSettings());
		settings.put("search", buildSearchSettings());
		settings.put("users", buildUsersList());

		// Also include chat config
		Map<String, Object> chat = new LinkedHashMap<>();
		chat.put("systemPrompt", config.getSystemPrompt());
		settings.put("chat", chat);

		// Server settings (read-only where appropriate)
		Map<String, Object> server = new LinkedHashMap<>();
		server.put("port", config.getServerPort());
		server.put("tlsEnabled", config.isTlsEnabled());
		settings.put("server", server);

		// The view is audited only after every builder has returned, so a failing builder leaves
		// no SETTINGS_VIEW record.
		auditLog.record(user.userId(), "SETTINGS_VIEW", "/api/pulse/settings", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, settings);
	}

	// ── PUT /api/pulse/settings ─────────────────────────────────────────────

	@SuppressWarnings("unchecked")
	private void updateSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			// Any parse failure, including a body whose top level is not a JSON object, produces a
			// 400 whose message includes the parser's error text.
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// Update general settings
		if (request.containsKey("general") && request.get("general") instanceof Map<?, ?> generalMap) {
			applyGeneralSettings(generalMap);
		}

		// Update LLM settings
		if (request.containsKey("llm") && request.get("llm") instanceof Map<?, ?> llmMap) {
			applyLlmSettings(llmMap);
		}

		// Update notification settings
		if (request.containsKey("notifications") && request.get("notifications") instanceof Map<?, ?> notifMap) {
			applyNotificationSettings(notifMap);
		}

		// Update chat settings
		if (request.containsKey("chat") && request.get("chat") instanceof Map<?, ?> chatMap) {
			if (chatMap.containsKey("systemPrompt")) {
				// String.valueOf turns a JSON null into the text "null", and that text is stored
				// as the prompt.
				config.setSystemPrompt(String.valueOf(chatMap.get("systemPrompt")));
			}
		}

		// Update search/embedding settings
		boolean searchChanged = false;
		if (request.containsKey("search") && request.get("search") instanceof Map<?, ?> searchMap) {
			searchChanged = applySearchSettings(searchMap);
		}

		// Persist settings to disk
		persistSettings();

		// Trigger embedder reload if search settings changed
		if (searchChanged) {
			// The reload runs only after the file has been written, so a backend that rereads the
			// settings sees the saved values.
			triggerSearchReload();
		}

		String detail = summariseChangedSections(request);
		auditLog.record(user.userId(), "SETTINGS_UPDATED", "/api/pulse/settings", true, detail);
		log.info("Settings updated by user {} (sections: {})", user.username(), detail);

		PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "Settings updated successfully"));
	}

	/**
	 * Build a comma-separated list of which top-level settings sections were
	 * present in the {@code PUT /api/pulse/settings} body, for the audit detail
	 * column. We only record section names (not values) so secrets never end up in
	 * the log.
	 */
	private static String summariseChangedSections(Map<String, Object> request) {
		// Only these five names are reported, in this order. For a body
		// {"search":{},"llm":{},"foo":1} the result is "llm, search".
		List<String> known = List.of("general", "llm", "notifications", "chat", "search");
		ArrayList<String> found = new ArrayList<>();
		for (String key : known) {
			if (request.containsKey(key))
				found.add(key);
		}
		if (found.isEmpty())
			return null;
		return String.join(", ", found);
	}

	// ── General settings ────────────────────────────────────────────────────

	private void getGeneralSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		auditLog.record(user.userId(), "SETTINGS_VIEW_GENERAL", "/api/pulse/settings/general", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, buildGeneralSettings());
	}

	private void updateGeneralSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// Unlike the top-level PUT, the whole body is the section map itself, for example
		// {"language":"de"}, not {"general":{"language":"de"}}.
		applyGeneralSettings(request);

		// Persist settings to disk
		persistSettings();

		auditLog.record(user.userId(), "SETTINGS_UPDATED_GENERAL", "/api/pulse/settings/general", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "General settings updated"));
	}

	// ── Notification settings ───────────────────────────────────────────────

	private void getNotificationSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		auditLog.record(user.userId(), "SETTINGS_VIEW_NOTIFICATIONS", "/api/pulse/settings/notifications", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, buildNotificationSettings());
	}

	private void updateNotificationSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// The body is the notification map itself, with flat keys such as smtpHost. The nested
		// smtp block used in the file is not read on this path.
		applyNotificationSettings(request);

		// Persist settings to disk
		persistSettings();

		auditLog.record(user.userId(), "SETTINGS_UPDATED_NOTIFICATIONS", "/api/pulse/settings/notifications", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "Notification settings updated"));
	}

	// ── LLM settings ───────────────────────────────────────────────────────

	private void getLlmSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		auditLog.record(user.userId(), "SETTINGS_VIEW_LLM", "/api/pulse/settings/llm", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, buildLlmSettings());
	}

	private void updateLlmSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// If the body sends back the masked key from a GET, for example "abcd****ijkl",
		// applyLlmSettings leaves the stored key unchanged.
		applyLlmSettings(request);

		// Persist settings to disk
		persistSettings();

		auditLog.record(user.userId(), "SETTINGS_UPDATED_LLM", "/api/pulse/settings/llm", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "LLM settings updated"));
	}

	// ── Search / embedding settings ──────────────────────────────────────────

	private void getSearchSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		auditLog.record(user.userId(), "SETTINGS_VIEW_SEARCH", "/api/pulse/settings/search", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, buildSearchSettings());
	}

	private void updateSearchSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// Applied, persisted and reloaded in the same order as in updateSettings, so a failed
		// write also skips the reload.
		boolean changed = applySearchSettings(request);

		persistSettings();

		if (changed) {
			triggerSearchReload();
		}

		auditLog.record(user.userId(), "SETTINGS_UPDATED_SEARCH", "/api/pulse/settings/search", true);
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("message", "Search settings updated");
		// The search map is built after the reload callback has returned, so activeBackend
		// reflects whatever the name provider reports at that point.
		response.put("search", buildSearchSettings());
		PulseHttpServer.sendJsonResponse(exchange, 200, response);
	}

	// ── Users ───────────────────────────────────────────────────────────────

	private void listUsersForSettings(HttpExchange exchange, JwtClaims user) throws IOException {
		auditLog.record(user.userId(), "SETTINGS_VIEW_USERS", "/api/pulse/settings/users", true);
		PulseHttpServer.sendJsonResponse(exchange, 200, buildUsersList());
	}

	// ── Helpers: build / apply settings maps ────────────────────────────────

	private Map<String, Object> buildGeneralSettings() {
		Map<String, Object> general = new LinkedHashMap<>();
		general.put("organizationName", organizationName);
		general.put("language", language);
		general.put("advancedConfiguration", advancedConfiguration);
		general.put("currencyPreference", config.getOperatorCurrencyPreference());
		general.put("fxRateBackend", config.getFxRateBackend());
		// The currency list is only offered to clients. It is neither applied nor persisted.
		general.put("currencyOptions", Arrays.asList(FxRateService.COMMON_CURRENCY_CODES));
		return general;
	}

	private Map<String, Object> buildNotificationSettings() {
		Map<String, Object> notifications = new LinkedHashMap<>();
		notifications.put("smtpHost", config.getSmtpHost());
		notifications.put("smtpPort", config.getSmtpPort());
		notifications.put("smtpUser", config.getSmtpUser());
		// The SMTP password is always sent as an empty string. Because applyNotificationSettings
		// ignores a blank password, a client can send this map back unchanged without clearing the
		// stored one.
		notifications.put("smtpPassword", "");
		notifications.put("telegramToken",
				config.getTelegramBotToken() != null && !config.getTelegramBotToken().isBlank() ? "****" : "");
		notifications.put("telegramChatId", telegramChatId);
		notifications.put("webhookUrl", config.getWebhookUrl());
		notifications.put("enabled", config.isNotificationsEnabled());
		return notifications;
	}

	private Map<String, Object> buildSearchSettings() {
		Map<String, Object> search = new LinkedHashMap<>();
		search.put("ollamaBaseUrl", config.getOllamaBaseUrl());
		search.put("ollamaEmbeddingModel", config.getOllamaEmbeddingModel());
		search.put("ollamaEmbeddingDimensions", config.getOllamaEmbeddingDimensions());
		Supplier<String> provider = searchBackendNameProvider;
		// Without a provider the backend is reported as "unknown", and semantic is then true,
		// because only the exact name "textual" turns it off.
		String backend = provider != null ? provider.get() : "unknown";
		search.put("activeBackend", backend);
		search.put("semantic", !"textual".equals(backend));
		return search;
	}

	/**
	 * Applies search settings from a request map. Returns true if any embedding
	 * config value changed.
	 */
	private boolean applySearchSettings(Map<?, ?> map) {
		// A key counts as changed only when its new value differs from the current config value.
		// Sending the same values again therefore returns false and triggers no reload.
		boolean changed = false;

		if (map.containsKey("ollamaBaseUrl")) {
			// A JSON null becomes the text "null" here and is compared and stored as such.
			String newUrl = String.valueOf(map.get("ollamaBaseUrl"));
			if (!newUrl.equals(config.getOllamaBaseUrl())) {
				config.setOllamaBaseUrl(newUrl);
				changed = true;
			}
		}
		if (map.containsKey("ollamaEmbeddingModel")) {
			String newModel = String.valueOf(map.get("ollamaEmbeddingModel"));
			if (!newModel.equals(config.getOllamaEmbeddingModel())) {
				config.setOllamaEmbeddingModel(newModel);
				changed = true;
			}
		}
		if (map.containsKey("ollamaEmbeddingDimensions")) {
			Object raw = map.get("ollamaEmbeddingDimensions");
			// A JSON number is truncated by intValue, so 768.9 becomes 768. A string such as "768"
			// is parsed, while a non-numeric string throws NumberFormatException, which this
			// method does not catch.
			int newDims = raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw));
			if (newDims != config.getOllamaEmbeddingDimensions()) {
				config.setOllamaEmbeddingDimensions(newDims);
				changed = true;
			}
		}

		return changed;
	}

	/** Triggers the search backend reload callback safely. */
	private void triggerSearchReload() {
		// The volatile field is read once into a local, so the null check and the call see the
		// same callback even if it is replaced at the same time.
		Runnable cb = this.onSearchSettingsChanged;
		if (cb != null) {
			try {
				cb.run();
			} catch (Exception e) {
				// A failing callback is only logged. The settings have already been applied and
				// saved, and the request still gets its success response.
				log.warn("Search reload callback failed: {}", e.getMessage());
			}
		}
	}

	private Map<String, Object> buildLlmSettings() {
		// Also expose masked API key if present
		Map<String, Object> llm = new LinkedHashMap<>();
		llm.put("provider", config.getLlmProvider());
		llm.put("model", config.getLlmModel());
		String apiKey = config.getLlmApiKey();
		if (apiKey != null && !apiKey.isBlank()) {
			// Mask all but first 4 and last 4 chars
			if (apiKey.length() <= 8) {
				llm.put("apiKey", "****");
			} else {
				llm.put("apiKey", apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4));
			}
			llm.put("apiKeyConfigured", true);
		} else {
			llm.put("apiKey", "");
			llm.put("apiKeyConfigured", false);
		}
		return llm;
	}

	private List<Map<String, Object>> buildUsersList() {
		// The settings variant returns the bare array, while listUsers wraps the same per-user
		// shape in an object with a count.
		List<PulseUser> users = userStore.listAll();
		List<Map<String, Object>> userList = new ArrayList<>();
		for (PulseUser u : users) {
			Map<String, Object> userMap = new LinkedHashMap<>();
			userMap.put("id", u.id());
			userMap.put("username", u.username());
			// Roles are sent as their enum constant names, the same names createUser accepts
			// case-insensitively.
			userMap.put("roles", u.roles().stream().map(Enum::name).toList());
			userMap.put("enabled", u.enabled());
			userMap.put("createdAt", u.createdAt());
			userList.add(userMap);
		}
		return userList;
	}

	private void applyGeneralSettings(Map<?, ?> map) {
		if (map.containsKey("organizationName")) {
			this.organizationName = String.valueOf(map.get("organizationName"));
		}
		if (map.containsKey("language")) {
			this.language = String.valueOf(map.get("language"));
		}
		if (map.containsKey("advancedConfiguration")) {
			// Only a real boolean true turns the flag on. The string "true", a number, or null all
			// set it to false.
			this.advancedConfiguration = Boolean.TRUE.equals(map.get("advancedConfiguration"));
		}
		if (map.containsKey("currencyPreference")) {
			// Both currency values go into config rather than into fields of this handler, but
			// they are saved to the file together with the general fields.
			config.setOperatorCurrencyPreference(String.valueOf(map.get("currencyPreference")));
		}
		if (map.containsKey("fxRateBackend")) {
			config.setFxRateBackend(String.valueOf(map.get("fxRateBackend")));
		}
	}

	private void applyLlmSettings(Map<?, ?> llmMap) {
		if (llmMap.containsKey("provider")) {
			config.setLlmProvider(String.valueOf(llmMap.get("provider")));
		}
		if (llmMap.containsKey("model")) {
			config.setLlmModel(String.valueOf(llmMap.get("model")));
		}
		if (llmMap.containsKey("apiKey")) {
			Object keyObj = llmMap.get("apiKey");
			// A JSON null clears the key by storing an empty string. Any value containing "****"
			// is treated as a masked echo and ignored.
			String key = keyObj != null ? String.valueOf(keyObj) : "";
			if (!key.contains("****")) {
				config.setLlmApiKey(key);
			}
		}
	}

	private void applyNotificationSettings(Map<?, ?> notifMap) {
		if (notifMap.containsKey("enabled")) {
			Object val = notifMap.get("enabled");
			// Only a JSON boolean is applied. A string "true" or a null leaves the current setting
			// untouched.
			if (val instanceof Boolean b)
				config.setNotificationsEnabled(b);
		}
		if (notifMap.containsKey("smtpHost")) {
			config.setSmtpHost(String.valueOf(notifMap.get("smtpHost")));
		}
		if (notifMap.containsKey("smtpPort")) {
			Object portVal = notifMap.get("smtpPort");
			// Only a JSON number is applied, so a port sent as the string "587" is ignored without
			// error.
			if (portVal instanceof Number n)
				config.setSmtpPort(n.intValue());
		}
		if (notifMap.containsKey("smtpUser")) {
			config.setSmtpUser(String.valueOf(notifMap.get("smtpUser")));
		}
		if (notifMap.containsKey("smtpPassword")) {
			String pw = String.valueOf(notifMap.get("smtpPassword"));
			// A blank password is ignored, so the empty string sent out by
			// buildNotificationSettings never clears the stored one.
			if (!pw.isBlank())
				config.setSmtpPassword(pw);
		}
		if (notifMap.containsKey("smtpFrom")) {
			config.setSmtpFrom(String.valueOf(notifMap.get("smtpFrom")));
		}
		if (notifMap.containsKey("telegramToken") || notifMap.containsKey("telegramBotToken")) {
			// When both names are present, telegramToken wins. The file stores the token under
			// telegramBotToken, which is why both names are accepted.
			Object tokenObj = notifMap.containsKey("telegramToken") ? notifMap.get("telegramToken")
					: notifMap.get("telegramBotToken");
			String token = tokenObj != null ? String.valueOf(tokenObj) : "";
			// A null token clears the stored one by setting it to an empty string.
			if (!token.contains("****")) {
				config.setTelegramBotToken(token);
			}
		}
		if (notifMap.containsKey("telegramChatId")) {
			this.telegramChatId = String.valueOf(notifMap.get("telegramChatId"));
		}
		if (notifMap.containsKey("webhookUrl")) {
			config.setWebhookUrl(String.valueOf(notifMap.get("webhookUrl")));
		}
	}

	/**
	 * Persists all current settings to the YAML file on disk. Called after any
	 * update to settings.
	 */
	private void persistSettings() {
		try {
			Path parent = SETTINGS_FILE.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}

			// The file layout differs from the GET responses. The SMTP fields are nested under
			// "smtp" with short keys, the token sits under telegramBotToken, and secrets are
			// written unmasked. loadPersistedSettings must keep accepting this shape.
			Map<String, Object> all = new LinkedHashMap<>();

			// General settings
			Map<String, Object> general = new LinkedHashMap<>();
			general.put("organizationName", organizationName);
			general.put("language", language);
			general.put("advancedConfiguration", advancedConfiguration);
			general.put("currencyPreference", config.getOperatorCurrencyPreference());
			general.put("fxRateBackend", config.getFxRateBackend());
			all.put("general", general);

			// LLM settings
			Map<String, Object> llm = new LinkedHashMap<>();
			llm.put("provider", config.getLlmProvider());
			llm.put("model", config.getLlmModel());
			// Note: apiKey stored in plain text for file persistence
			llm.put("apiKey", config.getLlmApiKey());
			all.put("llm", llm);

			// Notification settings
			Map<String, Object> notifications = new LinkedHashMap<>();
			notifications.put("enabled", config.isNotificationsEnabled());
			Map<String, Object> smtp = new LinkedHashMap<>();
			smtp.put("host", config.getSmtpHost());
			smtp.put("port", config.getSmtpPort());
			smtp.put("user", config.getSmtpUser());
			smtp.put("password", config.getSmtpPassword());
			smtp.put("from", config.getSmtpFrom());
			notifications.put("smtp", smtp);
			notifications.put("telegramBotToken", config.getTelegramBotToken());
			notifications.put("telegramChatId", telegramChatId);
			notifications.put("webhookUrl", config.getWebhookUrl());
			all.put("notifications", notifications);

			// Chat settings
			Map<String, Object> chat = new LinkedHashMap<>();
			chat.put("systemPrompt", config.getSystemPrompt());
			all.put("chat", chat);

			// Search settings
			Map<String, Object> search = new LinkedHashMap<>();
			search.put("ollamaBaseUrl", config.getOllamaBaseUrl());
			search.put("ollamaEmbeddingModel", config.getOllamaEmbeddingModel());
			search.put("ollamaEmbeddingDimensions", config.getOllamaEmbeddingDimensions());
			all.put("search", search);

			// The writer overwrites the whole file in place on every call.
			YAML_MAPPER.writeValue(SETTINGS_FILE.toFile(), all);
			log.info("Settings persisted to {}", SETTINGS_FILE);
		} catch (IOException e) {
			log.error("Failed to persist settings to {}", SETTINGS_FILE, e);
			throw new UncheckedIOException("Failed to persist settings to " + SETTINGS_FILE, e);
		}
	}

	/**
	 * Loads persisted settings from disk on startup. Called during construction.
	 */
	@SuppressWarnings("unchecked")
	private void loadPersistedSettings() {
		// Without a file, the field defaults and the values already in config stay in effect.
		if (!Files.exists(SETTINGS_FILE)) {
			log.debug("No persisted settings file found at {}", SETTINGS_FILE);
			return;
		}
		try {
			Map<String, Object> all = YAML_MAPPER.readValue(SETTINGS_FILE.toFile(),
					new TypeReference<Map<String, Object>>() {
					});
			// Reading an empty YAML document produces null, which is treated like a missing file.
			if (all == null)
				return;

			// Apply general settings
			if (all.containsKey("general") && all.get("general") instanceof Map<?, ?> generalMap) {
				applyGeneralSettings(generalMap);
			}

			// Apply LLM settings
			if (all.containsKey("llm") && all.get("llm") instanceof Map<?, ?> llmMap) {
				applyLlmSettings(llmMap);
			}

			// Apply notification settings
			if (all.containsKey("notifications") && all.get("notifications") instanceof Map<?, ?> notifMap) {
				// This first pass finds none of the SMTP values, because the file nests them under
				// "smtp". It does apply enabled, the token, the chat id and the webhook.
				applyNotificationSettings(notifMap);
				if (notifMap.get("smtp") instanceof Map<?, ?> smtpMap) {
					Map<String, Object> flat = new LinkedHashMap<>();
					// Nested keys are mapped to the flat request names, for example
					// {"host":"mail","port":587} becomes smtpHost and smtpPort. Null entries are
					// left out, so they do not overwrite config values.
					for (String k : List.of("host", "port", "user", "password", "from")) {
						if (smtpMap.get(k) != null)
							flat.put("smtp" + Character.toUpperCase(k.charAt(0)) + k.substring(1), smtpMap.get(k));
					}
					applyNotificationSettings(flat);
				}
			}

			// Apply chat settings
			if (all.containsKey("chat") && all.get("chat") instanceof Map<?, ?> chatMap) {
				if (chatMap.containsKey("systemPrompt")) {
					config.setSystemPrompt(String.valueOf(chatMap.get("systemPrompt")));
				}
			}

			// Apply search settings
			if (all.containsKey("search") && all.get("search") instanceof Map<?, ?> searchMap) {
				// At construction no reload callback can be registered yet, so the change flag is
				// not used here.
				applySearchSettings(searchMap);
			}

			log.info("Loaded persisted settings from {}", SETTINGS_FILE);
		} catch (IOException e) {
			log.warn("Failed to load persisted settings from {}", SETTINGS_FILE, e);
		}
	}

	// ── Handlers: GET/POST /api/pulse/users ─────────────────────────────────

	private void handleUsers(HttpExchange exchange) throws IOException {
		JwtClaims user = PulseHttpServer.currentUser();
		if (user == null) {
			PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
			return;
		}

		// Authorize: gated on 'org.invite' permission (or legacy ADMIN fallback).
		if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "org.invite", "/api/pulse/users")) {
			return;
		}

		String method = exchange.getRequestMethod().toUpperCase();
		switch (method) {
			case "GET" -> listUsers(exchange, user);
			case "POST" -> createUser(exchange, user);
			default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
		}
	}

	private void listUsers(HttpExchange exchange, JwtClaims currentUser) throws IOException {
		List<PulseUser> users = userStore.listAll();
		List<Map<String, Object>> userList = new ArrayList<>();
		for (PulseUser u : users) {
			Map<String, Object> userMap = new LinkedHashMap<>();
			userMap.put("id", u.id());
			userMap.put("username", u.username());
			userMap.put("roles", u.roles().stream().map(Enum::name).toList());
			userMap.put("enabled", u.enabled());
			userMap.put("createdAt", u.createdAt());
			userList.add(userMap);
		}
		auditLog.record(currentUser.userId(), "USERS_LIST", "/api/pulse/users", true);
		PulseHttpServer.sendJsonResponse(exchange, 200,
				Map.of("users", userList, "count", userList.size()));
	}

	@SuppressWarnings("unchecked")
	private void createUser(HttpExchange exchange, JwtClaims currentUser) throws IOException {
		String body = PulseHttpServer.readRequestBody(exchange);
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Invalid JSON: " + e.getMessage()));
			return;
		}

		// The casts throw ClassCastException if either field is present but not a JSON string. The
		// null and blank checks below then cover missing or empty values.
		String username = (String) request.get("username");
		String password = (String) request.get("password");

		if (username == null || username.isBlank() || password == null || password.isBlank()) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Username and password are required"));
			return;
		}

		// The limit counts Java chars, so a seven-character password is rejected and an
		// eight-character one passes.
		if (password.length() < 8) {
			PulseHttpServer.sendJsonResponse(exchange, 400,
					Map.of("error", "Password must be at least 8 characters"));
			return;
		}

		// Check for existing username
		if (userStore.findByUsername(username).isPresent()) {
			PulseHttpServer.sendJsonResponse(exchange, 409,
					Map.of("error", "Username already exists"));
			return;
		}

		// Parse roles
		Set<PulseUser.PulseRole> roles;
		Object rolesObj = request.get("roles");
		// Role names are matched case-insensitively, and unknown names are dropped. For example
		// ["admin","bogus"] gives {ADMIN}. An empty list, a list of only unknown names, or a
		// missing field all give {MEMBER}.
		if (rolesObj instanceof List<?> rolesList) {
			EnumSet<PulseUser.PulseRole> parsed = EnumSet.noneOf(PulseUser.PulseRole.class);
			for (Object r : rolesList) {
				try {
					parsed.add(PulseUser.PulseRole.valueOf(r.toString().toUpperCase()));
				} catch (IllegalArgumentException ignored) {
				}
			}
			roles = parsed.isEmpty() ? EnumSet.of(PulseUser.PulseRole.MEMBER) : parsed;
		} else {
			roles = EnumSet.of(PulseUser.PulseRole.MEMBER);
		}

		// Only an admin may create another admin; the invite permission alone does not grant it.
		if (roles.contains(PulseUser.PulseRole.ADMIN) && !currentUser.roles().contains(PulseUser.PulseRole.ADMIN)) {
			PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
			return;
		}

		String userId = UUID.randomUUID().toString();
		String passwordHash = PasswordHasher.hash(password);

		// The creation time is stored as an ISO-8601 instant string, and the new account starts
		// enabled.
		PulseUser newUser = new PulseUser(userId, username, passwordHash, roles,
				Instant.now().toString(), true);
		userStore.save(newUser);

		auditLog.record(currentUser.userId(), "USER_CREATED", "user:" + userId, true);
		log.info("User created by {}: {} (roles: {})", currentUser.username(), username, roles);

		// Only the id, name and roles are returned, never the password hash.
		PulseHttpServer.sendJsonResponse(exchange, 201,
				Map.of("userId", userId, "username", username,
						"roles", roles.stream().map(Enum::name).toList(),
						"message", "User created"));
	}

	// ── Handlers: DELETE /api/pulse/users/{userId} ──────────────────────────

	private void handleUserById(HttpExchange exchange) throws IOException {
		JwtClaims user = PulseHttpServer.currentUser();
		if (user == null) {
			PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
			return;
		}

		// Authorize: gated on 'org.remove_member' permission (or legacy ADMIN fallback).
		if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "org.remove_member", "/api/pulse/users")) {
			return;
		}

		if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
			PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
			return;
		}

		String path = exchange.getRequestURI().getPath();
		// Everything after the prefix is taken as the id, so "/api/pulse/users/a/b" gives "a/b",
		// which then fails the lookup with 404.
		String targetUserId = path.substring("/api/pulse/users/".length());
		deleteUserById(exchange, user, targetUserId);
	}

	private void deleteUserById(HttpExchange exchange, JwtClaims user, String targetUserId) throws IOException {

		// Reached with a blank id only from handleUserById, because handleSettingsSection never
		// calls this with a blank id.
		if (targetUserId.isBlank()) {
			PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "User ID required"));
			return;
		}

		// Prevent self-deletion
		if (targetUserId.equals(user.userId())) {
			PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Cannot delete your own account"));
			return;
		}

		// The user is looked up before deletion so the log line can give the username, and so an
		// unknown id returns 404 instead of success.
		Optional<PulseUser> targetUser = userStore.findById(targetUserId);
		if (targetUser.isEmpty()) {
			PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "User not found"));
			return;
		}

		userStore.delete(targetUserId);

		auditLog.record(user.userId(), "USER_DELETED", "user:" + targetUserId, true);
		log.info("User deleted by {}: {}", user.username(), targetUser.get().username());

		PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "User deleted"));
	}
}
