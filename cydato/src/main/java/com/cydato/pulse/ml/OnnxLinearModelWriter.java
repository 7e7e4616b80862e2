package com.cydato.pulse.ml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Minimal, dependency-free writer that emits a tiny ONNX {@code ModelProto}
 * for a logistic-regression head: {@code Gemm -> Sigmoid}.
 *
 * <p>The narrow slice of the ONNX schema needed here (a graph of two nodes,
 * two initializers, and input / output value-infos) is encoded directly with
 * the protobuf wire format.
 *
 * <p>The emitted graph is, for weights {@code w[0..n-1]} and bias {@code b}:
 * <pre>
 *   logit = Gemm(input, W, B)                     // [batch,n] x [n,1] -> [batch,1]
 *   out   = Sigmoid(logit)                        // probability in (0,1)
 * </pre>
 * where {@code W} is the {@code [n,1]} weight column initializer and the bias
 * initializer {@code B} is passed as {@code Gemm}'s optional third input.
 */
public final class OnnxLinearModelWriter {

    /** ONNX {@code IR_VERSION} we tag the model with. */
    private static final long IR_VERSION = 8L;
    /** Default-domain ("ai.onnx") opset version. */
    private static final long OPSET_VERSION = 13L;

    /** {@code TensorProto.FLOAT} element type. */
    private static final int TENSOR_FLOAT = 1;

    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED32 = 5;
    private static final int WIRE_LEN = 2;

    private OnnxLinearModelWriter() {}

    /**
     * Serialise a logistic-regression head to ONNX {@code ModelProto} bytes.
     *
     * @param weights    per-feature weights, length {@code n} ({@code >= 1})
     * @param bias       scalar intercept/bias
     * @param inputName  name of the input tensor ({@code [batch, n]} float)
     * @param outputName name of the output tensor ({@code [batch, 1]} float, sigmoid probability)
     * @return ONNX {@code ModelProto} bytes
     */
    public static byte[] writeLogisticRegression(
            double[] weights, double bias, String inputName, String outputName) {
        // An empty weights array would yield a [0,1] W initializer and a graph with zero input
        // features, so it is rejected here.
        Objects.requireNonNull(weights, "weights");
        if (weights.length == 0) {
            throw new IllegalArgumentException("weights must be non-empty");
        }
        String in = require(inputName, "inputName");
        String out = require(outputName, "outputName");
        int n = weights.length;
        // Name of the intermediate tensor joining Gemm to Sigmoid. It shares the graph's tensor
        // namespace with "W", "B", inputName and outputName.
        String logit = "logit";

        // ---- Initializers: W [n,1], B [1] -------------------------------
        float[] wFlat = new float[n];
        for (int i = 0; i < n; i++) {
            // The tensors are FLOAT, so each weight is narrowed to float precision.
            wFlat[i] = (float) weights[i];
        }
        // W is stored as a column [n,1] so that Gemm's default (untransposed) product [batch,n] x
        // [n,1] gives [batch,1]. For n=3, raw_data holds 12 bytes.
        byte[] wTensor = tensorProto("W", new long[] {n, 1}, wFlat);
        byte[] bTensor = tensorProto("B", new long[] {1}, new float[] {(float) bias});

        // ---- Nodes -------------------------------------------------------
        // logit = Gemm(input, W, B)   (Gemm with third input bias)
        byte[] gemm = nodeProto(List.of(in, "W", "B"), List.of(logit), "gemm", "Gemm");
        // out = Sigmoid(logit)
        byte[] sigmoid = nodeProto(List.of(logit), List.of(out), "sigmoid", "Sigmoid");

        // ---- Value infos -------------------------------------------------
        // input: [batch_dim, n], output: [batch_dim, 1]
        byte[] inputInfo = valueInfo(in, new long[] {-1, n});
        byte[] outputInfo = valueInfo(out, new long[] {-1, 1});

        // ---- GraphProto --------------------------------------------------
        ByteArrayOutputStream graph = new ByteArrayOutputStream();
        // Gemm must come before Sigmoid because ONNX expects graph nodes in topological order.
        writeLenField(graph, 1, gemm); // node
        writeLenField(graph, 1, sigmoid); // node
        writeStringField(graph, 2, "virality_logreg"); // name
        writeLenField(graph, 5, wTensor); // initializer W
        writeLenField(graph, 5, bTensor); // initializer B
        writeLenField(graph, 11, inputInfo); // input
        writeLenField(graph, 12, outputInfo); // output
        byte[] graphBytes = graph.toByteArray();

        // ---- OperatorSetIdProto (default domain) -------------------------
        ByteArrayOutputStream opset = new ByteArrayOutputStream();
        writeStringField(opset, 1, ""); // domain = "" (ai.onnx)
        writeVarintField(opset, 2, OPSET_VERSION); // version
        byte[] opsetBytes = opset.toByteArray();

        // ---- ModelProto --------------------------------------------------
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        writeVarintField(model, 1, IR_VERSION); // ir_version
        writeStringField(model, 2, "resonance-retrain"); // producer_name
        writeLenField(model, 7, graphBytes); // graph
        writeLenField(model, 8, opsetBytes); // opset_import
        return model.toByteArray();
    }

    // --- message builders -------------------------------------------------

    /** TensorProto with dims, data_type, name and raw_data. */
    private static byte[] tensorProto(String name, long[] dims, float[] data) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // dims is written unpacked, as one tag plus varint per entry.
        for (long d : dims) {
            writeVarintField(t, 1, d); // dims (field 1, repeated int64)
        }
        writeVarintField(t, 2, TENSOR_FLOAT); // data_type (field 2)
        writeStringField(t, 8, name); // name (field 8)
        // raw_data (field 9, bytes): the float values serialised little-endian.
        ByteBuffer buf = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) {
            buf.putFloat(f);
        }
        writeLenField(t, 9, buf.array()); // raw_data
        return t.toByteArray();
    }

    /** NodeProto: input[], output[], name, op_type. */
    private static byte[] nodeProto(List<String> inputs, List<String> outputs, String name, String opType) {
        ByteArrayOutputStream node = new ByteArrayOutputStream();
        for (String i : inputs) {
            writeStringField(node, 1, i); // input (field 1, repeated string)
        }
        for (String o : outputs) {
            writeStringField(node, 2, o); // output (field 2, repeated string)
        }
        writeStringField(node, 3, name); // name (field 3)
        writeStringField(node, 4, opType); // op_type (field 4)
        return node.toByteArray();
    }

    /**
     * ValueInfoProto with a TypeProto(tensor float, shape). A negative entry in
     * {@code dims} encodes a symbolic dimension (here the batch axis), otherwise a static dim.
     */
    private static byte[] valueInfo(String name, long[] dims) {
        // TensorShapeProto :: repeated Dimension (field 1)
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        for (long d : dims) {
            ByteArrayOutputStream dim = new ByteArrayOutputStream();
            if (d < 0) {
                // Every negative dim maps to the same "batch" name, so the input's and output's
                // first axes are declared equal.
                writeStringField(dim, 2, "batch"); // dim_param (symbolic)
            } else {
                writeVarintField(dim, 1, d); // dim_value
            }
            writeLenField(shape, 1, dim.toByteArray()); // dim
        }
        // TypeProto.Tensor: elem_type (field 1) + shape (field 2)
        ByteArrayOutputStream tensorType = new ByteArrayOutputStream();
        writeVarintField(tensorType, 1, TENSOR_FLOAT);
        writeLenField(tensorType, 2, shape.toByteArray());
        // TypeProto: tensor_type (field 1)
        ByteArrayOutputStream type = new ByteArrayOutputStream();
        writeLenField(type, 1, tensorType.toByteArray());
        // ValueInfoProto: name (field 1) + type (field 2)
        ByteArrayOutputStream vi = new ByteArrayOutputStream();
        writeStringField(vi, 1, name);
        writeLenField(vi, 2, type.toByteArray());
        return vi.toByteArray();
    }

    // --- protobuf wire-format primitives ----------------------------------

    private static void writeTag(ByteArrayOutputStream o, int field, int wireType) {
        // The tag packs the field number above a 3-bit wire type. For example, field 11 with LEN
        // gives (11<<3)|2 = 90, written as the single byte 0x5A.
        writeVarint(o, ((long) field << 3) | wireType);
    }

    private static void writeVarintField(ByteArrayOutputStream o, int field, long value) {
        writeTag(o, field, WIRE_VARINT);
        writeVarint(o, value);
    }

    private static void writeStringField(ByteArrayOutputStream o, int field, String s) {
        writeLenField(o, field, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The length varint must precede the payload. That is why every nested message is first built
     * fully in its own buffer and only then embedded.
     */
    private static void writeLenField(ByteArrayOutputStream o, int field, byte[] bytes) {
        writeTag(o, field, WIRE_LEN);
        writeVarint(o, bytes.length);
        o.writeBytes(bytes);
    }

    @SuppressWarnings("unused")
    private static void writeFixed32Field(ByteArrayOutputStream o, int field, float f) {
        writeTag(o, field, WIRE_FIXED32);
        int bits = Float.floatToIntBits(f);
        o.write(bits & 0xff);
        o.write((bits >>> 8) & 0xff);
        o.write((bits >>> 16) & 0xff);
        o.write((bits >>> 24) & 0xff);
    }

    /**
     * Emits 7 bits per byte, low group first, with the high bit marking continuation. For example,
     * 300 encodes as 0xAC 0x02. The unsigned shift makes a negative long take 10 bytes.
     */
    private static void writeVarint(ByteArrayOutputStream o, long value) {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            o.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        o.write((int) (v & 0x7F));
    }

    private static String require(String s, String field) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException(field + " must be non-blank");
        }
        return s;
    }
}
