/*
 * Builds a JSON object from a passport's identifying fields, writes it with every object's keys
 * sorted and no whitespace, and hashes the UTF-8 bytes with SHA-256. hashPassport feeds
 * canonicalize, which runs sort before serialising, and sha256Hex turns the digest into lowercase
 * hex, so equal field values always give the same string.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * JSON canonicalisation (sorted object keys, no whitespace) and the SHA-256 of a
 * passport's canonical form, recorded in the PVSC ledger entries.
 */
final class JCS {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private JCS() {
    }

    /** Hex SHA-256 of the canonical JSON of the passport's identifying fields. */
    static String hashPassport(ContextPassport passport) {
        // The insertion order below does not affect the hash, because canonicalize re-sorts keys;
        // a null timestamp or snapshot is written as JSON null, and snapshot bytes as standard
        // Base64.
        ObjectNode n = JsonNodeFactory.instance.objectNode();
        n.put("messageId", passport.messageId());
        n.put("sourceAgentHash", passport.sourceAgentHash());
        n.put("contextStackHash", passport.contextStackHash());
        n.put("timestamp", passport.timestamp() == null ? null : passport.timestamp().toString());
        n.put("topic", passport.topic());
        n.put("stateSnapshot", passport.stateSnapshot() == null
                ? null : Base64.getEncoder().encodeToString(passport.stateSnapshot()));
        if (passport.logicProof() != null) {
            ObjectNode lp = n.putObject("logicProof");
            lp.put("codeHash", passport.logicProof().codeHash());
            lp.put("modelId", passport.logicProof().modelId());
            lp.put("modelHash", passport.logicProof().modelHash());
            lp.put("dataVersion", passport.logicProof().dataVersion());
        }
        n.put("guardianSeed", passport.guardianSeed());
        // The method reference evaluates putArray once, so every element goes into one array; a
        // null list leaves the key out entirely, and element order is kept because only object
        // keys are sorted.
        if (passport.guardianIds() != null) passport.guardianIds().forEach(n.putArray("guardianIds")::add);
        if (passport.votes() != null) passport.votes().forEach(n.putArray("votes")::add);
        n.put("hFinal", passport.hFinal());
        return sha256Hex(canonicalize(n));
    }

    /** Canonical text of a JSON tree: object keys sorted recursively, compact. */
    static String canonicalize(JsonNode node) {
        try {
            // Any serialisation failure becomes an unchecked IllegalStateException.
            return MAPPER.writeValueAsString(sort(node));
        } catch (Exception e) {
            throw new IllegalStateException("JSON canonicalisation failed", e);
        }
    }

    /**
     * Recursively turns objects into TreeMaps and arrays into lists, leaving scalars as JsonNodes
     * for the mapper to write; e.g. {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
     */
    private static Object sort(JsonNode node) {
        if (node.isObject()) {
            Map<String, Object> m = new TreeMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                var e = it.next();
                m.put(e.getKey(), sort(e.getValue()));
            }
            return m;
        }
        if (node.isArray()) {
            var list = new java.util.ArrayList<Object>();
            for (JsonNode c : node) list.add(sort(c));
            return list;
        }
        return node;
    }

    private static String sha256Hex(String s) {
        try {
            // HexFormat.of() gives lowercase hex, two characters per byte, so the result is 64
            // characters long.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
