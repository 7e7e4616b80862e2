/*
 * Builds SecretProvider lambdas chosen by a case-insensitive provider name. Any name other than
 * env or file throws IllegalArgumentException. The file provider reads its properties once, at
 * creation. The env provider reads the environment on every lookup.
 */
package com.cydato.mcp.vault;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Creates the secret provider named in the vault config: {@code env} reads environment variables
 * (path {@code db/password} reads {@code DB_PASSWORD}, after an optional {@code prefix}), and
 * {@code file} reads a properties file given by {@code path}.
 */
public final class SecretProviderRegistry {

    private SecretProviderRegistry() {
    }

    public static SecretProvider create(String provider, Map<String, Object> config) {
        Map<String, Object> cfg = config == null ? Map.of() : config;
        return switch (provider.toLowerCase()) {
            case "env" -> {
                String prefix = String.valueOf(cfg.getOrDefault("prefix", ""));
                // For example, prefix APP_ and path db/password give APP_DB_PASSWORD. The prefix
                // is prepended as given and is not upper-cased.
                yield path -> require(path, System.getenv(prefix + path.replaceAll("[^A-Za-z0-9]", "_").toUpperCase()));
            }
            case "file" -> {
                Object file = cfg.get("path");
                if (file == null) {
                    throw new IllegalArgumentException("Secret provider 'file' requires 'config.path'");
                }
                Properties props = new Properties();
                // A missing or unreadable file fails at create time with UncheckedIOException, not
                // on the first lookup.
                try (InputStream is = Files.newInputStream(Path.of(file.toString()))) {
                    props.load(is);
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read secrets file " + file, e);
                }
                yield path -> require(path, props.getProperty(path));
            }
            default -> throw new IllegalArgumentException(
                    "Unknown secret provider '" + provider + "'. Supported: none, env, file");
        };
    }

    private static String require(String path, String value) {
        // Both providers report an absent value as IllegalStateException, which is what the
        // SecretProvider contract declares.
        if (value == null) {
            throw new IllegalStateException("No secret found for vault://" + path);
        }
        return value;
    }
}
