package com.cydato.pulse.ml;

import java.util.Objects;

/**
 * Trainer for a binary logistic regression.
 *
 * <p><b>Deliberately simple, deliberately dependency-free.</b> This is
 * gradient-descent logistic regression on a dense {@code double[]} feature
 * matrix — no external dependencies, no native code. The trained artifact is
 * a coefficient vector plus intercept, and inference ({@link #score}) is a
 * dot-product followed by a sigmoid.
 *
 * <p>Labels are 0/1 {@code double}s. {@link #fit} trains on raw feature
 * values internally standardized (z-score) for stable gradient descent, then
 * un-standardizes the coefficients so the returned {@link Model#weights()}
 * apply directly to RAW feature values (no scaler needed at inference).
 */
public final class LogisticRegressionTrainer {

    /**
     * Defaults are 500 epochs, learning rate 0.1 and L2 strength 1e-4. An l2 of 0 turns
     * regularization off.
     */
    private final int epochs;
    private final double learningRate;
    private final double l2;

    /** A trained model in RAW-feature space. */
    public record Model(double[] weights, double bias, int trainedRows, double finalLoss) {}

    public LogisticRegressionTrainer() {
        this(500, 0.1, 1e-4);
    }

    public LogisticRegressionTrainer(int epochs, double learningRate, double l2) {
        if (epochs <= 0) throw new IllegalArgumentException("epochs must be > 0");
        if (learningRate <= 0) throw new IllegalArgumentException("learningRate must be > 0");
        if (l2 < 0) throw new IllegalArgumentException("l2 must be >= 0");
        this.epochs = epochs;
        this.learningRate = learningRate;
        this.l2 = l2;
    }

    /**
     * Fit a logistic regression on {@code X} (rows×features) and labels
     * {@code y} (0/1 per row). Returns coefficients + intercept expressed in
     * the original RAW feature space.
     */
    public Model fit(double[][] X, double[] y) {
        Objects.requireNonNull(X, "X");
        Objects.requireNonNull(y, "y");
        if (X.length == 0) throw new IllegalArgumentException("no training rows");
        if (X.length != y.length) {
            throw new IllegalArgumentException("X rows (" + X.length + ") != y (" + y.length + ")");
        }
        int rows = X.length;
        // The feature count comes from the first row. Every other row must match it, or the fit is
        // refused.
        int dim = X[0].length;
        if (dim == 0) throw new IllegalArgumentException("rows have no features");
        for (double[] row : X) {
            if (row.length != dim) throw new IllegalArgumentException("ragged feature rows");
        }

        // Standardize per feature (z-score) so one learning rate suits every
        // feature regardless of its scale.
        double[] mu = new double[dim];
        double[] sigma = new double[dim];
        for (int j = 0; j < dim; j++) {
            double sum = 0;
            for (double[] row : X) sum += row[j];
            mu[j] = sum / rows;
        }
        for (int j = 0; j < dim; j++) {
            double sq = 0;
            for (double[] row : X) {
                double d = row[j] - mu[j];
                sq += d * d;
            }
            // Population deviation (divides by rows, not rows-1). For a column 2, 4 this gives mu
            // 3 and sigma 1, so z is -1 and 1.
            sigma[j] = Math.sqrt(sq / rows);
            // With sigma set to 1 a constant column standardizes to all zeros. Its weight then
            // gets zero gradient, so it stays 0 and the raw weight is 0.
            if (sigma[j] < 1e-9) sigma[j] = 1.0; // constant feature — avoid /0
        }
        double[][] z = new double[rows][dim];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < dim; j++) z[i][j] = (X[i][j] - mu[j]) / sigma[j];
        }

        double[] w = new double[dim];
        double b = 0.0;
        double finalLoss = 0.0;
        for (int epoch = 0; epoch < epochs; epoch++) {
            double[] gradW = new double[dim];
            double gradB = 0.0;
            // The loss is summed before this epoch's update and excludes the L2 term. finalLoss
            // therefore describes the weights as they stood at the start of the last epoch.
            double loss = 0.0;
            for (int i = 0; i < rows; i++) {
                double logit = b;
                for (int j = 0; j < dim; j++) logit += w[j] * z[i][j];
                double p = sigmoid(logit);
                double err = p - y[i];
                for (int j = 0; j < dim; j++) gradW[j] += err * z[i][j];
                gradB += err;
                loss += crossEntropy(y[i], p);
            }
            for (int j = 0; j < dim; j++) {
                // Mean gradient plus L2 shrinkage on the weights only; the bias is never
                // regularized.
                gradW[j] = gradW[j] / rows + l2 * w[j];
                w[j] -= learningRate * gradW[j];
            }
            b -= learningRate * (gradB / rows);
            finalLoss = loss / rows;
        }

        // Un-standardize: w_raw[j] = w[j]/sigma[j]; b_raw = b - Σ w[j]·mu[j]/sigma[j]
        double[] rawW = new double[dim];
        double rawB = b;
        for (int j = 0; j < dim; j++) {
            // With mu 10, sigma 2, z-weight 1 and bias 0, this gives raw weight 0.5 and raw bias
            // -5. Raw x=12 then yields 0.5*12-5 = 1, the same as z=1 times weight 1.
            rawW[j] = w[j] / sigma[j];
            rawB -= w[j] * mu[j] / sigma[j];
        }
        return new Model(rawW, rawB, rows, finalLoss);
    }

    /** Score one row given RAW feature values using raw-space weights. */
    public static double score(Model model, double[] features) {
        double logit = model.bias();
        double[] w = model.weights();
        // Only the first weights.length features are read. A shorter feature array throws
        // ArrayIndexOutOfBoundsException.
        for (int j = 0; j < w.length; j++) logit += w[j] * features[j];
        return sigmoid(logit);
    }

    private static double sigmoid(double x) {
        // Each branch keeps the exponent at or below zero, so exp never overflows. For x = 1000
        // the naive e/(1+e) would be Infinity/Infinity = NaN.
        if (x >= 0) {
            double e = Math.exp(-x);
            return 1.0 / (1.0 + e);
        }
        double e = Math.exp(x);
        return e / (1.0 + e);
    }

    private static double crossEntropy(double y, double p) {
        double eps = 1e-12;
        // Clamping avoids log(0) when the sigmoid saturates to exactly 0 or 1. It caps one row's
        // loss at about 27.6 (-ln 1e-12).
        p = Math.min(1 - eps, Math.max(eps, p));
        return -(y * Math.log(p) + (1 - y) * Math.log(1 - p));
    }
}
