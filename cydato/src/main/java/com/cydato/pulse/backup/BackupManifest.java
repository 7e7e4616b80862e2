package com.cydato.pulse.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsed signed backup manifest: the {@code artefacts} object maps each file
 * path (relative to the backup folder) to its lower-case hex SHA-256.
 */
public record BackupManifest(Map<String, String> artefacts) {

    private static final ObjectMapper JSON = new ObjectMapper();

    public BackupManifest {
        artefacts = artefacts == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(artefacts));
    }

    /**
     * Parses manifest JSON. A missing {@code artefacts} object yields an empty map.
     *
     * @throws BackupManifestVerifier.BackupVerificationException when the text is not a JSON
     *         object or an artefact hash is not a string
     */
    public static BackupManifest parse(String json) {
        JsonNode root;
        try {
            root = JSON.readTree(json);
        } catch (Exception e) {
            throw new BackupManifestVerifier.BackupVerificationException("manifest is not valid JSON: " + e.getMessage(), e);
        }
        if (root == null || !root.isObject()) {
            throw new BackupManifestVerifier.BackupVerificationException("manifest is not a JSON object");
        }
        Map<String, String> artefacts = new LinkedHashMap<>();
        JsonNode a = root.path("artefacts");
        for (Iterator<Map.Entry<String, JsonNode>> it = a.fields(); it.hasNext(); ) {
            var e = it.next();
            if (!e.getValue().isTextual()) {
                throw new BackupManifestVerifier.BackupVerificationException(
                        "manifest artefact hash is not a string: " + e.getKey());
            }
            artefacts.put(e.getKey(), e.getValue().asText());
        }
        return new BackupManifest(artefacts);
    }
}
