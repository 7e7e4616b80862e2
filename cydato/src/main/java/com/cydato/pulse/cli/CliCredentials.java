/*
 * Keeps the CLI's named logins in memory as an insertion-ordered map plus the name of the active
 * profile, loaded from a JSON file and written back only when save is called. load reads the
 * "profiles" and "current" keys, and falls back to an empty store under "default" when the file
 * does not exist; put, remove and switchProfile change memory only. Looking up a name that is not
 * stored returns a shared all-null profile instead of null, so callers can test isLoggedIn
 * directly. save creates the parent folder, limits the file to owner read/write where POSIX
 * permissions exist, and then rewrites the whole document.
 */
package com.cydato.pulse.cli;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The CLI's stored logins: named profiles (server URL, JWT, refresh token, username, active org)
 * and which one is active. Kept as JSON in {@code ~/.pulse/credentials.json} (or
 * {@code $PULSE_CLI_HOME/credentials.json}), next to {@link CliSecrets}, owner read/write only.
 */
public final class CliCredentials {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_PROFILE = "default";
    /**
     * Shared logged-out profile for any unknown name; every field is null, so isLoggedIn is false.
     */
    private static final Profile EMPTY = new Profile(null, null, null, null, null, null);

    /** One stored login. */
    public record Profile(String server, String token, String refresh, String username,
                          String orgId, String orgName) {
        /**
         * Keeps the is-getter from being written to the file by Jackson as an extra "loggedIn"
         * property.
         */
        @JsonIgnore
        public boolean isLoggedIn() { return token != null && !token.isBlank(); }
    }

    private final Path storePath;
    private final Map<String, Profile> profiles;
    /**
     * May name a profile that is not stored; current() then yields EMPTY.
     */
    private String current;

    private CliCredentials(Path storePath, Map<String, Profile> profiles, String current) {
        this.storePath = storePath;
        this.profiles = profiles;
        this.current = current;
    }

    public static CliCredentials load() { return load(defaultPath()); }

    static CliCredentials load(Path path) {
        // No file yet means an empty store whose active name is "default"; nothing is written
        // until save.
        if (!Files.exists(path)) return new CliCredentials(path, new LinkedHashMap<>(), DEFAULT_PROFILE);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = MAPPER.readValue(path.toFile(), Map.class);
            Map<String, Profile> out = new LinkedHashMap<>();
            // A missing or non-object "profiles" value gives no profiles rather than an error.
            if (raw.get("profiles") instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    // A malformed profile entry makes convertValue throw IllegalArgumentException,
                    // which the catch below reports like a parse failure.
                    out.put(String.valueOf(e.getKey()), MAPPER.convertValue(e.getValue(), Profile.class));
                }
            }
            Object cur = raw.get("current");
            // A missing, non-string or blank "current" falls back to "default".
            return new CliCredentials(path, out, cur instanceof String s && !s.isBlank() ? s : DEFAULT_PROFILE);
        } catch (IOException | IllegalArgumentException e) {
            throw new RuntimeException("Failed to read credentials at " + path + ": " + e.getMessage()
                    + " — delete the file and log in again");
        }
    }

    /** The active profile, or an empty (logged-out) one when none is stored under its name. */
    public Profile current() { return profile(current); }

    public String currentProfileName() { return current; }

    /** The named profile, or an empty (logged-out) one. */
    public Profile profile(String name) { return profiles.getOrDefault(name, EMPTY); }

    public boolean hasProfile(String name) { return profiles.containsKey(name); }

    public Map<String, Profile> all() { return Collections.unmodifiableMap(profiles); }

    /**
     * Replaces any profile of the same name; persists only after save.
     */
    public void put(String name, Profile profile) { profiles.put(name, profile); }

    public void remove(String name) { profiles.remove(name); }

    /**
     * The name is not checked against stored profiles.
     */
    public void switchProfile(String name) { current = name; }

    /** The first stored profile whose server URL equals {@code server} (trailing slashes ignored), or null. */
    public Profile profileForServer(String server) {
        if (server == null) return null;
        String want = trimSlash(server);
        for (Profile p : profiles.values()) {
            if (p.server() != null && trimSlash(p.server()).equals(want)) return p;
        }
        return null;
    }

    public void save() {
        try {
            if (storePath.getParent() != null) Files.createDirectories(storePath.getParent());
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("current", current);
            doc.put("profiles", profiles);
            Set<PosixFilePermission> ownerOnly = Set.of(PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);
            try {
                // A new file gets owner-only permissions at creation, before the tokens are
                // written into it; the next call also narrows an existing file.
                if (!Files.exists(storePath)) {
                    Files.createFile(storePath, PosixFilePermissions.asFileAttribute(ownerOnly));
                }
                Files.setPosixFilePermissions(storePath, ownerOnly);
            } catch (UnsupportedOperationException ignored) {}
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(storePath.toFile(), doc);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write credentials to " + storePath + ": " + e.getMessage());
        }
    }

    /** {@code $PULSE_CLI_HOME/credentials.json} or {@code ~/.pulse/credentials.json}. */
    public static Path defaultPath() {
        String envHome = System.getenv("PULSE_CLI_HOME");
        if (envHome != null && !envHome.isBlank()) return Paths.get(envHome, "credentials.json");
        return Paths.get(System.getProperty("user.home"), ".pulse", "credentials.json");
    }

    private static String trimSlash(String s) { return s.replaceAll("/+$", ""); }
}
