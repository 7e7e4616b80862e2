/*
 * Writes a two-weight logistic-regression ONNX model, stores it under an organisation with named
 * float inputs, and checks that the predictor places named features into the model's input vector
 * by their declared order. It also checks that predictions fail for an unknown model, that bytes
 * which are not ONNX fail validation, and that a stored model whose declared inputs do not match
 * its weights is refused.
 */
package com.cydato.pulse.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnnxMlPredictorTest {

    @TempDir
    Path dir;

    @Test
    void storedModelScoresFeaturesInDeclaredOrder() throws Exception {
        MlModelStore store = new MlModelStore(dir.resolve("models"));
        try (OnnxMlPredictor predictor = new OnnxMlPredictor(store)) {
            // Weights {2, -1} with bias 0, input named "x" and output "p"; validateModel returns
            // the model's output names.
            byte[] onnx = OnnxLinearModelWriter.writeLogisticRegression(new double[] {2.0, -1.0}, 0.0, "x", "p");
            assertEquals(java.util.Set.of("p"), predictor.validateModel(onnx));
            // LinkedHashMap keeps a before b, so a gets weight 2 and b gets weight -1; the Map.of
            // passed to predict has no order, so only this declared order fixes the positions.
            Map<String, String> inputs = new LinkedHashMap<>();
            inputs.put("a", "float");
            inputs.put("b", "float");
            store.save("org-1", "lr", null, onnx, inputs, Map.of("p", "float"));

            // sigmoid(2*1 - 1*2) = 0.5 and sigmoid(2*1 - 0) = 0.8808
            assertEquals(0.5, ((Number) predictor.predict("org-1", "lr", Map.of("b", 2, "a", 1)).get("p")).doubleValue(), 1e-6);
            // The string "1" is accepted as a number, and the absent feature b counts as 0, giving
            // sigmoid(2) ≈ 0.8808.
            assertEquals(0.8808, ((Number) predictor.predict("org-1", "lr", Map.of("a", "1")).get("p")).doubleValue(), 1e-4);
        }
    }

    @Test
    void missingOrInvalidModelsAreRefused() throws Exception {
        MlModelStore store = new MlModelStore(dir.resolve("models"));
        try (OnnxMlPredictor predictor = new OnnxMlPredictor(store)) {
            assertThrows(IllegalArgumentException.class, () -> predictor.predict("org-1", "absent", Map.of()));
            assertTrue(assertThrows(IllegalArgumentException.class,
                    () -> predictor.validateModel(new byte[] {1, 2, 3})).getMessage().startsWith("not a loadable ONNX model"));
            // Three declared inputs are stored for a model built with two weights, and the
            // prediction below must throw for it.
            store.save("org-1", "wide", null,
                    OnnxLinearModelWriter.writeLogisticRegression(new double[] {1, 1}, 0, "x", "p"),
                    Map.of("a", "float", "b", "float", "c", "float"), null);
            assertThrows(IllegalArgumentException.class, () -> predictor.predict("org-1", "wide", Map.of()));
        }
    }
}
