package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Default {@link ChannelActuator} — <b>strategy-driven</b>, by channel
 * <i>kind</i>:
 *
 * <ul>
 *   <li><b>creative</b> — a <i>piece of content</i>. A {@code kill} resolves
 *       the creative to its live ad id (via the {@link CreativeLedger}) and
 *       pauses it through that network ({@code meta-ads.pause_ad}); a
 *       {@code scale} becomes an intent.</li>
 *   <li><b>network</b> (Facebook, Google, X, TikTok, LinkedIn…) — paid
 *       awareness. Budget flows to the connected acquisition r&eacute;gie plugin
 *       ({@code <channel>-ads}); when absent the plan stands as a manual
 *       intent.</li>
 *   <li><b>influencer</b> — managed offline; reported as manual.</li>
 * </ul>
 */
public final class ResonanceChannelActuator implements ChannelActuator {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Converts a total budget to a daily one: 900 becomes 30.00 and 1000 becomes 33.33. Both the
     * campaign budget and the per-ad-set split start from this figure.
     */
    private static final double DAILY_DIVISOR = 30.0;

    /** Result of a tool call — value-type, plugin-API-independent. */
    public record Invoked(boolean ok, String output, String error) {}

    /** Calls a tool on an org's connected plugin. */
    @FunctionalInterface
    public interface ToolInvoker {
        Invoked invoke(String orgId, String fullToolName, Map<String, Object> params);
    }

    /** True when an org has {@code pluginId} connected. */
    @FunctionalInterface
    public interface ChannelConnectivity {
        boolean isConnected(String orgId, String pluginId);
    }

    /** Emits a structured intent for freeform/manual channels. */
    @FunctionalInterface
    public interface IntentEmitter {
        void emit(String orgId, String channel, Map<String, Object> intent);
    }

    /**
     * Ledger of the campaigns Resonance has launched per org+channel, so a
     * {@code raise}/{@code cut} re-budgets the existing adsets instead of
     * creating a fresh campaign each cycle.
     */
    public interface CampaignLedger {
        void record(String orgId, String channel, String pluginId,
                    String campaignId, String adSetId);
        /** Previously-touched ad-set ids for this org+channel (may be empty). */
        List<String> adsets(String orgId, String channel, String pluginId);
    }

    /** Resolves a creative id to {@code [liveAdId, channel]} (either may be null). */
    @FunctionalInterface
    public interface CreativeLedger {
        String[] lookup(String orgId, String creativeId);
    }

    private final ToolInvoker tools;
    private final ChannelConnectivity connectivity;
    private final IntentEmitter intents;
    private final CampaignLedger ledger;
    private final CreativeLedger creativeLedger;

    public ResonanceChannelActuator(ToolInvoker tools,
                                    ChannelConnectivity connectivity,
                                    IntentEmitter intents,
                                    CampaignLedger ledger) {
        this(tools, connectivity, intents, ledger, null);
    }

    public ResonanceChannelActuator(ToolInvoker tools,
                                    ChannelConnectivity connectivity,
                                    IntentEmitter intents,
                                    CampaignLedger ledger,
                                    CreativeLedger creativeLedger) {
        this.tools = tools;
        this.connectivity = connectivity;
        this.intents = intents;
        this.ledger = ledger;
        this.creativeLedger = creativeLedger;
    }

    @Override
    public String apply(String orgId, String channel, String kind, String action, double budget) {
        // A null kind becomes "" and falls through to the offline branch, which emits an intent
        // and returns "manual".
        String k = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
        if ("creative".equals(k)) {
            return creative(orgId, channel, action, budget);
        }
        // Influencers return "manual" without emitting any intent.
        if ("influencer".equals(k)) {
            return "manual";
        }
        if (!"network".equals(k)) {
            emitIntent(orgId, channel, action, budget, "offline channel — no programmatic actuator");
            return "manual";
        }
        // The plugin is resolved before the action is read. A network with no connected plugin
        // yields "manual:not-connected" even for an action that would otherwise be "unsupported".
        String plugin = resolvePlugin(orgId, channel);
        if (plugin == null) {
            emitIntent(orgId, channel, action, budget, "no connected régie plugin for channel");
            return "manual:not-connected";
        }
        // A null action becomes "" and returns "unsupported", and no intent is emitted.
        String a = action == null ? "" : action.toLowerCase(Locale.ROOT);
        return switch (a) {
            case "start" -> start(orgId, channel, plugin, budget);
            case "raise", "cut" -> adjust(orgId, channel, plugin, budget);
            default -> "unsupported";
        };
    }

    /** First-time launch: create the campaign AND record its ids for the ledger. */
    private String start(String orgId, String channel, String plugin, double budget) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "Resonance · autopilot · " + channel);
        // The tool receives the daily figure, not the total handed to apply.
        params.put("budget", dailyBudget(budget));
        params.put("objective", "sales");
        Invoked res = tools.invoke(orgId, plugin + ".create_targeted_campaign", params);
        if (!res.ok()) {
            return "failed:" + res.error();
        }
        // Index 0 holds the campaign id and index 1 the ad-set id, and either may be null.
        String[] ids = parseCampaignIds(res.output());
        // A campaign is recorded only when an ad-set id was parsed, though its campaign id may
        // still be null. Without a record, a later raise/cut has to list ad sets live.
        if (ledger != null && ids[1] != null) {
            ledger.record(orgId, channel, plugin, ids[0], ids[1]);
        }
        return "executed";
    }

    /**
     * raise/cut adjust the <b>existing</b> adsets' daily budget (split across
     * them) — never a new campaign. Ad-set ids come from the {@link CampaignLedger}
     * first, falling back to a live {@code list_ad_sets} when the ledger is empty.
     * Falls back to a queued intent if no adset is discoverable or the write tool
     * is unavailable.
     */
    private String adjust(String orgId, String channel, String plugin, double budget) {
        // The ledger result goes into a fresh ArrayList. With no ledger, the live listing below is
        // the only source of ad-set ids.
        List<String> adsets = ledger == null
                ? new ArrayList<>() : new ArrayList<>(ledger.adsets(orgId, channel, plugin));
        if (adsets.isEmpty()) {
            // A failed listing leaves the list empty, so the call ends as "queued" below.
            Invoked list = tools.invoke(orgId, plugin + ".list_ad_sets", new LinkedHashMap<>());
            if (list.ok()) {
                adsets = parseAdsetIds(list.output());
            }
        }
        if (adsets.isEmpty()) {
            // The intent carries action "budget" and the total budget, not raise/cut or the daily
            // figure.
            emitIntent(orgId, channel, "budget", budget, "no ad-set found to adjust");
            return "queued";
        }
        // The daily budget is rounded before the split and each share is rounded again. For
        // example, 1000 gives 33.33 a day, and 3 ad sets get 11.11 each.
        double dailyPer = dailyBudget(budget) / adsets.size();
        int ok = 0;
        String lastErr = null;
        for (String adsetId : adsets) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("adset_id", adsetId);
            params.put("daily_budget_cad", round2(dailyPer));
            Invoked res = tools.invoke(orgId, plugin + ".set_daily_budget", params);
            // Failures do not stop the loop, and only the last error is kept for the intent.
            if (res.ok()) ok++; else lastErr = res.error();
        }
        // A single successful ad set is enough to report "executed", even if the others failed.
        if (ok > 0) {
            return "executed";
        }
        emitIntent(orgId, channel, "budget", budget, "set_daily_budget unavailable: " + lastErr);
        return "queued";
    }

    /**
     * Acts on a <b>creative</b> — a piece of content. A kill/pause/cut resolves
     * the creative to its live ad id and pauses it through that network's plugin
     * ({@code <network>-ads.pause_ad}). With no tracked ad id, or for a scale,
     * it falls back to a queued intent — a pause is never fabricated.
     */
    private String creative(String orgId, String creativeId, String action, double budget) {
        String a = action == null ? "" : action.toLowerCase(Locale.ROOT);
        // Kill, pause and cut all pause the ad. Every other action, including null, is handled as
        // a scale and queued.
        boolean kill = a.equals("kill") || a.equals("pause") || a.equals("cut");
        // The lookup result may be shorter than two entries, so each index is checked before it is
        // read.
        String[] tracked = creativeLedger == null ? null : creativeLedger.lookup(orgId, creativeId);
        String adId = tracked != null && tracked.length > 0 ? tracked[0] : null;
        String channel = tracked != null && tracked.length > 1 ? tracked[1] : null;
        if (kill && adId != null && !adId.isBlank()) {
            // A null channel from the ledger gives no candidates, so no plugin resolves. The call
            // then falls through to the intent below without calling pause_ad.
            String plugin = resolvePlugin(orgId, channel);
            if (plugin != null) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("ad_id", adId);
                Invoked res = tools.invoke(orgId, plugin + ".pause_ad", params);
                if (res.ok()) {
                    return "executed";
                }
                // A failed pause still returns "queued" and reports the tool's error in the
                // intent.
                emitCreativeIntent(orgId, creativeId, action, channel, "pause_ad failed: " + res.error());
                return "queued";
            }
        }
        // A scale needs new ad creation; an untracked kill has no id to act on —
        // both become an intent, never a faked cut.
        emitCreativeIntent(orgId, creativeId, action, channel,
                kill ? "no tracked ad id for creative — cannot pause live"
                     : "scale needs new ad creation");
        return "queued";
    }

    /** Emits a best-effort intent for an unactionable creative action. */
    private void emitCreativeIntent(String orgId, String creativeId, String action,
                                    String channel, String reason) {
        Map<String, Object> intent = new LinkedHashMap<>();
        intent.put("kind", "creative");
        intent.put("creative", creativeId);
        intent.put("action", action);
        if (channel != null) {
            intent.put("channel", channel);
        }
        intent.put("reason", reason);
        try {
            // With no channel known, the creative id stands in as the emit target. Emit errors are
            // swallowed so the caller still gets its status.
            intents.emit(orgId, channel != null ? channel : creativeId, intent);
        } catch (RuntimeException ignored) {
            // best-effort
        }
    }

    /** Parses {@code list_ad_sets} output → the live ad-set/adgroup ids. */
    static List<String> parseAdsetIds(String output) {
        List<String> ids = new ArrayList<>();
        if (output == null || output.isBlank()) {
            return ids;
        }
        try {
            // A missing "adsets" field iterates as empty. Entries without a non-blank id are
            // skipped, and any parse error yields an empty list.
            for (JsonNode s : MAPPER.readTree(output).path("adsets")) {
                String id = s.path("id").asText("");
                if (!id.isBlank()) {
                    ids.add(id);
                }
            }
        } catch (Exception ignored) {
            // unparseable → empty
        }
        return ids;
    }

    /** Pulls campaign + ad-set ids out of a {@code create_targeted_campaign} result across channels. */
    static String[] parseCampaignIds(String output) {
        String campaignId = null;
        String adSet = null;
        if (output == null || output.isBlank()) {
            return new String[]{null, null};
        }
        try {
            JsonNode n = MAPPER.readTree(output);
            campaignId = text(n, "campaignId");
            // Networks name the ad-set level differently. The first key with a non-blank value
            // wins, in this order.
            for (String key : new String[]{"adSetId", "adGroupId", "adSquadId", "lineItemId"}) {
                String v = text(n, key);
                if (v != null) {
                    adSet = v;
                    break;
                }
            }
        } catch (Exception ignored) {
            // unparseable output → nulls; ledger skipped
        }
        return new String[]{campaignId, adSet};
    }

    private static String text(JsonNode n, String key) {
        JsonNode v = n.get(key);
        // Returns null for a missing key or a blank value, including object nodes, whose text is
        // "".
        return v != null && !v.asText("").isBlank() ? v.asText() : null;
    }

    /**
     * The r&eacute;gie plugin id to act through. The channel names the platform
     * ({@code meta}, {@code google}…); the connected plugin is the acquisition
     * r&eacute;gie {@code <provider>-ads} for that platform. Candidate order:
     * the known-provider table, then the channel itself as a fallback, then
     * {@code <channel>-ads}.
     */
    private String resolvePlugin(String orgId, String channel) {
        // Candidates are tried in order and the first connected one wins, so an alias beats the
        // raw channel name.
        for (String candidate : pluginCandidates(channel)) {
            if (connectivity.isConnected(orgId, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Ordered candidate plugin ids for a channel (most specific first). */
    static List<String> pluginCandidates(String channel) {
        List<String> out = new ArrayList<>();
        // "Facebook" gives [meta-ads, facebook, facebook-ads], and "meta" gives [meta-ads, meta].
        // "tiktok-ads" gives only itself, while null or blank gives an empty list, so
        // resolvePlugin returns null.
        String c = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        String alias = switch (c) {
            case "meta", "facebook", "instagram" -> "meta-ads";
            case "x", "twitter" -> "x-ads";
            case "tiktok" -> "tiktok-ads";
            case "pinterest" -> "pinterest-ads";
            case "snapchat" -> "snapchat-ads";
            case "google" -> "google-ads";
            case "reddit" -> "reddit-ads";
            case "linkedin" -> "linkedin-ads";
            default -> null;
        };
        if (alias != null) {
            out.add(alias);
        }
        // Duplicates are skipped so the same plugin id is not checked twice.
        if (!c.isBlank() && !out.contains(c)) {
            out.add(c);
        }
        if (!c.isBlank() && !c.endsWith("-ads")) {
            String withAds = c + "-ads";
            if (!out.contains(withAds)) {
                out.add(withAds);
            }
        }
        return out;
    }

    /** Emits a best-effort intent for an unactionable channel/action. */
    private void emitIntent(String orgId, String channel, String action,
                            double budget, String reason) {
        Map<String, Object> intent = new LinkedHashMap<>();
        intent.put("channel", channel);
        intent.put("action", action);
        // Intents carry the total budget rounded to cents, not the daily figure.
        intent.put("budget", round2(budget));
        intent.put("reason", reason);
        // Emission is best-effort, so a failing emitter never changes the status apply returns.
        try {
            intents.emit(orgId, channel, intent);
        } catch (RuntimeException ignored) {
            // best-effort
        }
    }

    private static double dailyBudget(double total) {
        return round2(total / DAILY_DIVISOR);
    }

    private static double round2(double v) {
        // Rounds half up to cents, so 33.333 becomes 33.33 and 0.125 becomes 0.13.
        return Math.round(v * 100d) / 100d;
    }
}
