package com.cydato.pulse.ml;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fits a fresh logistic-regression on collected (features, engagement-label)
 * rows, serialises it to ONNX bytes, and persists the result as a new version
 * in the org's {@link MlModelStore}.
 *
 * <p>The retrained model is an ONNX {@code ModelProto} emitted by
 * {@link OnnxLinearModelWriter}, which {@link OnnxMlPredictor} can run.
 */
public final class ViralityRetrainer {

    /** Minimum rows required before a model is persisted. */
    public static final int MIN_ROWS = 8;

    private final MlModelStore store;
    private final LogisticRegressionTrainer trainer;

    /** A single labelled training row: engineered feature vector + engagement label. */
    public record TrainingRow(double[] features, double label) {}

    /** Result of a retrain: the new version's metadata plus training diagnostics. */
    public record RetrainResult(
            MlModelStore.ModelMetadata metadata,
            int rows,
            double finalLoss,
            double[] weights,
            double bias) {}

    public ViralityRetrainer(MlModelStore store) {
        this(store, new LogisticRegressionTrainer());
    }

    public ViralityRetrainer(MlModelStore store, LogisticRegressionTrainer trainer) {
        this.store = Objects.requireNonNull(store, "store");
        this.trainer = Objects.requireNonNull(trainer, "trainer");
    }

    /**
     * Retrain a virality model from labelled rows and persist it as a new version.
     *
     * @param orgId            org the model belongs to
     * @param modelName        registry name
     * @param featureNames     ordered feature names; {@code featureNames.size()} == row feature-vector length
     * @param outputTensorName name of the ONNX output tensor
     * @param rows             labelled training rows (each {@code features.length == featureNames.size()})
     * @return the persisted version's metadata + diagnostics
     * @throws IOException              on a persistence failure
     * @throws IllegalArgumentException on empty/invalid input
     */
    public RetrainResult retrain(
            String orgId,
            String modelName,
            List<String> featureNames,
            String outputTensorName,
            List<TrainingRow> rows)
            throws IOException {
        require(orgId, "orgId");
        require(modelName, "modelName");
        require(outputTensorName, "outputTensorName");
        Objects.requireNonNull(featureNames, "featureNames");
        Objects.requireNonNull(rows, "rows");
        if (featureNames.isEmpty()) {
            throw new IllegalArgumentException("featureNames must be non-empty");
        }
        if (rows.size() < MIN_ROWS) {
            throw new IllegalArgumentException(
                    "need at least " + MIN_ROWS + " rows to retrain, got " + rows.size());
        }

        int dim = featureNames.size();
        double[][] X = new double[rows.size()][];
        double[] y = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            TrainingRow r = rows.get(i);
            if (r.features().length != dim) {
                throw new IllegalArgumentException(
                        "row " + i + " has " + r.features().length + " features, expected " + dim);
            }
            // The row's array is referenced, not copied, so the trainer sees the caller's arrays.
            X[i] = r.features();
            // Labels are forced into [0,1], with NaN treated as 0. For example, 1.7 becomes 1 and
            // -0.2 becomes 0.
            y[i] = clamp01(r.label());
        }

        // Fit a fresh model on this batch.
        LogisticRegressionTrainer.Model model = trainer.fit(X, y);

        // Serialise to ONNX bytes the OnnxMlPredictor can score.
        byte[] onnx = OnnxLinearModelWriter.writeLogisticRegression(
                model.weights(), model.bias(), "float_input", outputTensorName);

        // Schema metadata: input features -> "float", the single output -> "float".
        Map<String, String> inputSchema = new LinkedHashMap<>();
        for (String f : featureNames) {
            // Every feature is declared "float" to match the FLOAT tensors the writer emits. The
            // predictor packs the dense vector in this key order.
            inputSchema.put(f, "float");
        }
        Map<String, String> outputSchema = new LinkedHashMap<>();
        outputSchema.put(outputTensorName, "float");

        // Each successful retrain saves a new version. The changed SHA-256 then makes the
        // predictor reload its cached session.
        MlModelStore.ModelMetadata meta = store.save(orgId, modelName, "onnx", onnx, inputSchema, outputSchema);
        return new RetrainResult(meta, rows.size(), model.finalLoss(), model.weights(), model.bias());
    }

    private static double clamp01(double v) {
        if (Double.isNaN(v)) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, v));
    }

    private static void require(String s, String field) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException(field + " must be non-blank");
        }
    }
}
