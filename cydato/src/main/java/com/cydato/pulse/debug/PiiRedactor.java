package com.cydato.pulse.debug;

import java.util.regex.Pattern;

/**
 * Masks personal data in trajectory text before it is persisted: e-mail
 * addresses, payment card numbers, IBANs, phone numbers, US social security
 * numbers and bearer tokens / API keys are replaced by a bracketed label.
 */
public final class PiiRedactor {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern IBAN = Pattern.compile("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?\\b");
    private static final Pattern CARD = Pattern.compile("\\b(?:\\d[ -]?){12,18}\\d\\b");
    private static final Pattern SSN = Pattern.compile("\\b\\d{3}-\\d{2}-\\d{4}\\b");
    private static final Pattern PHONE = Pattern.compile("(?<![\\w+])\\+?\\d{1,3}[ .-]?\\(?\\d{2,4}\\)?(?:[ .-]?\\d{2,4}){2,4}\\b");
    private static final Pattern BEARER = Pattern.compile("(?i)\\bbearer\\s+[A-Za-z0-9._~+/=-]{8,}");
    private static final Pattern API_KEY = Pattern.compile("\\b(?:sk|pk|rk)[-_][A-Za-z0-9_-]{16,}\\b");

    private PiiRedactor() {
    }

    /** The text with personal data masked; {@code null} stays {@code null}. */
    public static String redact(String text) {
        if (text == null || text.isEmpty()) return text;
        String out = BEARER.matcher(text).replaceAll("Bearer [REDACTED_TOKEN]");
        out = API_KEY.matcher(out).replaceAll("[REDACTED_KEY]");
        out = EMAIL.matcher(out).replaceAll("[REDACTED_EMAIL]");
        out = IBAN.matcher(out).replaceAll("[REDACTED_IBAN]");
        out = SSN.matcher(out).replaceAll("[REDACTED_SSN]");
        out = CARD.matcher(out).replaceAll("[REDACTED_CARD]");
        out = PHONE.matcher(out).replaceAll("[REDACTED_PHONE]");
        return out;
    }
}
