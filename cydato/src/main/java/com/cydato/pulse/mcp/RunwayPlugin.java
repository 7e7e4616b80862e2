/*
 * Generates short videos through the Runway developer API, where each generation is a remote task
 * that is started and then polled. submit builds the request body and picks the endpoint, and task
 * reads a task's state into a flat map. request adds the bearer key and the API version header
 * that every call needs. The three tools combine these: one only submits, one only polls, and one
 * submits and then polls at pollIntervalMs until the task ends or its wait limit passes.
 * initialize must run first to set the key, base URL and client.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runway MCP plugin — short video generation through the Runway developer API. A generation
 * is an asynchronous task: {@code runway.submit_video_task} starts it,
 * {@code runway.get_video_task} polls it, and {@code runway.generate_video} does both,
 * waiting until the task ends.
 */
public final class RunwayPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(RunwayPlugin.class);
    private static final String DEFAULT_BASE = "https://api.dev.runwayml.com/v1";
    /**
     * Sent as the X-Runway-Version header on every request.
     */
    private static final String API_VERSION = "2024-11-06";

    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    /**
     * Pause between polls in generate_video; initialize may replace it, but never with less than
     * 10 ms.
     */
    private long pollIntervalMs = 5000;

    @Override public String pluginId()    { return "runway"; }
    @Override public String displayName() { return "Runway"; }
    @Override public String description() {
        return "Generate short video clips (5 or 10 s) from a text prompt or a start image with Runway.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("apiKey", "API key", "https://dev.runwayml.com/"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE),
                ConfigField.number("pollIntervalMs", "Poll interval while waiting (ms)", "5000"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.apiKey = PluginHttp.require(config, "apiKey");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        String poll = config.getOrDefault("pollIntervalMs", "");
        // A non-numeric value makes Long.parseLong throw, so initialize fails instead of keeping
        // the default; a configured 3 becomes 10.
        if (poll != null && !poll.isBlank()) this.pollIntervalMs = Math.max(10, Long.parseLong(poll.trim()));
        this.client = PluginHttp.newClient();
        log.info("Runway plugin initialized (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new SubmitTool(), new GetTaskTool(), new GenerateVideoTool());
    }

    @Override
    public void shutdown() {
        client = null;
        log.info("Runway plugin shut down");
    }

    /**
     * Shared by submit_video_task and generate_video; the latter copies it into a mutable list
     * before appending its own parameter.
     */
    private static final List<McpTool.ParameterDef> SUBMIT_PARAMS = List.of(
            new McpTool.ParameterDef("prompt", "string", "What the video shows", true),
            new McpTool.ParameterDef("durationSeconds", "integer", "5 or 10 (default 5)", false),
            new McpTool.ParameterDef("aspectRatio", "string", "16:9 (default), 9:16 or 1:1", false),
            new McpTool.ParameterDef("imageUrl", "string", "Optional start image (https URL or data URI)", false));

    /** Runway pixel ratio for an aspect ratio label. */
    static String ratio(String aspect) {
        // Null, empty and unlisted labels all fall to landscape, so "4:3" yields "1280:720" just
        // like "16:9".
        return switch (aspect == null ? "" : aspect.trim()) {
            case "9:16" -> "720:1280";
            case "1:1" -> "960:960";
            default -> "1280:720";
        };
    }

    private String submit(Map<String, Object> params) throws Exception {
        String prompt = PluginHttp.str(params, "prompt");
        if (prompt.isEmpty()) throw new IllegalArgumentException("prompt is required");
        // Any requested duration of 10 or more becomes 10 and anything lower becomes 5; for
        // example 7 gives 5 and 30 gives 10.
        int duration = PluginHttp.intParam(params, "durationSeconds", 5) >= 10 ? 10 : 5;
        String image = PluginHttp.str(params, "imageUrl");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("promptText", prompt);
        body.put("duration", duration);
        body.put("ratio", ratio(PluginHttp.str(params, "aspectRatio")));
        String path;
        // Whether imageUrl is present picks both the endpoint and the model. Text alone goes to
        // /text_to_video with veo3, and a start image goes to /image_to_video with gen4_turbo.
        if (image.isEmpty()) {
            body.put("model", "veo3");
            path = "/text_to_video";
        } else {
            body.put("model", "gen4_turbo");
            body.put("promptImage", image);
            path = "/image_to_video";
        }
        JsonNode n = PluginHttp.tree(PluginHttp.send(client, request("POST", path, body), "Runway"));
        // A response without an id is treated as a failure, so callers never get an empty task id
        // to poll.
        String id = n.path("id").asText("");
        if (id.isEmpty()) throw new RuntimeException("Runway returned no task id: " + n);
        return id;
    }

    private Map<String, Object> task(String id) throws Exception {
        // The id is URL-encoded before it becomes a path segment.
        JsonNode n = PluginHttp.tree(PluginHttp.send(client, request("GET", "/tasks/" + PluginHttp.enc(id), null), "Runway"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taskId", id);
        // A missing status reads as UNKNOWN, which generate_video treats like any other unfinished
        // state and keeps polling.
        out.put("status", n.path("status").asText("UNKNOWN"));
        List<String> urls = new ArrayList<>();
        // Output is read as an array of URLs; when it is absent, path yields a missing node and
        // the list stays empty.
        for (JsonNode u : n.path("output")) urls.add(u.asText());
        out.put("output", urls);
        // failure and progress appear in the result only when the response carries them with
        // non-null values.
        if (n.hasNonNull("failure")) out.put("failure", n.path("failure").asText());
        if (n.hasNonNull("progress")) out.put("progress", n.path("progress").asDouble());
        return out;
    }

    private java.net.http.HttpRequest request(String method, String path, Object body) throws Exception {
        // task passes a null body for its GET; every request carries the bearer key and the
        // version header.
        return PluginHttp.json(method, baseUrl + path, body)
                .header("Authorization", "Bearer " + apiKey)
                .header("X-Runway-Version", API_VERSION).build();
    }

    private final class SubmitTool implements McpTool {
        @Override public String name() { return "runway.submit_video_task"; }
        @Override public String description() {
            return "Start a video generation (30-120 s per clip). Returns {taskId}; poll with runway.get_video_task.";
        }
        @Override public List<ParameterDef> parameters() { return SUBMIT_PARAMS; }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // PENDING is reported without asking Runway; the real state comes from
                // get_video_task.
                return PluginHttp.okJson(Map.of("taskId", submit(params), "status", "PENDING"));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class GetTaskTool implements McpTool {
        @Override public String name() { return "runway.get_video_task"; }
        @Override public String description() {
            return "Status of a video task: PENDING, RUNNING, SUCCEEDED (with output video URLs) or FAILED.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("taskId", "string", "Task id from submit_video_task", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "taskId");
            if (id.isEmpty()) return ToolResult.fail("taskId is required");
            try {
                return PluginHttp.okJson(task(id));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class GenerateVideoTool implements McpTool {
        @Override public String name() { return "runway.generate_video"; }
        @Override public String description() {
            return "Generate a video and wait for it: returns {taskId, status, output:[video URLs]}.";
        }
        @Override public List<ParameterDef> parameters() {
            List<ParameterDef> p = new ArrayList<>(SUBMIT_PARAMS);
            p.add(new ParameterDef("maxWaitSeconds", "integer", "Give up waiting after this long (default 300)", false));
            return p;
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String id = submit(params);
                // maxWaitSeconds is widened with a long multiplier; for example the default 300
                // gives a deadline 300000 ms after submission, about 60 polls at the default 5000
                // ms interval.
                long deadline = System.currentTimeMillis() + PluginHttp.intParam(params, "maxWaitSeconds", 300) * 1000L;
                while (true) {
                    // The task is polled before the deadline check, so even a wait limit of 0 gets
                    // one status read.
                    Map<String, Object> t = task(id);
                    String status = String.valueOf(t.get("status"));
                    if ("SUCCEEDED".equals(status)) return PluginHttp.okJson(t);
                    // Only FAILED and CANCELLED end the loop as failures; every other status,
                    // including UNKNOWN, keeps waiting.
                    if ("FAILED".equals(status) || "CANCELLED".equals(status)) {
                        return ToolResult.fail("Runway task " + id + " " + status + ": " + t.getOrDefault("failure", ""));
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        // The message carries the task id, so a caller can keep polling with
                        // get_video_task after this gives up; nothing here cancels the task.
                        return ToolResult.fail("Runway task " + id + " still " + status + " after the wait limit");
                    }
                    Thread.sleep(pollIntervalMs);
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt flag, so it is set again here
                // to let code further up still see the interruption.
                Thread.currentThread().interrupt();
                return ToolResult.fail("interrupted");
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
