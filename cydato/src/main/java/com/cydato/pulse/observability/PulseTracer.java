package com.cydato.pulse.observability;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-internal tracer that emits OpenTelemetry spans when the
 * {@code opentelemetry-api} dependency is on the runtime classpath, and
 * silently no-ops when it is not.
 *
 * <p>The {@code Tracer} is discovered at runtime via reflection, so no
 * compile-time OpenTelemetry dependency is needed.
 *
 * <p><b>Idle-friendly.</b> If the {@code GlobalOpenTelemetry} tracer cannot be
 * resolved the first time it is needed, the tracer flips to the no-op
 * strategy permanently for the JVM.
 */
public final class PulseTracer {

    private static final Logger log = LoggerFactory.getLogger(PulseTracer.class);
    private static final String INSTRUMENTATION_NAME = "streamflow-pulse";
    private static final String INSTRUMENTATION_VERSION = "2.0.0";

    /** Cached reflection handles. Built lazily on first use, then frozen. */
    private static volatile Object tracerOrNull;
    /** True iff {@link #tracerOrNull} has been probed at least once. */
    private static volatile boolean resolved;
    /** Reflection handle: {@code Method Tracer.spanBuilder(String)}. */
    private static volatile Method tracerSpanBuilder;
    /** Reflection handle: {@code Span SpanBuilder.startSpan()}. */
    private static volatile Method spanBuilderStartSpan;
    /** Reflection handle: {@code void Span.setAttribute(String, String)}. */
    private static volatile Method spanSetAttribute;
    /** Reflection handle: {@code void Span.recordException(Throwable)}. */
    private static volatile Method spanRecordException;
    /** Reflection handle: {@code void Span.setStatus(StatusCode, String)}. */
    private static volatile Method spanSetStatus;
    /** Reflection handle: {@code void Span.end()}. */
    private static volatile Method spanEnd;
    /** Cached {@code StatusCode.ERROR} enum constant. */
    private static volatile Object statusErrorEnum;

    private PulseTracer() {}

    /**
     * Marks resolution as done with no tracer, so later tracer() calls return null without probing
     * again. The cached Method handles are left in place; only reset() clears them.
     */
    public static void disable() {
        resolved = true;
        tracerOrNull = null;
    }

    /**
     * Clears every cached handle and the resolved flag, so the next tracer() call probes the
     * classpath again.
     */
    public static void reset() {
        resolved = false;
        tracerOrNull = null;
        tracerSpanBuilder = null;
        spanBuilderStartSpan = null;
        spanSetAttribute = null;
        spanRecordException = null;
        spanSetStatus = null;
        spanEnd = null;
        statusErrorEnum = null;
    }

    /** Returns a new span if a tracer is available; otherwise a no-op. */
    public static Span startSpan(String name) {
        // The first call resolves the tracer. After that it is a read of a volatile field.
        Object tracer = tracer();
        if (tracer == null) return NoopSpan.INSTANCE;
        try {
            // Any failure here, including exceptions wrapped by Method.invoke, switches the tracer
            // off for the whole JVM, not just for this span.
            Object builder = tracerSpanBuilder.invoke(tracer, name);
            Object span = spanBuilderStartSpan.invoke(builder);
            return new ActiveSpan(span);
        } catch (Throwable t) {
            log.warn("OpenTelemetry span start failed, disabling tracer for this JVM", t);
            disable();
            return NoopSpan.INSTANCE;
        }
    }

    /** Convenience: run a Callable inside a span, recording exceptions. */
    public static <T> T trace(String name, Callable<T> body) throws Exception {
        // try-with-resources ends the span whether the body returns or throws. When tracing is off
        // this is the shared NoopSpan and costs nothing.
        try (Span span = startSpan(name)) {
            try {
                return body.call();
            } catch (Exception e) {
                // Only Exception is recorded. An Error still passes through and the span is still
                // closed, but no exception is attached.
                span.recordException(e);
                throw e;
            }
        }
    }

    /** Returns true iff a real OpenTelemetry tracer is wired. */
    public static boolean isEnabled() {
        return tracer() != null;
    }

    @SuppressWarnings("BroadCatchBlock")
    private static Object tracer() {
        // Fast path without the lock. resolveOrFail writes the handles and tracerOrNull before
        // resolved becomes true, so a reader that sees true also sees those writes.
        if (resolved) return tracerOrNull;
        // Double-checked: a thread that was waiting on the lock finds resolved already set and
        // skips a second probe.
        synchronized (PulseTracer.class) {
            if (resolved) return tracerOrNull;
            try {
                // The finally sets resolved even if resolveOrFail throws an unchecked exception.
                // That exception still reaches this caller, but the probe is not repeated until
                // reset().
                resolveOrFail();
            } finally {
                // Freeze the result; if resolveOrFail set tracerOrNull we
                // keep it, otherwise we keep null forever.
                resolved = true;
            }
            return tracerOrNull;
        }
    }

    private static void resolveOrFail() {
        // Lookup goes through the system class loader. OpenTelemetry classes visible only to a
        // child loader are not found, and the tracer stays a no-op.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        try {
            Class<?> global = Class.forName("io.opentelemetry.api.GlobalOpenTelemetry", true, cl);
            Class<?> tracerCls = Class.forName("io.opentelemetry.api.trace.Tracer", true, cl);
            Class<?> spanBuilderCls = Class.forName("io.opentelemetry.api.trace.SpanBuilder", true, cl);
            Class<?> spanCls = Class.forName("io.opentelemetry.api.trace.Span", true, cl);
            Class<?> attrKeyCls = Class.forName("io.opentelemetry.api.common.AttributeKey", true, cl);
            Class<?> statusCodeCls = Class.forName("io.opentelemetry.api.trace.StatusCode", true, cl);

            Method getTracer = global.getMethod("getTracer", String.class, String.class);
            Object tracer = getTracer.invoke(null, INSTRUMENTATION_NAME, INSTRUMENTATION_VERSION);

            Method spanBuilder = tracerCls.getMethod("spanBuilder", String.class);
            Method startSpan = spanBuilderCls.getMethod("startSpan");
            Method setAttribute = spanCls.getMethod("setAttribute", String.class, String.class);
            Method recordException = spanCls.getMethod("recordException", Throwable.class);
            Method setStatus = spanCls.getMethod("setStatus", statusCodeCls, String.class);
            Method end = spanCls.getMethod("end");

            // The ERROR constant is looked up once here, so recordException needs no enum lookup
            // per call.
            Object errorEnum = Enum.valueOf(
                (Class<? extends Enum>) statusCodeCls, "ERROR");

            // The reflective lookup of attrKeyCls is the point: it proves the
            // OTel api is on the classpath before we cache the handles.
            assert attrKeyCls != null;

            // Handles are published only after every lookup has succeeded. Either all of them are
            // set together with the tracer, or tracerOrNull stays null.
            tracerOrNull = tracer;
            tracerSpanBuilder = spanBuilder;
            spanBuilderStartSpan = startSpan;
            spanSetAttribute = setAttribute;
            spanRecordException = recordException;
            spanSetStatus = setStatus;
            spanEnd = end;
            statusErrorEnum = errorEnum;
        } catch (ClassNotFoundException expected) {
            // Spans are optional. The host did not put opentelemetry-api
            // on the classpath; stay tracer-free.
            tracerOrNull = null;
        } catch (NoSuchMethodException | IllegalAccessException
                | java.lang.reflect.InvocationTargetException e) {
            // OTel is present but does not match the api we expect.
            // Surface this once at WARN, then no-op.
            log.warn("OpenTelemetry API present but signature mismatch ({}); tracer disabled",
                e.getClass().getSimpleName());
            tracerOrNull = null;
        }
    }

    /** Ignores {@code null}; otherwise does nothing. */
    public static void recordException(Throwable t) {
        if (t == null) return;
    }

    // --- Span handles ---

    /** Minimal span contract — abstracts away the OTel API type. */
    public interface Span extends AutoCloseable {
        /**
         * The attr overloads return the span so calls can be chained. The no-op span returns
         * itself as well.
         */
        Span attr(String key, String value);
        Span attr(String key, long value);
        Span attr(String key, boolean value);
        void recordException(Throwable t);
        @Override void close();
    }

    private static final class ActiveSpan implements Span {
        private final Object delegate;
        /**
         * Plain field, so closing is idempotent only when one thread does it. It stops end() from
         * being invoked twice.
         */
        private boolean closed;

        ActiveSpan(Object delegate) {
            this.delegate = delegate;
        }

        @Override
        public Span attr(String key, String value) {
            // Null values are dropped without touching the delegate.
            if (value == null) return this;
            try {
                spanSetAttribute.invoke(delegate, key, value);
            } catch (Throwable ignore) {
                // Best-effort.
            }
            return this;
        }

        @Override
        public Span attr(String key, long value) {
            // Only the (String, String) setAttribute handle is cached, so numbers and booleans are
            // sent as text: 42L becomes "42", true becomes "true".
            return attr(key, Long.toString(value));
        }

        @Override
        public Span attr(String key, boolean value) {
            return attr(key, Boolean.toString(value));
        }

        @Override
        public void recordException(Throwable t) {
            try {
                spanRecordException.invoke(delegate, t);
                // The status description is set to an empty string when the exception has no
                // message.
                spanSetStatus.invoke(delegate, statusErrorEnum,
                    t.getMessage() == null ? "" : t.getMessage());
            } catch (Throwable ignore) {
                // Best-effort.
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            try {
                spanEnd.invoke(delegate);
            } catch (Throwable ignore) {
                // Best-effort.
            }
        }
    }

    private static final class NoopSpan implements Span {
        /**
         * Stateless singleton shared by every disabled span.
         */
        static final NoopSpan INSTANCE = new NoopSpan();
        @Override public Span attr(String key, String value) { return this; }
        @Override public Span attr(String key, long value) { return this; }
        @Override public Span attr(String key, boolean value) { return this; }
        @Override public void recordException(Throwable t) {}
        @Override public void close() {}
    }
}
