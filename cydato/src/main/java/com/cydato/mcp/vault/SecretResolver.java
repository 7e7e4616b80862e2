package com.cydato.mcp.vault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code vault://path} references in strings and config maps by the secrets they name.
 */
public class SecretResolver {

    private static final Pattern VAULT_REF = Pattern.compile("vault://([^\\s\"',}]+)");

    private final SecretProvider provider;

    public SecretResolver(SecretProvider provider) {
        this.provider = provider;
    }

    public static boolean containsVaultRef(String value) {
        return value != null && VAULT_REF.matcher(value).find();
    }

    public String resolveString(String value) {
        if (!containsVaultRef(value)) {
            return value;
        }
        Matcher m = VAULT_REF.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps any $ or backslash in a secret literal, instead of letting
            // appendReplacement read them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(provider.getSecret(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A copy of the map with every string, also in nested maps and lists, resolved. */
    public Map<String, Object> resolveMap(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(k, resolveValue(v)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Object resolveValue(Object value) {
        if (value instanceof String s) {
            return resolveString(s);
        }
        if (value instanceof Map<?, ?> m) {
            return resolveMap((Map<String, Object>) m);
        }
        if (value instanceof List<?> list) {
            // Lists are rebuilt as new ArrayLists, so the caller's list is never changed.
            List<Object> out = new ArrayList<>();
            for (Object o : list) {
                out.add(resolveValue(o));
            }
            return out;
        }
        return value;
    }
}
