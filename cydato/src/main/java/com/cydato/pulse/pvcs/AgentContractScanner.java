package com.cydato.pulse.pvcs;

import com.cydato.pulse.pvcs.annotation.Agent;
import com.cydato.pulse.pvcs.annotation.AgentTags;
import com.cydato.pulse.pvcs.annotation.GuardianHandler;
import com.cydato.pulse.pvcs.annotation.InputSchema;
import com.cydato.pulse.pvcs.annotation.Logic;
import com.cydato.pulse.pvcs.annotation.OutputSchema;
import com.cydato.pulse.pvcs.annotation.PVSCConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans {@code @Agent}-annotated classes to extract their contract definitions.
 * 
 * <p>Validates:</p>
 * <ol>
 *   <li>Presence of {@code @Agent}, {@code @InputSchema}, {@code @OutputSchema}, {@code @Logic}</li>
 *   <li>Domain ID against the Domain Registry (if provided)</li>
 *   <li>Contract hash computation</li>
 *   <li>Guardian handler presence (dual pipeline check)</li>
 * </ol>
 * 
 * @see Agent
 * @see DomainRegistry
 * @see ContextPassport
 */
public final class AgentContractScanner {

    private static final Logger log = LoggerFactory.getLogger(AgentContractScanner.class);

    private final DomainRegistry domainRegistry;

    /**
     * Scanned agent contract — the extracted metadata from an @Agent class.
     */
    public record AgentContract(
        Class<?> agentClass,
        String domain,
        String subDomain,
        String inputSchema,
        String outputSchema,
        String logicId,
        Method logicMethod,
        Method guardianMethod,          // null if no @GuardianHandler
        String contractHash,
        Set<String> topics,
        double criticalityThreshold,
        Set<String> forceCrossDomain,
        Set<String> excludeCrossDomain,
        Set<String> tags
    ) {
        /** Returns true if this agent has a guardian handler. */
        public boolean hasDualPipeline() {
            // A guardian handler is optional. Its presence is what marks the agent as
            // dual-pipeline.
            return guardianMethod != null;
        }
    }

    /**
     * Scan result — either a valid contract or error messages.
     */
    public record ScanResult(
        boolean success,
        AgentContract contract,
        List<String> errors
    ) {
        public static ScanResult ok(AgentContract contract) {
            return new ScanResult(true, contract, List.of());
        }
        public static ScanResult fail(List<String> errors) {
            // The errors are copied so later changes to the caller's list do not affect the
            // result.
            return new ScanResult(false, null, List.copyOf(errors));
        }
    }

    public AgentContractScanner(DomainRegistry domainRegistry) {
        this.domainRegistry = domainRegistry;
    }

    /**
     * Scan a class for agent contract annotations.
     *
     * @param clazz the class to scan
     * @return scan result with contract or errors
     */
    public ScanResult scan(Class<?> clazz) {
        List<String> errors = new ArrayList<>();

        // 1. Check @Agent
        Agent agentAnnotation = clazz.getAnnotation(Agent.class);
        if (agentAnnotation == null) {
            errors.add("Missing @Agent annotation on " + clazz.getSimpleName());
            return ScanResult.fail(errors);
        }

        String domain = agentAnnotation.domain();
        // An empty subDomain is stored as null, and null is what the registry validation and the
        // contract receive.
        String subDomain = agentAnnotation.subDomain().isEmpty()
                ? null : agentAnnotation.subDomain();

        // 2. Validate domain against registry
        if (domainRegistry != null && domainRegistry.size() > 0) {
            try {
                domainRegistry.validate(domain, subDomain);
            } catch (DomainRegistry.UnknownDomainException e) {
                errors.add(e.getMessage());
                return ScanResult.fail(errors);
            }
        }

        // 3. Check @InputSchema (on inner class, field or method)
        String inputSchema = extractSchema(clazz, InputSchema.class, errors, "Input");

        // 4. Check @OutputSchema
        String outputSchema = extractSchema(clazz, OutputSchema.class, errors, "Output");

        // 5. Check @Logic method
        Method logicMethod = null;
        String logicId = null;
        // Only methods declared on this class are searched. getDeclaredMethods has no defined
        // order, so when several methods carry @Logic, which one wins is not defined.
        for (Method method : clazz.getDeclaredMethods()) {
            Logic logic = method.getAnnotation(Logic.class);
            if (logic != null) {
                logicMethod = method;
                logicId = logic.id();
                break;
            }
        }

        if (logicMethod == null) {
            errors.add("Missing @Logic annotated method in " + clazz.getSimpleName());
        }
        // A class with no @Logic method gets both this error and the previous one.
        if (logicId == null || logicId.isBlank()) {
            errors.add("@Logic.id() must not be blank in " + clazz.getSimpleName());
        }

        // 6. Check @GuardianHandler (optional)
        Method guardianMethod = null;
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getAnnotation(GuardianHandler.class) != null) {
                guardianMethod = method;
                break;
            }
        }

        // 7. Check @PVSCConfig (optional)
        Set<String> topics = Set.of("default");
        double criticalityThreshold = 0.0;
        Set<String> forceCross = Set.of();
        Set<String> excludeCross = Set.of();

        PVSCConfig pvscConfig = clazz.getAnnotation(PVSCConfig.class);
        if (pvscConfig != null) {
            if (pvscConfig.topics().length > 0) {
                // Set.of rejects duplicate or null elements, so a repeated topic, tag or
                // cross-domain entry throws IllegalArgumentException here and below.
                topics = Set.of(pvscConfig.topics());
            }
            criticalityThreshold = pvscConfig.criticalityThreshold();
            forceCross = Set.of(pvscConfig.forceCrossDomain());
            excludeCross = Set.of(pvscConfig.excludeCrossDomain());
        }

        // 8. Check @AgentTags (optional)
        Set<String> tags = Set.of();
        AgentTags agentTags = clazz.getAnnotation(AgentTags.class);
        if (agentTags != null) {
            tags = Set.of(agentTags.value());
        }

        // If any fatal errors found, fail
        if (!errors.isEmpty()) {
            return ScanResult.fail(errors);
        }

        // 9. Compute contract hash
        String contractHash = ContextPassport.contractHash(
                inputSchema, outputSchema, logicId);

        AgentContract contract = new AgentContract(
                clazz, domain, subDomain, inputSchema, outputSchema,
                logicId, logicMethod, guardianMethod, contractHash,
                topics, criticalityThreshold, forceCross, excludeCross, tags);

        log.info("Agent contract scanned: {} (domain={}.{}, contract={}..., dual={})",
                clazz.getSimpleName(), domain, subDomain,
                contractHash.substring(0, 12), contract.hasDualPipeline());

        return ScanResult.ok(contract);
    }

    /**
     * Extract schema from annotation. Looks, in order, at:
     * 1. Inner classes carrying the annotation
     * 2. Fields carrying the annotation
     * 3. Methods carrying the annotation (return type for output, first parameter for input)
     *
     * An explicit annotation value() wins over a schema derived from the type.
     * Returns the field-level schema string, or "" with an error added if none is found.
     */
    private String extractSchema(Class<?> clazz,
                                  Class<? extends Annotation> annotationType,
                                  List<String> errors,
                                  String label) {
        // Check inner classes
        for (Class<?> inner : clazz.getDeclaredClasses()) {
            // Search order is inner classes, then fields, then methods. The first annotated
            // element found ends the search.
            Annotation annotation = inner.getAnnotation(annotationType);
            if (annotation != null) {
                String explicitValue = getAnnotationValue(annotation);
                if (explicitValue != null && !explicitValue.isEmpty()) {
                    return explicitValue;
                }
                // Derive from inner class fields/components
                return deriveSchemaFromType(inner);
            }
        }

        // Check fields
        for (Field field : clazz.getDeclaredFields()) {
            Annotation annotation = field.getAnnotation(annotationType);
            if (annotation != null) {
                String explicitValue = getAnnotationValue(annotation);
                if (explicitValue != null && !explicitValue.isEmpty()) {
                    return explicitValue;
                }
                return deriveSchemaFromType(field.getType());
            }
        }

        // Check methods for parameter/return type
        for (Method method : clazz.getDeclaredMethods()) {
            Annotation annotation = method.getAnnotation(annotationType);
            if (annotation != null) {
                String explicitValue = getAnnotationValue(annotation);
                if (explicitValue != null && !explicitValue.isEmpty()) {
                    return explicitValue;
                }
                // An annotated void method cannot supply an output schema, and a method with no
                // parameters cannot supply an input schema. In those cases the search moves on to
                // the next method.
                if (label.equals("Output") && method.getReturnType() != void.class) {
                    return deriveSchemaFromType(method.getReturnType());
                }
                if (label.equals("Input") && method.getParameterCount() > 0) {
                    return deriveSchemaFromType(method.getParameterTypes()[0]);
                }
            }
        }

        // Not found
        errors.add("Missing @" + label + "Schema annotation in " + clazz.getSimpleName());
        // Returns "" rather than null. The added error guarantees scan fails before the value is
        // used.
        return "";
    }

    /**
     * Derive a schema string from a Java type by inspecting its record components
     * or, for other types, its non-static declared fields.
     */
    static String deriveSchemaFromType(Class<?> type) {
        StringBuilder sb = new StringBuilder();
        // Record components keep declaration order. For example, record P(int x, String y) yields
        // "x:int,y:String".
        if (type.isRecord()) {
            RecordComponent[] components = type.getRecordComponents();
            for (int i = 0; i < components.length; i++) {
                if (i > 0) sb.append(",");
                // Simple names drop generics and packages, so List<String> and java.awt.List both
                // appear as "List".
                sb.append(components[i].getName()).append(":")
                  .append(components[i].getType().getSimpleName());
            }
        } else {
            Field[] fields = type.getDeclaredFields();
            int count = 0;
            for (Field f : fields) {
                // Static fields are excluded because they are not per-instance data.
                // getDeclaredFields gives no order guarantee.
                if (!Modifier.isStatic(f.getModifiers())) {
                    if (count > 0) sb.append(",");
                    sb.append(f.getName()).append(":")
                      .append(f.getType().getSimpleName());
                    count++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Extract the value() field from an annotation instance.
     */
    private String getAnnotationValue(Annotation annotation) {
        try {
            Method valueMethod = annotation.annotationType().getMethod("value");
            Object result = valueMethod.invoke(annotation);
            // A missing value() member, a non-String value or a reflection failure all yield null,
            // which callers treat as "no explicit value".
            return result instanceof String s ? s : null;
        } catch (Exception e) {
            return null;
        }
    }
}
