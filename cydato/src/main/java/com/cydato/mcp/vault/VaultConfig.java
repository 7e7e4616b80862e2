package com.cydato.mcp.vault;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which secret provider resolves vault:// references ("none" turns resolution off), its settings
 * and how long resolved secrets are cached.
 */
public class VaultConfig {

    @JsonProperty("provider")
    private String provider = "none";
    @JsonProperty("config")
    private Map<String, Object> config = new LinkedHashMap<>();
    @JsonProperty("cache-ttl-seconds")
    private long cacheTtlSeconds;

    public String getProvider() { return provider; }
    public Map<String, Object> getConfig() { return config; }
    public long getCacheTtlSeconds() { return cacheTtlSeconds; }
}
