package com.cydato.pulse.api.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * MCP pack.
 *
 * A pack bundles the plugins an operator usually needs together for a
 * given use case. Packs are pure content &mdash; JSON-loaded from the
 * {@code mcp-packs/} classpath resources by {@link McpPackRegistry}.
 *
 * Nothing here authenticates &mdash; packs only name the plugin IDs to install and
 * link to vendor docs for the credential prompt.
 *
 * <p>Unknown JSON properties are ignored when deserialising.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record McpPack(
        String id,
        String name,
        String icon,
        String description,
        List<String> industries,
        List<PackPlugin> plugins,
        List<DefaultContentFeed> defaultContentFeeds) {

    /**
     * One plugin reference within a pack.
     *
     * @param pluginId plugin identifier
     * @param displayName human label
     * @param role role label of the plugin within the pack
     * @param required false = optional enhancement
     * @param credentialDocsUrl vendor link for the credential set-up docs
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PackPlugin(
            String pluginId,
            String displayName,
            String role,
            boolean required,
            String credentialDocsUrl) { }

    /**
     * A default content feed bundled with a pack.
     *
     * @param type feed type discriminator
     * @param label human label for the feed
     * @param channelId channel the feed refers to
     * @param feedUrl feed URL
     * @param tags free-form tags
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DefaultContentFeed(
            String type,
            String label,
            String channelId,
            String feedUrl,
            List<String> tags) { }
}
