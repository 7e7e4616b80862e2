package com.cydato.pulse.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the spec file a command sends (agent, pipeline, user, role, SSO, plugin …): JSON for a
 * {@code .json} file, YAML otherwise; {@code -} reads stdin. Every failure is an
 * {@link IllegalArgumentException} whose message the command prints (usage error, exit 2).
 */
public final class CliFileLoader {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final YAMLMapper YAML = new YAMLMapper();

    private CliFileLoader() {}

    public static Map<String, Object> load(String file) {
        if (file == null || file.isBlank()) throw new IllegalArgumentException("No spec file given (--file <path>)");
        try {
            byte[] bytes;
            if ("-".equals(file)) {
                bytes = System.in.readAllBytes();
            } else {
                Path p = Path.of(file);
                if (!Files.isRegularFile(p)) throw new IllegalArgumentException("File not found: " + file);
                bytes = Files.readAllBytes(p);
            }
            ObjectMapper mapper = file.toLowerCase(Locale.ROOT).endsWith(".json") ? JSON : YAML;
            Map<String, Object> doc = mapper.readValue(bytes, new TypeReference<Map<String, Object>>() {});
            if (doc == null) throw new IllegalArgumentException("File is empty: " + file);
            return doc;
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not parse " + file + " (expected a JSON/YAML mapping): "
                    + e.getMessage());
        }
    }
}
