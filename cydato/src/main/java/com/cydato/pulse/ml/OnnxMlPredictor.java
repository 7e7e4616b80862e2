package com.cydato.pulse.ml;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxMap;
import ai.onnxruntime.OnnxSequence;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an org-uploaded ONNX model against a per-row feature map and returns a
 * flat map of named output values.
 *
 * <p>Two calling conventions are supported, distinguished by how many input
 * tensors the loaded graph declares:
 * <ul>
 *   <li><b>Dense (single input).</b> The graph has exactly one input, which is
 *       taken to be a dense feature vector (for example a {@code [1,4]} float
 *       tensor). Feature values are packed in the order given by the model's
 *       declared {@code inputSchema} (the order of {@code inputSchema.keySet()}).
 *       If the schema is empty, the feature-map's key order is used as a
 *       fallback. Missing features are zero-filled.</li>
 *   <li><b>Named (multiple inputs).</b> The graph has several inputs; each
 *       declared input is matched by name to the feature value of the same name
 *       from the feature map, coerced to that input's scalar/tensor type.</li>
 * </ul>
 */
public final class OnnxMlPredictor implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OnnxMlPredictor.class);

    private final MlModelStore store;
    private final OrtEnvironment env;
    /** orgId/modelName → loaded session, refreshed when SHA-256 changes. */
    private final ConcurrentHashMap<String, CachedSession> sessions = new ConcurrentHashMap<>();
    /** Per-key lock so two threads can't race while loading the same model. */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    /** Held for reading while a session is in use; held for writing while replaced sessions close. */
    private final ReentrantReadWriteLock runLock = new ReentrantReadWriteLock();
    /** Sessions removed from the cache and waiting to be closed. */
    private final ConcurrentLinkedQueue<OrtSession> retired = new ConcurrentLinkedQueue<>();

    private record CachedSession(String sha256, OrtSession session) {}

    public OnnxMlPredictor(MlModelStore store) {
        this.store = Objects.requireNonNull(store, "store");
        this.env = OrtEnvironment.getEnvironment();
    }

    public MlModelStore store() {
        return store;
    }

    /**
     * Run a model. The returned map is a flat {@code Map<String, Object>} of the
     * model's output tensors (and any sequence/map outputs) keyed by output
     * name, with scalar/singleton outputs collapsed to a plain value.
     */
    public Map<String, Object> predict(String orgId, String model, Map<String, Object> features)
            throws OrtException, IOException {
        MlModelStore.ModelMetadata meta = store.get(orgId, model);
        if (meta == null) {
            throw new IllegalArgumentException("ML model not found for org: " + model);
        }
        runLock.readLock().lock();
        try {
            OrtSession session = sessionFor(orgId, meta);
            // A null feature map is treated as empty, so dense inputs become all zeros and named
            // inputs their type's zero or "".
            Map<String, OnnxTensor> inputs = buildInputs(session, meta, features == null ? Map.of() : features);
            try (OrtSession.Result result = session.run(inputs)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, OnnxValue> e : result) {
                    out.put(e.getKey(), toPlain(e.getValue()));
                }
                return out;
            } finally {
                for (OnnxTensor t : inputs.values()) {
                    t.close();
                }
            }
        } finally {
            runLock.readLock().unlock();
            closeRetired();
        }
    }

    private void closeRetired() {
        if (retired.isEmpty()) {
            return;
        }
        runLock.writeLock().lock();
        try {
            OrtSession s;
            while ((s = retired.poll()) != null) {
                try {
                    s.close();
                } catch (OrtException ignored) {
                }
            }
        } finally {
            runLock.writeLock().unlock();
        }
    }

    /**
     * Validate that the bytes are a loadable ONNX model and return its output
     * tensor names.
     *
     * @throws IllegalArgumentException if the bytes aren't a valid ONNX graph
     */
    public Set<String> validateModel(byte[] modelBytes) {
        if (modelBytes == null || modelBytes.length == 0) {
            throw new IllegalArgumentException("model bytes are empty");
        }
        try (OrtSession.SessionOptions opts = sessionOptions();
                OrtSession s = env.createSession(modelBytes, opts)) {
            return s.getOutputNames();
        } catch (OrtException e) {
            throw new IllegalArgumentException("not a loadable ONNX model: " + e.getMessage(), e);
        }
    }

    /**
     * Inferred schema for an ONNX model, read from its own input/output tensor
     * declarations.
     *
     * @param inputSchema  feature-name -> type name ({@code float}/{@code double}/...)
     * @param outputSchema output-name  -> type name
     * @param featureCount number of input features discovered (for the dense case)
     */
    public record InferredSchema(
            Map<String, String> inputSchema, Map<String, String> outputSchema, int featureCount) {}

    /**
     * Inspect the model bytes and infer input/output schemas.
     *
     * <p>For a <b>dense (single tensor input)</b> graph the individual
     * features are not declared in the ONNX metadata, so they are synthesized as
     * positional names {@code f0…f(N-1)} from the last tensor dimension. For
     * <b>named multi-input</b> graphs the actual input names and types are used directly.
     *
     * @throws IllegalArgumentException if the bytes aren't a loadable ONNX model
     */
    public InferredSchema describeModel(byte[] modelBytes) {
        if (modelBytes == null || modelBytes.length == 0) {
            throw new IllegalArgumentException("model bytes are empty");
        }
        try (OrtSession.SessionOptions opts = sessionOptions();
                OrtSession s = env.createSession(modelBytes, opts)) {
            Map<String, NodeInfo> inputInfo = s.getInputInfo();
            Map<String, String> in = new LinkedHashMap<>();
            int featureCount;
            if (inputInfo.size() == 1
                    && inputInfo.values().iterator().next().getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                // Only a positive last dimension of a rank >= 2 input is trusted. For example,
                // [-1,4] yields f0..f3, while [-1,-1] or a rank-1 input yields a single f0.
                int n = (shape.length >= 2 && shape[shape.length - 1] > 0)
                        ? (int) shape[shape.length - 1] : 1;
                featureCount = n;
                String type = onnxTypeName(ti);
                for (int i = 0; i < n; i++) {
                    in.put("f" + i, type);
                }
            } else {
                for (Map.Entry<String, NodeInfo> e : inputInfo.entrySet()) {
                    if (e.getValue().getInfo() instanceof TensorInfo ti) {
                        in.put(e.getKey(), onnxTypeName(ti));
                    }
                }
                featureCount = in.size();
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, NodeInfo> e : s.getOutputInfo().entrySet()) {
                // Non-tensor outputs such as sequences or maps are reported as "float".
                out.put(e.getKey(), e.getValue().getInfo() instanceof TensorInfo ti
                        ? onnxTypeName(ti) : "float");
            }
            return new InferredSchema(in, out, featureCount);
        } catch (OrtException e) {
            throw new IllegalArgumentException("not a loadable ONNX model: " + e.getMessage(), e);
        }
    }

    private static String onnxTypeName(TensorInfo ti) {
        return switch (ti.type) {
            case DOUBLE -> "double";
            case INT64 -> "long";
            case INT32 -> "int";
            // Element types other than DOUBLE, INT64 and INT32 are reported as "float".
            default -> "float";
        };
    }

    /** Evict and close a cached session. */
    public void evict(String orgId, String model) {
        // The key format must match the one built in sessionFor, or nothing is evicted.
        CachedSession removed = sessions.remove(orgId + "/" + model);
        if (removed != null) {
            retired.add(removed.session());
            closeRetired();
        }
    }

    private OrtSession sessionFor(String orgId, MlModelStore.ModelMetadata meta)
            throws OrtException, IOException {
        String key = orgId + "/" + meta.name();
        CachedSession cached = sessions.get(key);
        // Fast path without locking. A cached session is reused only while its SHA-256 still
        // equals the stored metadata's, so a new upload forces a reload.
        if (cached != null && cached.sha256().equals(meta.sha256())) {
            return cached.session();
        }
        // The lock is per key, so loading one model never blocks loads of other models.
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            // Re-check under the lock, because another thread may have finished loading this same
            // version while we waited.
            cached = sessions.get(key);
            if (cached != null && cached.sha256().equals(meta.sha256())) {
                return cached.session();
            }
            byte[] bytes = store.loadBytes(orgId, meta.name());
            OrtSession session;
            try (OrtSession.SessionOptions opts = sessionOptions()) {
                session = env.createSession(bytes, opts);
            }
            // The new session is installed before the replaced one is retired for closing, so the
            // map never holds a closed session for this key.
            CachedSession old = sessions.put(key, new CachedSession(meta.sha256(), session));
            if (old != null) {
                retired.add(old.session());
            }
            log.info(
                    "Loaded ONNX model org={} name={} version={} sha={}…",
                    orgId, meta.name(), meta.version(),
                    meta.sha256().substring(0, Math.min(8, meta.sha256().length())));
            return session;
        }
    }

    private OrtSession.SessionOptions sessionOptions() throws OrtException {
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // One thread each for intra-op and inter-op execution.
        opts.setIntraOpNumThreads(1);
        opts.setInterOpNumThreads(1);
        return opts;
    }

    // --- input construction ----------------------------------------------

    private Map<String, OnnxTensor> buildInputs(
            OrtSession session,
            MlModelStore.ModelMetadata meta,
            Map<String, Object> features)
            throws OrtException {
        Map<String, NodeInfo> inputInfo = session.getInputInfo();
        Map<String, OnnxTensor> inputs = new LinkedHashMap<>();
        try {
            // A single graph input selects dense packing. The graph's own input name is used, and
            // feature names are never matched against it.
            if (inputInfo.size() == 1) {
                Map.Entry<String, NodeInfo> only = inputInfo.entrySet().iterator().next();
                if (!(only.getValue().getInfo() instanceof TensorInfo ti)) {
                    throw new IllegalArgumentException(
                            "ml_predict supports tensor inputs only; model '" + meta.name()
                                    + "' input '" + only.getKey() + "' is not a tensor");
                }
                inputs.put(only.getKey(), packDense(ti, meta, features));
            } else {
                for (Map.Entry<String, NodeInfo> e : inputInfo.entrySet()) {
                    // In named mode, a graph input with no matching feature receives null, which
                    // coerces to 0 or "".
                    if (!(e.getValue().getInfo() instanceof TensorInfo ti)) {
                        // Non-tensor (sequence/map) inputs are skipped for named mode.
                        continue;
                    }
                    inputs.put(e.getKey(), scalarTensor(ti, features.get(e.getKey())));
                }
            }
            return inputs;
        } catch (OrtException | RuntimeException ex) {
            // Don't leak any tensors already created on failure.
            for (OnnxTensor t : inputs.values()) {
                t.close();
            }
            throw ex;
        }
    }

    /** Pack a per-row feature map into a [1, n] tensor of the input's declared type. */
    private OnnxTensor packDense(
            TensorInfo ti, MlModelStore.ModelMetadata meta, Map<String, Object> features)
            throws OrtException {
        // Feature order: declared inputSchema order, falling back to feature-map order.
        List<String> order = new ArrayList<>(meta.inputSchema().keySet());
        // The fallback order is the feature map's iteration order, which is only stable for
        // ordered maps.
        if (order.isEmpty()) {
            order = new ArrayList<>(features.keySet());
        }
        int n = order.size();
        if (n == 0) {
            throw new IllegalArgumentException(
                    "ml_predict model '" + meta.name() + "' has no input features declared");
        }
        long[] shape = ti.getShape();
        // Only a rank-2 input with a static second dimension is checked. A dynamic (-1) width
        // accepts any n.
        if (shape.length == 2 && shape[1] > 0 && shape[1] != n) {
            throw new IllegalArgumentException(
                    "ml_predict model '" + meta.name() + "' expects " + shape[1]
                            + " features but " + n + " were provided");
        }
        return switch (ti.type) {
            case DOUBLE -> {
                double[][] a = new double[1][n];
                for (int i = 0; i < n; i++) {
                    // Features absent from the map read as null and pack as 0.
                    a[0][i] = toDouble(features.get(order.get(i)));
                }
                yield OnnxTensor.createTensor(env, a);
            }
            case INT64 -> {
                long[][] a = new long[1][n];
                for (int i = 0; i < n; i++) {
                    a[0][i] = toLong(features.get(order.get(i)));
                }
                yield OnnxTensor.createTensor(env, a);
            }
            case INT32 -> {
                int[][] a = new int[1][n];
                for (int i = 0; i < n; i++) {
                    a[0][i] = (int) toLong(features.get(order.get(i)));
                }
                yield OnnxTensor.createTensor(env, a);
            }
            case FLOAT -> {
                float[][] a = new float[1][n];
                for (int i = 0; i < n; i++) {
                    a[0][i] = toFloat(features.get(order.get(i)));
                }
                yield OnnxTensor.createTensor(env, a);
            }
            case STRING -> {
                String[][] a = new String[1][n];
                for (int i = 0; i < n; i++) {
                    a[0][i] = toStr(features.get(order.get(i)));
                }
                yield OnnxTensor.createTensor(env, a);
            }
            default -> throw new IllegalArgumentException(
                    "ml_predict unsupported input tensor type " + ti.type
                            + " for model '" + meta.name() + "'");
        };
    }

    /** Build a single-scalar tensor for a named input. */
    private OnnxTensor scalarTensor(TensorInfo ti, Object value) throws OrtException {
        // Rank >= 2 inputs get shape [1,1]; all others get shape [1].
        boolean rank2 = ti.getShape().length >= 2;
        return switch (ti.type) {
            case DOUBLE -> OnnxTensor.createTensor(env, rank2
                    ? new double[][] {{toDouble(value)}} : new double[] {toDouble(value)});
            case INT64 -> OnnxTensor.createTensor(env, rank2
                    ? new long[][] {{toLong(value)}} : new long[] {toLong(value)});
            case INT32 -> OnnxTensor.createTensor(env, rank2
                    ? new int[][] {{(int) toLong(value)}} : new int[] {(int) toLong(value)});
            case FLOAT -> OnnxTensor.createTensor(env, rank2
                    ? new float[][] {{toFloat(value)}} : new float[] {toFloat(value)});
            case STRING -> OnnxTensor.createTensor(env, rank2
                    ? new String[][] {{toStr(value)}} : new String[] {toStr(value)});
            default -> throw new IllegalArgumentException(
                    "ml_predict unsupported input tensor type " + ti.type);
        };
    }

    // --- output conversion -----------------------------------------------

    /** Convert any ONNX value to a JSON-friendly plain Java object. */
    private static Object toPlain(OnnxValue value) throws OrtException {
        if (value instanceof OnnxTensor t) {
            return simplify(t.getValue());
        }
        if (value instanceof OnnxSequence seq) {
            List<Object> out = new ArrayList<>();
            for (OnnxValue ov : seq.getValue()) {
                out.add(toPlain(ov));
            }
            return out;
        }
        if (value instanceof OnnxMap m) {
            // A shallow copy: keys and values are the map's own objects.
            return new LinkedHashMap<>(m.getValue());
        }
        return value.getValue();
    }

    /**
     * Collapse multi-dim arrays into nested {@link List}s, and unwrap singleton
     * outputs ({@code [[0.72]]} -> {@code 0.72}) so a single-probability output
     * comes out as a bare scalar.
     */
    static Object simplify(Object v) {
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int len = Array.getLength(v);
        // Any length-1 level is unwrapped recursively. So [[0.72]] becomes 0.72, [[0.1,0.9]]
        // becomes [0.1, 0.9], and a [3,1] array becomes a list of three scalars.
        if (len == 1) {
            return simplify(Array.get(v, 0));
        }
        List<Object> out = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            out.add(simplify(Array.get(v, i)));
        }
        return out;
    }

    // --- scalar coercion ---------------------------------------------------

    private static float toFloat(Object v) {
        if (v instanceof Number n) return n.floatValue();
        if (v instanceof Boolean b) return b ? 1f : 0f;
        if (v instanceof String s && !s.isBlank()) {
            // Unparseable, blank or non-numeric values all coerce to 0.
            try { return Float.parseFloat(s.trim()); } catch (NumberFormatException ignore) { return 0f; }
        }
        return 0f;
    }

    private static double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof Boolean b) return b ? 1d : 0d;
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignore) { return 0d; }
        }
        return 0d;
    }

    private static long toLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        if (v instanceof Boolean b) return b ? 1L : 0L;
        if (v instanceof String s && !s.isBlank()) {
            try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignore) {
                // Decimal strings fall back to double parsing and truncate toward zero, so "3.7"
                // becomes 3.
                try { return (long) Double.parseDouble(s.trim()); } catch (NumberFormatException ignore2) { return 0L; }
            }
        }
        return 0L;
    }

    private static String toStr(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    @Override
    public void close() {
        // Closes every cached session and empties the cache. Later predict calls load the sessions
        // again.
        for (CachedSession cs : sessions.values()) {
            try {
                cs.session().close();
            } catch (OrtException ignored) {
            }
        }
        sessions.clear();
    }
}
