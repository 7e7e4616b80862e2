package com.cydato.pulse.api;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The channel actuator's ledgers on the org's event topics: launched campaigns are recorded on
 * {@code resonance-campaigns}, and a creative resolves to its live ad through the
 * {@code creative-ads} links that creative insights publish.
 */
public final class ResonanceAdLedger implements ResonanceChannelActuator.CampaignLedger,
        ResonanceChannelActuator.CreativeLedger {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String CAMPAIGNS = "resonance-campaigns";
    private static final int SCAN = 1000;

    private final PulseEventBus eventBus;

    public ResonanceAdLedger(PulseEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void record(String orgId, String channel, String pluginId, String campaignId, String adSetId) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("channel", channel);
        rec.put("pluginId", pluginId);
        rec.put("campaignId", campaignId);
        rec.put("adSetId", adSetId);
        eventBus.publish(orgId, CAMPAIGNS, channel + ":" + pluginId, MAPPER.valueToTree(rec).toString());
    }

    @Override
    public List<String> adsets(String orgId, String channel, String pluginId) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : recent(orgId, CAMPAIGNS)) {
            String id = n.path("adSetId").asText("");
            if (channel.equals(n.path("channel").asText()) && pluginId.equals(n.path("pluginId").asText())
                    && !id.isBlank() && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** The newest link for the creative: {@code [adId, channel]}, or null when it has none. */
    @Override
    public String[] lookup(String orgId, String creativeId) {
        for (JsonNode n : recent(orgId, "creative-ads")) {
            if (creativeId.equals(n.path("creative").asText())) {
                return new String[] {n.path("adId").asText(null), n.path("channel").asText(null)};
            }
        }
        return null;
    }

    /** The topic's recent events, newest first. */
    private List<JsonNode> recent(String orgId, String topic) {
        List<JsonNode> out = new ArrayList<>();
        for (StreamEvent ev : eventBus.getRecentEvents(orgId, topic, SCAN, 0L)) {
            try {
                out.add(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
            } catch (Exception ignored) { /* skip malformed */ }
        }
        return out;
    }
}
