/*
 * Wraps a MicrosoftGraphClient, which holds the configuration and connection state, in three tools
 * for Teams online meetings. Each tool normalises its string parameters with requireStr, fails
 * early when a required one is empty, calls the Graph client, and pulls fields from the JSON reply
 * with extractJson. The usual order is create_meeting for an id and join URL, then list_recordings
 * on that meeting id, then download_recording with one recording id. That last tool returns a JSON
 * object with a content URL, not the recording bytes.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Teams plugin — online meetings + recordings via Microsoft Graph.
 *
 * Schedules a meeting, then resolves its recordings (the content URL is handed
 * back for the pipeline to fetch). Auth is delegated to {@link MicrosoftGraphClient}.
 */
public final class MsTeamsMeetingPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MsTeamsMeetingPlugin.class);

    /**
     * One client shared by all three tools; initialize, shutdown and isConnected all delegate to
     * it.
     */
    private final MicrosoftGraphClient graph = new MicrosoftGraphClient();

    @Override public String pluginId() { return "ms_teams"; }
    @Override public String displayName() { return "Microsoft Teams (meetings)"; }

    @Override
    public String description() {
        return "Create Microsoft Teams online meetings and retrieve their recordings via "
                + "Microsoft Graph. Used by meeting-intelligence and voice pipelines to "
                + "schedule a meeting and pull the recording for transcription.";
    }

    @Override public boolean isConnected() { return graph.isConnected(); }

    @Override
    public List<ConfigField> getConfigFields() { return MicrosoftGraphClient.configFields(); }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // The second argument is a label naming this consumer of the shared Graph setup.
        graph.initialize(config, "Microsoft Teams meetings");
        log.info("ms_teams (meetings) plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new CreateMeetingTool(), new ListRecordingsTool(), new DownloadRecordingTool());
    }

    @Override
    public void shutdown() {
        graph.shutdown();
        log.info("ms_teams (meetings) plugin shut down");
    }

    /**
     * Maps null, blank and the literal text "null" to an empty string and trims anything else,
     * e.g. "  abc " becomes "abc". Callers test isEmpty() for required fields.
     */
    private static String requireStr(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null) return "";
        String s = v.toString();
        return (s.isBlank() || "null".equals(s)) ? "" : s.trim();
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    private class CreateMeetingTool implements McpTool {
        @Override public String name() { return "ms_teams.create_meeting"; }
        @Override public String description() {
            return "Schedule a Teams online meeting. Times are ISO-8601 with offset "
                    + "(e.g. 2026-06-10T14:00:00Z). Returns the join URL.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("subject", "string", "Meeting subject", true),
                    new ParameterDef("start", "string", "Start datetime (ISO-8601 with offset)", true),
                    new ParameterDef("end", "string", "End datetime (ISO-8601 with offset)", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // All three fields are read before any check, and the first empty one in subject,
            // start, end order decides the failure message.
            String subject = requireStr(params, "subject");
            String start = requireStr(params, "start");
            String end = requireStr(params, "end");
            if (subject.isEmpty()) return ToolResult.fail("subject is required");
            if (start.isEmpty()) return ToolResult.fail("start is required");
            if (end.isEmpty()) return ToolResult.fail("end is required");
            try {
                // The request JSON is built by hand; each value passes through esc before being
                // placed between quotes.
                String body = "{\"subject\":\"" + MicrosoftGraphClient.esc(subject) + "\","
                        + "\"startDateTime\":\"" + MicrosoftGraphClient.esc(start) + "\","
                        + "\"endDateTime\":\"" + MicrosoftGraphClient.esc(end) + "\"}";
                // Creates the meeting for the signed-in user; the reply supplies both the join URL
                // and the meeting id later tools need.
                String json = graph.post("/me/onlineMeetings", body);
                String joinUrl = MicrosoftGraphClient.extractJson(json, "joinUrl");
                String id = MicrosoftGraphClient.extractJson(json, "id");
                log.info("ms_teams.create_meeting: '{}' → {}", subject, id);
                return ToolResult.ok("Meeting **" + subject + "** created.\nJoin URL: " + joinUrl
                        + "\nID: `" + id + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create meeting: " + e.getMessage());
            }
        }
    }

    private class ListRecordingsTool implements McpTool {
        @Override public String name() { return "ms_teams.list_recordings"; }
        @Override public String description() {
            return "List the recordings of a Teams online meeting. Returns recording ids "
                    + "and created times — feed an id to ms_teams.download_recording.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("meeting_id", "string", "Online meeting id", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String meetingId = requireStr(params, "meeting_id");
            if (meetingId.isEmpty()) return ToolResult.fail("meeting_id is required");
            try {
                // The meeting id is passed through enc because it is placed inside a URL path
                // segment.
                String json = graph.get("/me/onlineMeetings/" + MicrosoftGraphClient.enc(meetingId)
                        + "/recordings");
                // Each element returned by splitObjects is treated as one recording object; an
                // empty result gives a plain message rather than a failure.
                List<String> recs = OutlookPlugin.splitObjects(json);
                if (recs.isEmpty()) return ToolResult.ok("No recordings for this meeting.");
                StringBuilder sb = new StringBuilder(recs.size() + " recording(s):\n\n");
                for (String r : recs) {
                    sb.append("- ID: `").append(MicrosoftGraphClient.extractJson(r, "id")).append("`");
                    String created = MicrosoftGraphClient.extractJson(r, "createdDateTime");
                    // The creation time is appended only when the reply has one, so an entry may
                    // show just its id.
                    if (!created.isBlank()) sb.append(" — ").append(created);
                    sb.append("\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list recordings: " + e.getMessage());
            }
        }
    }

    private class DownloadRecordingTool implements McpTool {
        @Override public String name() { return "ms_teams.download_recording"; }
        @Override public String description() {
            return "Resolve the authenticated content URL + metadata of a Teams meeting "
                    + "recording (the pipeline fetches the bytes from that URL).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("meeting_id", "string", "Online meeting id", true),
                    new ParameterDef("recording_id", "string", "Recording id (from list_recordings)", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String meetingId = requireStr(params, "meeting_id");
            String recordingId = requireStr(params, "recording_id");
            if (meetingId.isEmpty()) return ToolResult.fail("meeting_id is required");
            if (recordingId.isEmpty()) return ToolResult.fail("recording_id is required");
            try {
                // Both ids pass through enc so they form single path segments of the recording
                // URL.
                String json = graph.get("/me/onlineMeetings/" + MicrosoftGraphClient.enc(meetingId)
                        + "/recordings/" + MicrosoftGraphClient.enc(recordingId));
                String contentUrl = MicrosoftGraphClient.extractJson(json, "recordingContentUrl");
                // A LinkedHashMap keeps insertion order, so the JSON lists recordingId, meetingId,
                // contentUrl, then createdDateTime. When the reply has no recordingContentUrl,
                // contentUrl is rebuilt from graph.graphApi() plus the recording path ending in
                // "/content".
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("recordingId", recordingId);
                out.put("meetingId", meetingId);
                // Hand back the content URL; the pipeline fetches the bytes itself.
                out.put("contentUrl", contentUrl.isBlank()
                        ? graph.graphApi() + "/me/onlineMeetings/" + MicrosoftGraphClient.enc(meetingId)
                                + "/recordings/" + MicrosoftGraphClient.enc(recordingId) + "/content"
                        : contentUrl);
                String created = MicrosoftGraphClient.extractJson(json, "createdDateTime");
                if (!created.isBlank()) out.put("createdDateTime", created);
                log.info("ms_teams.download_recording: meeting={} rec={}", meetingId, recordingId);
                // The result is the serialized map rather than prose, so a pipeline can parse
                // contentUrl directly.
                return ToolResult.ok(new ObjectMapper().writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Failed to resolve recording: " + e.getMessage());
            }
        }
    }
}
