package com.cydato.agent.reasoning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates condition expressions against event and runtime context data.
 *
 * Supported syntax:
 *   - Simple comparisons: "field > value", "field == 'value'", "field < value"
 *   - Logical operators: AND, OR, NOT (with parentheses for grouping)
 *   - Nested field access via dot notation: "payload.amount", "event.metadata.source"
 *   - Array/collection membership: "field IN [val1, val2]" or "field IN [val1,val2]"
 *   - Null checks: "field == null", "field != null"
 *   - Wildcard/default: "true" matches everything (used for YAML default cases)
 *   - Regex matching: "field matches \"pattern\""
 *
 * Value types are inferred: quoted strings, numbers, null.
 *
 * Example conditions:
 *   "amount > 10000" → true if event.payload.amount exceeds 10000
 *   "region == \"US\" AND status IN [\"approved\", \"pending\"]"
 *   "payload.fraudScore > 0.85"
 *   "true" → always matches (for YAML "default" sections)
 *   "(priority == \"HIGH\" OR priority == \"CRITICAL\") AND amount > 500"
 */
public final class ConditionEvaluator {

    private static final Logger log = LoggerFactory.getLogger(ConditionEvaluator.class);
    /**
     * Shared by all evaluations; readValue on an ObjectMapper that is not reconfigured may run
     * concurrently.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConditionEvaluator() {
        // Utility class
    }

    // ── Pre-compiled patterns (avoid recompilation per evaluation) ──
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};
    /**
     * Every operator needs whitespace on both sides, so "a>5" does not match. ">" is tried before
     * ">=", and ">=" wins only after ">" fails on the required following whitespace. The lazy left
     * group splits at the first spaced operator, so "a + b > 5" gives left "a + b". "contains" is
     * case-sensitive.
     */
    private static final Pattern SIMPLE_CONDITION_PATTERN = Pattern.compile(
            "^\\s*(.+?)\\s+(>|<|>=|<=|==|!=|contains)\\s+(.+)\\s*$");
    /** Pattern for field IN [list] conditions (literal list). */
    private static final Pattern IN_PATTERN = Pattern.compile(
            "^\\s*([\\w.]+)\\s+IN\\s+[\\[(](.+)[])]\\s*$", Pattern.CASE_INSENSITIVE);
    /** Pattern for field IN path.to.collection conditions (field reference). */
    private static final Pattern IN_PATH_PATTERN = Pattern.compile(
            "^\\s*([\\w.]+)\\s+IN\\s+([\\w.]+)\\s*$", Pattern.CASE_INSENSITIVE);
    /** Pattern for field matches "regex" conditions. */
    private static final Pattern MATCHES_PATTERN = Pattern.compile(
            "^\\s*([\\w.]+)\\s+matches\\s+\"(.+)\"\\s*$");
    /** Pattern for function application: length(field), lower(field), upper(field), abs(field). */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
            "^(length|lower|upper|abs)\\(([\\w.]+)\\)$");
    /** Pattern for arithmetic expressions on the left side: field op field or field op literal. */
    private static final Pattern ARITHMETIC_PATTERN = Pattern.compile(
            "^([\\w.]+)\\s*([+\\-*/])\\s*([\\w.]+)$");

    /**
     * Parses a condition string into a predicate over a context map.
     *
     * @param condition the condition expression string
     * @return a function that takes context data (payload, headers, etc.) and returns boolean
     * @throws IllegalArgumentException if the condition syntax is invalid
     */
    public static Function<Map<String, Object>, Boolean> parse(String condition) {
        // A null condition throws NullPointerException, not IllegalArgumentException.
        Objects.requireNonNull(condition, "condition must not be null");
        String trimmed = condition.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Condition must not be empty");
        }

        // Normalise JavaScript-style logical operators to spec-compliant AND/OR
        String normalised = normaliseLogicalOperators(trimmed);
        // If the normalised version differs, try it first
        if (!normalised.equals(trimmed)) {
            // Try re-parsing with JS-to-AND/OR normalised expression
            try {
                // The normalised form wins whenever it parses. Only an IllegalArgumentException
                // falls back to the original text, and a failure there propagates.
                return parseExpression(normalised);
            } catch (IllegalArgumentException e) {
                // If the normalised form fails, re-parse with the original string
                return parseExpression(trimmed);
            }
        }
        return parseExpression(trimmed);
    }

    /**
     * Conservatively converts JavaScript/C-style logical operators (|| &amp;&amp;) to
     * spec-compliant AND/OR, but only when they appear outside string literals (quoted
     * values in double or single quotes). This prevents corruption of URLs like
     * {@code "https://example.com"} or other values containing "||" or "&&".
     */
    static String normaliseLogicalOperators(String expr) {
        StringBuilder out = new StringBuilder(expr.length() + 8);
        boolean inDouble = false;
        boolean inSingle = false;
        int i = 0;
        int n = expr.length();

        while (i < n) {
            char c = expr.charAt(i);

            // Track string literal boundaries
            if (c == '"' && !inSingle) {
                // Each quote toggles its state with no escape handling. A quote of the other kind
                // inside a literal is plain text.
                inDouble = !inDouble;
                out.append(c);
                i++;
                continue;
            }
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                out.append(c);
                i++;
                continue;
            }

            // Only normalise operators outside string literals
            if (!inDouble && !inSingle) {
                // || → OR
                if (c == '|' && i + 1 < n && expr.charAt(i + 1) == '|') {
                    // Pads with a single space only where one is missing, so "a||b" and "a || b"
                    // both become "a OR b".
                    if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                        out.append(' ');
                    }
                    out.append("OR");
                    i += 2;
                    if (i < n && expr.charAt(i) != ' ') {
                        out.append(' ');
                    }
                    continue;
                }
                // && → AND
                if (c == '&' && i + 1 < n && expr.charAt(i + 1) == '&') {
                    if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                        out.append(' ');
                    }
                    out.append("AND");
                    i += 2;
                    if (i < n && expr.charAt(i) != ' ') {
                        out.append(' ');
                    }
                    continue;
                }
            }

            out.append(c);
            i++;
        }

        return out.toString();
    }

    /**
     * Recursive descent parser for logical expressions with parentheses.
     */
    private static Function<Map<String, Object>, Boolean> parseExpression(String expr) {
        expr = expr.trim();

        // Check for OR (lowest precedence) — split outside parentheses.
        // Use uppercase delimiters for consistent case-insensitive splitting.
        List<String> orParts = splitOutsideParens(expr, " OR ");
        // OR is split before AND, so AND binds tighter: "a OR b AND c" is a OR (b AND c).
        // Delimiters need a space on each side and match in any case. Parts are evaluated left to
        // right and stop at the first true.
        if (orParts.size() > 1) {
            List<Function<Map<String, Object>, Boolean>> fns = orParts.stream()
                    .map(ConditionEvaluator::parseExpression)
                    .toList();
            return context -> {
                for (Function<Map<String, Object>, Boolean> fn : fns) {
                    if (fn.apply(context)) return true;
                }
                return false;
            };
        }

        // Check for AND — split outside parentheses
        List<String> andParts = splitOutsideParens(expr, " AND ");
        // Stops at the first false part, so later parts are not evaluated.
        if (andParts.size() > 1) {
            List<Function<Map<String, Object>, Boolean>> fns = andParts.stream()
                    .map(ConditionEvaluator::parseExpression)
                    .toList();
            return context -> {
                for (Function<Map<String, Object>, Boolean> fn : fns) {
                    if (!fn.apply(context)) return false;
                }
                return true;
            };
        }

        // Check for NOT prefix
        String upperExpr = expr.toUpperCase();
        // Checked after OR/AND splitting, so "NOT a AND b" negates only a. A space must follow
        // NOT, which may be in any case.
        if (upperExpr.startsWith("NOT ")) {
            String inner = expr.substring(4).trim();
            Function<Map<String, Object>, Boolean> innerFn = parseExpression(inner);
            return context -> !innerFn.apply(context);
        }

        // Check for parentheses — entire expression wrapped
        if (expr.startsWith("(") && findMatchingParen(expr, 0) == expr.length() - 1) {
            // Reached only when the first parenthesis closes at the last character. In "(x) == 1"
            // it closes earlier, so the text stays a leaf.
            return parseExpression(expr.substring(1, expr.length() - 1));
        }

        // Base case: simple condition
        return parseLeafCondition(expr);
    }

    /**
     * Splits an expression by a delimiter, but only at the top level (outside parentheses).
     */
    private static List<String> splitOutsideParens(String expr, String delimiter) {
        List<String> parts = new ArrayList<>();
        String delimUpper = delimiter.toUpperCase();
        String exprUpper = expr.toUpperCase();
        int depth = 0;
        int start = 0;
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;

        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);

            // Track quoted string literals to avoid splitting on content inside quotes
            if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            } else if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
            } else if (!inDoubleQuote && !inSingleQuote) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                // Depth is updated before the delimiter test. Delimiters start with a space, so
                // they never overlap a parenthesis. A surplus closing parenthesis makes depth
                // negative and stops all later splits.
                if (depth == 0 && i + delimUpper.length() <= exprUpper.length()) {
                    if (exprUpper.substring(i, i + delimUpper.length()).equals(delimUpper)) {
                        parts.add(expr.substring(start, i).trim());
                        start = i + delimiter.length();
                        i += delimiter.length() - 1;
                    }
                }
            }
        }
        // Always returns at least one part; a single part means no split happened.
        parts.add(expr.substring(start).trim());
        return parts;
    }

    /**
     * Finds the index of the matching closing parenthesis.
     */
    private static int findMatchingParen(String expr, int openIndex) {
        int depth = 0;
        for (int i = openIndex; i < expr.length(); i++) {
            // Parentheses inside quotes are counted here, unlike in splitOutsideParens. Returns -1
            // when the opening one is never closed.
            if (expr.charAt(i) == '(') depth++;
            else if (expr.charAt(i) == ')') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /**
     * Parses a leaf condition (no AND/OR): field operator value, field IN [...],
     * field matches "regex", or special values like "true", "false", "null".
     */
    private static Function<Map<String, Object>, Boolean> parseLeafCondition(String condition) {
        String lit = condition.trim().toLowerCase();
        // Wildcard / always true (for YAML "default" cases)
        if (lit.equals("true") || lit.equals("always") || lit.equals("default") || lit.equals("*")) {
            return context -> true;
        }
        // Wildcard / always false
        if (lit.equals("false") || lit.equals("never")) {
            return context -> false;
        }

        // IN operator with literal list: "field IN [val1, val2, val3]" or "field IN (val1, val2, val3)"
        Matcher inMatcher = IN_PATTERN.matcher(condition);
        // Brackets and parentheses are interchangeable around the list, IN may be in any case, and
        // the field must be a plain dotted path.
        if (inMatcher.matches()) {
            String field = inMatcher.group(1);
            String listStr = inMatcher.group(2);
            List<String> values = parseInList(listStr);
            return context -> {
                try {
                    Object fieldValue = resolveField(context, field);
                    if (fieldValue == null) return false;
                    String fieldStr = String.valueOf(fieldValue);
                    // Compared as text: Integer 5 matches [5], but Double 5.0 prints as "5.0" and
                    // does not. The field-reference form below also compares numerically.
                    return values.contains(fieldStr);
                } catch (Exception e) {
                    log.debug("IN condition evaluation failed for '{}': {}", condition, e.getMessage());
                    return false;
                }
            };
        }

        // IN operator with field reference: "device_id IN .event.shared_device_ids"
        Matcher inPathMatcher = IN_PATH_PATTERN.matcher(condition);
        if (inPathMatcher.matches()) {
            String field = inPathMatcher.group(1);
            String collectionPath = inPathMatcher.group(2);
            return context -> {
                try {
                    Object fieldValue = resolveField(context, field);
                    if (fieldValue == null) return false;

                    Object collection = resolveField(context, collectionPath);
                    if (collection == null) return false;

                    return containsMember(collection, fieldValue);
                } catch (Exception e) {
                    log.debug("IN-path condition evaluation failed for '{}': {}", condition, e.getMessage());
                    return false;
                }
            };
        }

        // Regex match: "field matches \"pattern\""
        Matcher matchesMatcher = MATCHES_PATTERN.matcher(condition);
        // Checked before the simple comparison, because a regex containing " == " would also fit
        // that pattern.
        if (matchesMatcher.matches()) {
            String field = matchesMatcher.group(1);
            String regex = matchesMatcher.group(2);
            // Compiled at parse time, so a bad regex throws PatternSyntaxException, an
            // IllegalArgumentException. For a normalised expression, that sends parse back to the
            // original text. The regex must match the whole string form.
            Pattern pattern = Pattern.compile(regex);
            return context -> {
                try {
                    Object fieldValue = resolveField(context, field);
                    if (fieldValue == null) return false;
                    return pattern.matcher(String.valueOf(fieldValue)).matches();
                } catch (Exception e) {
                    log.debug("matches condition evaluation failed for '{}': {}", condition, e.getMessage());
                    return false;
                }
            };
        }

        // Simple binary comparison: field operator value
        Matcher matcher = SIMPLE_CONDITION_PATTERN.matcher(condition);
        if (matcher.matches()) {
            String leftExpr = matcher.group(1).trim();
            String operator = matcher.group(2);
            String rawValue = matcher.group(3).trim();

            // Strip quotes from the condition value
            String valueStr = rawValue;
            boolean isQuoted = false;
            if ((valueStr.startsWith("\"") && valueStr.endsWith("\"")) ||
                (valueStr.startsWith("'") && valueStr.endsWith("'"))) {
                valueStr = valueStr.substring(1, valueStr.length() - 1);
                isQuoted = true;
            }

            // Track whether the right side is a field reference (for field-vs-field comparison)
            final String finalValue = valueStr;
            final String rawRight = rawValue;
            // Quoting decides the meaning of the right side. Only an unquoted null with == or !=
            // is a null check, so "x == 'null'" compares with the text "null". A quoted value is
            // never looked up as a field.
            final boolean rightWasQuoted = isQuoted;

            // Handle null checks — only treat "null" as literal if it wasn't explicitly quoted
            if (!rightWasQuoted && finalValue.equalsIgnoreCase("null")
                    && (operator.equals("==") || operator.equals("!="))) {
                // Still need function/arithmetic support on the left side for null checks
                Function<Map<String, Object>, Object> leftResolver = buildLeftResolver(leftExpr);
                boolean wantNull = operator.equals("==");
                return context -> {
                    try {
                        Object fieldValue = leftResolver.apply(context);
                        return wantNull ? (fieldValue == null) : (fieldValue != null);
                    } catch (Exception e) {
                        log.debug("Null condition evaluation failed for '{}': {}", condition, e.getMessage());
                        return false;
                    }
                };
            }

            // Build left-side resolver (supports functions and arithmetic)
            Function<Map<String, Object>, Object> leftResolver = buildLeftResolver(leftExpr);

            // Determine if the right side is a numeric literal (not field refs)
            boolean rightIsLiteralNumber = !rightWasQuoted && toDouble(finalValue) != null;
            // Right side is a field reference if it's not quoted, not a number, and looks like a field name
            boolean rightCouldBeField = !rightWasQuoted && !rightIsLiteralNumber
                    && rawRight.matches("[A-Za-z_][\\w.]*");

            return context -> {
                try {
                    Object fieldValue = leftResolver.apply(context);
                    // A missing left value makes every operator false, "!=" included. The explicit
                    // "!= null" form is the way to test presence.
                    if (fieldValue == null) {
                        return false;
                    }

                    // If right side could be a field reference, resolve it first
                    if (rightCouldBeField) {
                        // An unquoted identifier on the right is looked up as a field first and
                        // used as literal text only when it resolves to null. With no field named
                        // approved, "status == approved" compares status with the text "approved".
                        Object rightVal = resolveField(context, rawRight);
                        if (rightVal != null) {
                            return evaluateBetween(fieldValue, operator, rightVal);
                        }
                    }

                    return evaluate(fieldValue, operator, finalValue);
                } catch (Exception e) {
                    // Evaluation errors never leave a leaf; it reports false instead. A NOT around
                    // a failing leaf therefore yields true. Only syntax errors surface, and only
                    // from parse.
                    log.debug("Condition evaluation failed for '{}': {}", condition, e.getMessage());
                    return false;
                }
            };
        }

        throw new IllegalArgumentException(
                "Invalid condition syntax: '" + condition + "'. Expected: field operator value " +
                "(e.g., 'amount > 200')");
    }

    /**
     * Builds a left-side resolver that handles plain fields, function-wrapped fields,
     * and simple arithmetic expressions.
     */
    private static Function<Map<String, Object>, Object> buildLeftResolver(String leftExpr) {
        // Function: length(payload.items), lower(region), upper(status), abs(amount)
        Matcher funcMatcher = FUNCTION_PATTERN.matcher(leftExpr.trim());
        // No spaces are allowed inside the parentheses, and the argument must be a plain path.
        // "length" here measures the string form, so 12345 gives 5 and a list [a, b] gives 6. The
        // ".length" path segment gives 2 for that list.
        if (funcMatcher.matches()) {
            String funcName = funcMatcher.group(1);
            String field = funcMatcher.group(2);
            return context -> {
                Object fieldValue = resolveField(context, field);
                if (fieldValue == null) return null;
                return applyFunction(funcName, fieldValue);
            };
        }

        // Simple arithmetic: field + field, field * 1.1, field - amount
        Matcher arithMatcher = ARITHMETIC_PATTERN.matcher(leftExpr.trim());
        // One operator and two operands, either of which may be a literal. The result is null when
        // an operand is missing or not numeric, which makes the comparison false.
        if (arithMatcher.matches()) {
            String leftOperand = arithMatcher.group(1);
            String arithOp = arithMatcher.group(2);
            String rightOperand = arithMatcher.group(3);
            return context -> {
                Double leftVal = resolveNumeric(context, leftOperand);
                Double rightVal = resolveNumeric(context, rightOperand);
                if (leftVal == null || rightVal == null) return null;
                return computeArithmetic(leftVal, arithOp, rightVal);
            };
        }

        // Default: plain field resolution
        return context -> resolveField(context, leftExpr.trim());
    }

    /**
     * Resolves a numeric value from context — handles numeric literals and field references.
     */
    private static Double resolveNumeric(Map<String, Object> context, String operand) {
        try {
            // A number always wins, so "price * 1.1" never looks up a field named 1.1.
            return Double.parseDouble(operand);
        } catch (NumberFormatException e) {
            Object value = resolveField(context, operand);
            return toDouble(value);
        }
    }

    /**
     * Computes arithmetic result from two doubles and an operator.
     */
    private static double computeArithmetic(double left, String op, double right) {
        return switch (op) {
            case "+" -> left + right;
            case "-" -> left - right;
            case "*" -> left * right;
            // Division by zero gives NaN, not null. NaN makes every ordering comparison false, and
            // "== null" false as well.
            case "/" -> right != 0 ? left / right : Double.NaN;
            default -> Double.NaN;
        };
    }

    /**
     * Applies a built-in function to a resolved value.
     */
    private static Object applyFunction(String funcName, Object value) {
        return switch (funcName) {
            case "length" -> (value instanceof String s) ? s.length() : String.valueOf(value).length();
            case "lower" -> String.valueOf(value).toLowerCase();
            case "upper" -> String.valueOf(value).toUpperCase();
            case "abs" -> {
                Double d = toDouble(value);
                // A non-numeric value gives null, so the comparison is false.
                yield d != null ? Math.abs(d) : null;
            }
            default -> value;
        };
    }

    /**
     * Parses a comma-separated list of values (handles quoted strings).
     */
    private static List<String> parseInList(String listStr) {
        List<String> values = new ArrayList<>();
        // Splits on every comma, even inside quotes. Quotes are stripped only when an item starts
        // and ends with the same kind.
        for (String item : listStr.split(",")) {
            String trimmed = item.trim();
            // Strip quotes if present
            if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
                (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
            values.add(trimmed);
        }
        return values;
    }

    /**
     * Resolves a field value from the context map, supporting dot notation
     * for nested access (e.g., "payload.amount", "metadata.source").
     *
     * When the payload is stored as a JSON string in the context ({@code "payload": "{\"amount\": 15000}"}),
     * this method also parses the JSON string to allow field access.
     */
    @SuppressWarnings("unchecked")
    static Object resolveField(Map<String, Object> context, String field) {
        // If payload is a JSON string, parse it first for field access
        Object payload = context.get("payload");
        // The payload takes precedence over top-level keys. "amount" finds payload.amount before a
        // top-level amount, and a null payload value falls through to the context. A JSON string
        // payload is parsed again on every lookup. A string that does not parse as a JSON object
        // is ignored.
        if (payload instanceof String payloadStr) {
            try {
                Map<String, Object> payloadMap = MAPPER.readValue(payloadStr, MAP_TYPE);
                Object value = resolveNestedField(payloadMap, field);
                if (value != null) return value;
            } catch (Exception e) {
                // Not JSON or parse failed — fall through to normal resolution
            }
        }
        // If payload is already a Map, try resolving against it
        if (payload instanceof Map<?, ?> payloadMap) {
            Object value = resolveNestedField((Map<String, Object>) payloadMap, field);
            if (value != null) return value;
        }
        // Normal resolution against the top-level context
        return resolveNestedField(context, field);
    }

    /**
     * Navigates a dot-separated field path through nested maps.
     * Treats {@code .length} as a collection-size property when it is the terminal
     * segment and the target is a collection / string (unless the value is a map
     * with an explicit {@code "length"} key).
     */
    @SuppressWarnings("unchecked")
    static Object resolveNestedField(Map<String, Object> map, String field) {
        String[] parts = field.split("\\.");
        Object current = map;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            // Special handling for 'length' as terminal property
            // Only treat as size accessor if not a map with explicit "length" key
            boolean isLengthTerminal = "length".equals(part) && i == parts.length - 1
                    && !(current instanceof Map<?, ?> mc && mc.containsKey("length"));
            // Only the last segment is special. A three-element list gives 3 for "items.length",
            // and a string gives its character count. A map without a "length" key gives its size,
            // and any other value gives null.
            if (isLengthTerminal) {
                if (current instanceof Collection<?> col) return col.size();
                if (current instanceof Map<?, ?> mp) return mp.size();
                if (current instanceof CharSequence cs) return cs.length();
                if (current != null && current.getClass().isArray()) {
                    return Array.getLength(current);
                }
                return null;
            }

            // A non-map step and a missing or null value all give null, so absent and explicit
            // null look alike.
            if (!(current instanceof Map<?, ?>)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Evaluates a comparison between two resolved values (field-vs-field).
     */
    static boolean evaluateBetween(Object leftValue, String operator, Object rightValue) {
        // With a null side, only == and != are decided, and two nulls are equal. Otherwise the
        // right value is compared by its string form, so Integer 5 becomes "5" and still compares
        // numerically.
        if (leftValue == null || rightValue == null) {
            return switch (operator) {
                case "==" -> leftValue == rightValue;
                case "!=" -> leftValue != rightValue;
                default -> false;
            };
        }
        // Compare against the right value's string form
        return evaluate(leftValue, operator, String.valueOf(rightValue));
    }

    /**
     * Evaluates a binary comparison between a field value and a condition value.
     */
    static boolean evaluate(Object fieldValue, String operator, String conditionValue) {
        // Any other operator is false.
        return switch (operator) {
            case "contains" -> evaluateContains(fieldValue, conditionValue);
            case "==", "!=" -> evaluateEquality(fieldValue, operator, conditionValue);
            case ">", "<", ">=", "<=" -> evaluateComparison(fieldValue, operator, conditionValue);
            default -> false;
        };
    }

    private static boolean evaluateContains(Object fieldValue, String conditionValue) {
        // Substring test on the string form. A list ["ab", "c"] prints as "[ab, c]", so both "b"
        // and ", " match.
        String fieldStr = String.valueOf(fieldValue);
        return fieldStr.contains(conditionValue);
    }

    private static boolean evaluateEquality(Object fieldValue, String operator, String conditionValue) {
        // Try numeric comparison first
        Double fieldNum = toDouble(fieldValue);
        // Numeric when both sides parse: "01" and 1.0 both equal 1. Double.equals treats -0 and 0
        // as different and NaN as equal to NaN. Otherwise the text is compared case-sensitively.
        Double condNum = toDouble(conditionValue);

        boolean equal;
        if (fieldNum != null && condNum != null) {
            equal = fieldNum.equals(condNum);
        } else {
            // String comparison
            equal = String.valueOf(fieldValue).equals(conditionValue);
        }

        return operator.equals("==") ? equal : !equal;
    }

    private static boolean evaluateComparison(Object fieldValue, String operator, String conditionValue) {
        Double fieldNum = toDouble(fieldValue);
        Double condNum = toDouble(conditionValue);

        if (fieldNum == null || condNum == null) {
            // Fall back to string comparison
            int cmp = String.valueOf(fieldValue).compareTo(conditionValue);
            // Lexicographic fallback: "10kg" > 9 is false because "1" sorts before "9".
            return switch (operator) {
                case ">" -> cmp > 0;
                case "<" -> cmp < 0;
                case ">=" -> cmp >= 0;
                case "<=" -> cmp <= 0;
                default -> false;
            };
        }

        return switch (operator) {
            case ">" -> fieldNum > condNum;
            case "<" -> fieldNum < condNum;
            case ">=" -> fieldNum >= condNum;
            case "<=" -> fieldNum <= condNum;
            default -> false;
        };
    }

    /**
     * Checks whether a collection or map contains a given member value.
     * Compares by equality, string representation and numeric value.
     */
    private static boolean containsMember(Object collection, Object member) {
        // Integer 5 matches "5" by text and "5.0" by number. Maps match on keys only, and strings
        // on tokens split by commas or whitespace. Any other type never matches.
        String memberStr = String.valueOf(member);
        Double memberNum = toDouble(member);

        if (collection instanceof Collection<?> coll) {
            for (Object item : coll) {
                if (item == null) continue;
                // Try exact equality first (object-level and string representation)
                if (item.equals(member)) return true;
                if (String.valueOf(item).equals(memberStr)) return true;
                // Try numeric comparison
                Double itemNum = toDouble(item);
                if (memberNum != null && itemNum != null && itemNum.equals(memberNum)) {
                    return true;
                }
            }
            return false;
        }

        if (collection instanceof Map<?, ?> m) {
            for (Object k : m.keySet()) {
                if (k == null) continue;
                if (k.equals(member)) return true;
                if (String.valueOf(k).equals(memberStr)) return true;
            }
            return false;
        }

        // If collection is a String, check if the member is one of its comma/whitespace-separated tokens
        if (collection instanceof String s) {
            for (String token : s.split("[,\\s]+")) {
                if (token.equals(memberStr)) return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Attempts to convert a value to Double, returning null if not a number.
     */
    private static Double toDouble(Object value) {
        // Booleans give null. Double.parseDouble ignores surrounding whitespace and accepts "NaN",
        // "Infinity" and suffixes like "2d". "1,000" is rejected.
        if (value == null) return null;
        if (value instanceof Number n) return n.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
