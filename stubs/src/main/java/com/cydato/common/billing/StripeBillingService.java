package com.cydato.common.billing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * STAND-IN for the Stripe billing service (an outside payment service that is not rebuilt here).
 * It reports nothing to Stripe and holds no paid state; it carries only the JSON helper the
 * licence code uses.
 */
public class StripeBillingService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Parses a JSON object into strings, numbers, booleans, lists and maps. */
    public static Map<String, Object> parseJson(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }
}
