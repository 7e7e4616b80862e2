/*
 * Tracks model directories under a base folder: a fixed catalogue of known variants, which of them
 * have a directory on disk, and which one is active. The constructor creates the base folder and
 * scans it, making the first catalogued directory that holds a manifest.json active. download
 * prepares a model directory on a background task by writing a manifest and a README with
 * placement instructions, and it updates the progress fields read by getDownloadProgress and
 * isDownloading. setActiveModel accepts only names whose directory exists, and removeModel deletes
 * that directory tree and clears the active name when it matches.
 */
package com.cydato.pulse.ai;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages local model lifecycle — download, install, activate, remove.
 * 
 * <p>Supported model families:</p>
 * <ul>
 *   <li>gemma4-2b — Google Gemma 4 2B (fast, good quality)</li>
 *   <li>gemma4-2b-int8 — Quantized 8-bit variant (50% smaller)</li>
 *   <li>gemma4-2b-int4 — Heavily quantized 4-bit (mobile-friendly)</li>
 *   <li>gemma4-9b — Gemma 4 9B (higher quality, more memory)</li>
 * </ul>
 */
public final class LocalModelManager {

    private static final Logger log = LoggerFactory.getLogger(LocalModelManager.class);

    // ─── Model registry ─────────────────────────────────────────────────────────

    public record ModelInfo(
        String name,
        String displayName,
        String description,
        long sizeBytes,
        String configClass,
        boolean quantized
    ) {}

    /**
     * Immutable catalogue keyed by each ModelInfo's own name; Map.of has no defined iteration
     * order, so listModels returns entries in an unspecified order.
     */
    private static final Map<String, ModelInfo> REGISTRY = Map.of(
        "gemma4-2b", new ModelInfo(
            "gemma4-2b", "Gemma 4 2B",
            "Fast inference, good for classification and simple tasks",
            4_000_000_000L, "gemma4_2b", false
        ),
        "gemma4-2b-int8", new ModelInfo(
            "gemma4-2b-int8", "Gemma 4 2B (INT8)",
            "Quantized — 50% smaller, minimal quality loss",
            2_000_000_000L, "gemma4_2b_int8", true
        ),
        "gemma4-2b-int4", new ModelInfo(
            "gemma4-2b-int4", "Gemma 4 2B (INT4)",
            "Heavily quantized — mobile-friendly, ~1.2GB",
            1_200_000_000L, "gemma4_2b_int4", true
        ),
        "gemma4-9b", new ModelInfo(
            "gemma4-9b", "Gemma 4 9B",
            "Highest quality, requires 16GB+ RAM",
            18_000_000_000L, "gemma4_9b", false
        )
    );

    // ─── State ──────────────────────────────────────────────────────────────────

    private final Path modelsDir;
    /**
     * Null until a model is detected at startup or set explicitly.
     */
    private volatile String activeModel;
    /**
     * Bytes counted for the current task against downloadTotal; download sets it to 0 at the start
     * and to the total on success.
     */
    private final AtomicLong downloadProgress = new AtomicLong(0);
    private volatile long downloadTotal = 0;
    /**
     * True only while the task started by download is running, and cleared in its finally block.
     */
    private volatile boolean downloading = false;

    /**
     * createDirectories does nothing if the folder already exists and throws IOException if it
     * cannot be made.
     */
    public LocalModelManager(Path modelsDir) throws IOException {
        this.modelsDir = modelsDir;
        Files.createDirectories(modelsDir);
        detectInstalledModels();
    }

    // ─── Model management ───────────────────────────────────────────────────────

    /**
     * List available models (installed and downloadable).
     */
    public List<Map<String, Object>> listModels() {
        var models = new ArrayList<Map<String, Object>>();
        for (var info : REGISTRY.values()) {
            var m = new LinkedHashMap<String, Object>();
            m.put("name", info.name());
            m.put("displayName", info.displayName());
            m.put("description", info.description());
            m.put("sizeBytes", info.sizeBytes());
            // Decimal gigabytes in the default locale; e.g. 1_200_000_000 / 1e9 gives "1.2".
            m.put("sizeGB", String.format("%.1f", info.sizeBytes() / 1e9));
            m.put("quantized", info.quantized());
            m.put("installed", isInstalled(info.name()));
            m.put("active", info.name().equals(activeModel));
            models.add(m);
        }
        return models;
    }

    /**
     * Check if a model is installed locally.
     */
    public boolean isInstalled(String modelName) {
        var modelPath = modelsDir.resolve(modelName);
        // Only the directory's existence is checked, not the manifest or weights, whereas
        // detectInstalledModels also requires manifest.json.
        return Files.exists(modelPath) && Files.isDirectory(modelPath);
    }

    /**
     * Get the path to an installed model.
     */
    public String getModelPath(String modelName) {
        // Returns null when the model directory is absent.
        if (!isInstalled(modelName)) return null;
        return modelsDir.resolve(modelName).toString();
    }

    /**
     * Get the currently active model.
     */
    public String getActiveModel() {
        return activeModel;
    }

    /**
     * Set the active model for inference.
     */
    public boolean setActiveModel(String modelName) {
        // Activation needs the directory to exist but not a catalogue entry.
        if (!isInstalled(modelName)) {
            log.warn("Cannot activate model '{}' — not installed", modelName);
            return false;
        }
        this.activeModel = modelName;
        log.info("Active model set to: {}", modelName);
        return true;
    }

    /**
     * Get model info.
     */
    public Optional<ModelInfo> getModelInfo(String modelName) {
        return Optional.ofNullable(REGISTRY.get(modelName));
    }

    /**
     * Get download progress (0-100).
     */
    public int getDownloadProgress() {
        if (!downloading || downloadTotal <= 0) return 0;
        // Multiplies before dividing so integer division keeps precision; e.g. 500_000_000 of
        // 2_000_000_000 bytes gives 25, and even 18_000_000_000 × 100 fits in a long.
        return (int) (downloadProgress.get() * 100 / downloadTotal);
    }

    /**
     * Whether a download is in progress.
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Prepare the directory for a model: writes a manifest and a README
     * describing where to place the weights.
     */
    public CompletableFuture<Boolean> download(String modelName) {
        // Unknown names complete with false and existing directories with true, both immediately
        // and without starting a task.
        var info = REGISTRY.get(modelName);
        if (info == null) return CompletableFuture.completedFuture(false);
        if (isInstalled(modelName)) {
            log.info("Model '{}' already installed", modelName);
            return CompletableFuture.completedFuture(true);
        }

        // With no executor passed, supplyAsync runs on the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> {
            // The shared progress fields are reset at the start of each task.
            downloading = true;
            downloadTotal = info.sizeBytes();
            downloadProgress.set(0);

            try {
                var modelDir = modelsDir.resolve(modelName);
                Files.createDirectories(modelDir);

                // Write model config
                var config = new LinkedHashMap<String, Object>();
                config.put("name", info.name());
                config.put("config", info.configClass());
                config.put("quantized", info.quantized());
                // Epoch milliseconds at the time of preparation.
                config.put("downloadedAt", System.currentTimeMillis());

                // Writes the map as indented JSON; detectInstalledModels looks for this manifest
                // on the next startup.
                var mapper = new ObjectMapper();
                mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(modelDir.resolve("manifest.json").toFile(), config);

                // Instructions for placing the weights
                Files.writeString(modelDir.resolve("README.md"),
                    "# " + info.displayName() + "\n\n" +
                    "Download weights from the Gemma model hub and place them in this directory.\n" +
                    "Expected file: `weights.bin` (" + (info.sizeBytes() / 1_000_000_000) + " GB)\n\n" +
                    "Config: GemmaConfig." + info.configClass() + "()\n");

                // No bytes are transferred here, so progress goes straight to the full total once
                // both files are written.
                downloadProgress.set(downloadTotal);
                log.info("Model '{}' prepared at {}", modelName, modelDir);
                return true;

            } catch (Exception e) {
                // Any failure, including an I/O error on either file, completes the future with
                // false rather than exceptionally.
                log.error("Model download failed: {}", e.getMessage());
                return false;
            } finally {
                downloading = false;
            }
        });
    }

    /**
     * Remove an installed model.
     */
    public boolean removeModel(String modelName) {
        // The active name is cleared before the existence check, so it is dropped even when the
        // directory is already gone.
        if (modelName.equals(activeModel)) {
            activeModel = null;
        }
        var modelDir = modelsDir.resolve(modelName);
        if (!Files.exists(modelDir)) return false;
        try {
            try (var walk = Files.walk(modelDir)) {
                // Reverse path order puts children before their parent directory, so each
                // directory is empty by the time it is deleted.
                walk.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            }
            log.info("Model '{}' removed", modelName);
            return true;
        } catch (IOException e) {
            log.error("Failed to remove model '{}': {}", modelName, e.getMessage());
            return false;
        }
    }

    // ─── Internal ───────────────────────────────────────────────────────────────

    private void detectInstalledModels() {
        // Counts only directories whose name is in the catalogue and that contain manifest.json;
        // the first one listed becomes active, and the order of Files.list depends on the
        // filesystem.
        try (var dirs = Files.list(modelsDir)) {
            dirs.filter(Files::isDirectory).forEach(dir -> {
                var name = dir.getFileName().toString();
                if (REGISTRY.containsKey(name) && Files.exists(dir.resolve("manifest.json"))) {
                    if (activeModel == null) {
                        activeModel = name;
                    }
                    log.info("Detected installed model: {}", name);
                }
            });
        } catch (IOException e) {
            // A listing failure is logged at debug level and leaves activeModel null.
            log.debug("No models directory yet");
        }
    }
}
